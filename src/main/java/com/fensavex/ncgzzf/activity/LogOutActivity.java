/*
 * Asks the user to confirm logging out, and shows their phone number from the application's user
 * entity. Confirming sends a logout request and, whatever the outcome, closes this screen and
 * opens LoginActivity with type 1, so that a later successful login goes on to the main React
 * screen. Cancelling returns to ReactRootActivity instead.
 */
package com.fensavex.ncgzzf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;

/**
 * @Description: 退出登录
 */
public class LogOutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_out);
        ((TextView)findViewById(R.id.main_exitphone)).setText(MyApplication.getInstance().userEntity.phone + "-您确定要退出登录吗？");
        findViewById(R.id.main_exitLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitLogin();
            }
        });
        findViewById(R.id.main_cancelexit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes back to the React root screen with type 1 and finishes, without
                // touching the stored user.
                Intent i = new Intent(getApplicationContext(), ReactRootActivity.class);
                i.putExtra("type", 1);
                startActivity(i);
                finish();
            }
        });
    }
    private void exitLogin() {
        showLoading("正在退出登录...");
        Request request = new Request("https://api.example/api/app/agent/logout");
        // The request body is built from the user entity before removeUser runs on the next step,
        // so the body is made while the user is still stored.
        request.setEntity(RequestBodyBuilder.makeParam(getUserEntity()));
        //在请求成功之前就把用户信息抹掉
        removeUser();
        // Success, server-reported failure and exception all do the same thing, because the local
        // user is already gone: finish, then open LoginActivity with type 1.
        request.setIRequestListener(new GsonRequestCallback<Void>(new TypeToken<BaseResponseEntity<Void>>() {
        }) {
            @Override
            public void onResponseSuccess(BaseResponseEntity<Void> obj) {
                finish();
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                i.putExtra("type", 1);
                startActivity(i);
            }

            @Override
            public void onResponseFaliure(String message) {
                finish();
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                i.putExtra("type", 1);
                startActivity(i);
            }

            @Override
            public void onFilure(Exception result) {
                finish();
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                i.putExtra("type", 1);
                startActivity(i);
            }
        });
        request.execute(LogOutActivity.this);
    }
}
