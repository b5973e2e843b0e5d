/*
 * React Native host screen. Its launch options pass the stored user's id, token, phone and
 * pay-password flag into the JS app, together with fixed hosts and the app version.
 */
package com.fensavex.ncgzzf.activity;

import android.os.Bundle;

import com.facebook.react.ReactActivityDelegate;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.model.UserEntity;

/**
 * React Native 入口 Activity，启动时传入用户信息
 */
public class ReactRootActivity extends BaseRootActivity {

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected Bundle getLaunchOptions() {
                Bundle bundle=new Bundle();
                UserEntity user=MyApplication.getInstance().userEntity;
                // When no user is stored, a fresh UserEntity supplies the values, so every key is
                // still put into the bundle.
                if (user==null){
                    user=new UserEntity();
                }
                bundle.putString("userId",user.userId);
                bundle.putString("token",user.token);
                bundle.putString("phone",user.phone);
                bundle.putBoolean("hasPwd",user.hasPwd);
                bundle.putBoolean("isReactNative",true);
                bundle.putString("host","https://api.example/");
                bundle.putString("imageHost","https://files.example/");
                bundle.putString("version",MyApplication.VersionCodeName);
                return bundle;
            }
        };
    }
    @Override
    protected String getMainComponentName() {

        // Must match the component name that the JS bundle registers, or the root view has nothing
        // to render.
        return "test";
    }
}
