/*
 * Hosts a React Native screen and guards the native feature screens behind login and
 * payment-password checks. A click on a main item stores the view's id in mDoingItem. If no user
 * token is present, the login screen opens through requestActivityResult. When login returns OK,
 * or a relogin-success local broadcast arrives, doNext maps the remembered id to a target
 * activity. Logout calls removeUser and sends the request, then opens the login screen on every
 * outcome. The exit-confirmation popup is rebuilt by initPopup before each showing, so it always
 * carries the current user's phone.
 */
package com.fensavex.ncgzzf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garneren.library.core.ActivityRequestAdapter;
import com.garneren.library.core.OnActivityRequestListener;
import com.garneren.library.utils.SendUtil;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.google.gson.reflect.TypeToken;
import com.cyberia.reactnativedroid.pack.RNPackage;
import com.fensavex.ncgzzf.activity.BaseActivity;
import com.fensavex.ncgzzf.activity.BaseWebActivity;
import com.fensavex.ncgzzf.activity.LoginActivity;
import com.fensavex.ncgzzf.activity.SettingPayPwdActivity;
import com.fensavex.ncgzzf.activity.TelephoneChargeActivity;
import com.fensavex.ncgzzf.activity.WegQueryTransActivity;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;
import com.fensavex.ncgzzf.view.ProgressDialog;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * React instance built in onCreate and started in rootView; it is released in onDestroy.
     */
    private ReactInstanceManager mReactInstanceManager;
    private ReactRootView rootView;
    /**
     * Item codes that doNext maps to screens; mOnMainItemClickListener passes the clicked view's
     * id as the code, so a main item view needs one of these values (1 to 5) as its id.
     */
    public static final int ELC = 1;
    public static final int PHONE = 2;
    public static final int MONEY = 3;
    public static final int RECODERDING = 4;
    public static final int RANK = 5;
    private PopupWindow mExitPop;
    /**
     * Code of the item the user last asked for, kept across the login round trip so doNext can
     * resume it; -1 means none, and doNext ignores any value not above zero.
     */
    private int mDoingItem = -1;
    private ProgressDialog progressDialog;
    private BroadcastReceiver mReloginReceiver;
    private boolean isCheckingVersion = false;//是否已经检测了版本号
    private boolean isDownloading = false;//是否正在下载
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rootView = (ReactRootView) findViewById(R.id.react_view);
        // Loads the JS bundle from the path that MyApplication.UpdateJsBundlePath chose at
        // startup: a downloaded file if one exists, otherwise the packaged asset. Developer
        // support is off and the instance starts in the RESUMED state.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(MyApplication.getInstance())
                .setJSBundleFile(MyApplication.getInstance().jsBundleFilePath)
                .setJSMainModuleName("index.android")
                .addPackage(new MainReactPackage())
                .addPackage(new RNPackage())
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();
        // Passed to the JS component "test" as its initial props, under the key "str".
        Bundle b = new Bundle();
        b.putString("str", "This content comes from native");
        rootView.startReactApplication(mReactInstanceManager, "test", b);
        initPopup();
        // One receiver handles two local actions: relogin success resumes the pending item, and
        // dismiss-dialog hides the loading indicator; it is unregistered in onDestroy.
        mReloginReceiver = new ReloginReceiver();
        IntentFilter filter = new IntentFilter(SendUtil.RELOGIN_SUCCESS_ACTION);
        filter.addAction(SendUtil.DISMISS_DIALOG);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReloginReceiver, filter);
    }

    @Override
    public void onPause() {
        // Detaching the observer also cancels the application's download call, so progress
        // callbacks stop reaching this screen once it pauses.
        if (isDownloading) {
            MyApplication.getInstance().removeDwonloadObserver();
        }
        super.onPause();
    }


    /**
     * Inflates a new full-screen view and replaces mExitPop on every call, so the phone number
     * text follows the current user entity. The backdrop (exitPop), confirm and cancel views all
     * route their clicks to onClick.
     */
    private void initPopup() {
        View v = getLayoutInflater().inflate(R.layout.view_exitlogin_pop, null, false);
        mExitPop = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((TextView) v.findViewById(R.id.main_exitphone)).setText(getUserEntity().phone + "-您确定要退出登录吗？");
        v.findViewById(R.id.main_exitLogin).setOnClickListener(this);
        v.findViewById(R.id.main_cancelexit).setOnClickListener(this);
        v.findViewById(R.id.exitPop).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All three ids dismiss the popup; only main_exitLogin goes on to log out.
        switch (v.getId()) {
            case R.id.exitPop:
                mExitPop.dismiss();
                break;
            case R.id.main_exitLogin:
                mExitPop.dismiss();
                exitLogin();
                break;
            case R.id.main_cancelexit:
                mExitPop.dismiss();
                break;
        }
    }

    /**
     * Rebuilds the popup before showing it centred over the window's decor view, so the text is
     * never stale.
     */
    public void exitLoginPop() {
        initPopup();
        mExitPop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void exitLogin() {
        showLoading("正在退出登录...");
        // Clearing the pending item means that when the following login returns OK, doNext(-1)
        // opens nothing.
        mDoingItem = -1;
        Request request = new Request("https://service.example/api/app/agent/logout");
        request.setEntity(RequestBodyBuilder.makeParam(getUserEntity()));
        // removeUser runs before the request executes, so it happens whatever the server replies.
        removeUser();
        // Success, server failure and network failure all run the same steps on the UI thread,
        // because the listener is called from a network worker thread: hide loading, then open
        // login for a result.
        request.setIRequestListener(new GsonRequestCallback<Void>(new TypeToken<BaseResponseEntity<Void>>() {
        }) {
            @Override
            public void onResponseSuccess(BaseResponseEntity<Void> obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        requestActivityResult(intent, mLoginRequestCallback);
                    }
                });
            }

            @Override
            public void onResponseFaliure(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        requestActivityResult(intent, mLoginRequestCallback);
                    }
                });
            }

            @Override
            public void onFilure(Exception result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        requestActivityResult(intent, mLoginRequestCallback);
                    }
                });
            }
        });
        request.execute(this);
    }

    public View.OnClickListener mOnMainItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views with id 0 carry no item code and are ignored.
            if (v.getId() == 0) {
                return;
            }
            int id = v.getId();
            mDoingItem = id;
            // Without a login, the item id stays in mDoingItem and is resumed from
            // mLoginRequestCallback. A missing payment password instead opens the setting screen
            // with plain startActivity, so that item is not resumed afterwards.
            if (!MyApplication.getInstance().checkLogin()) {
                //去登陆
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                requestActivityResult(intent, mLoginRequestCallback);
            } else {
                if (!MyApplication.getInstance().checkHasPwd()) {
                    //去设置密码
                    Intent intent = new Intent(MainActivity.this, SettingPayPwdActivity.class);
                    startActivity(intent);
                } else {
                    doNext(id);
                }
            }
        }
    };
    /**
     * OK resumes the remembered item; cancel only rebuilds the popup and does not show it.
     */
    private OnActivityRequestListener mLoginRequestCallback = new ActivityRequestAdapter() {
        @Override
        public void onResultOk(Intent data) {
            doNext(mDoingItem);
        }

        @Override
        public void onResultCancel(Intent data) {
            initPopup();
        }
    };

    /**
     * Worked example: after login, a click on a view with id 5 (RANK) reaches here with item 5 and
     * opens BaseWebActivity with a ranking title, type "1" and the ranking page URL. Item 2 opens
     * TelephoneChargeActivity with no extras.
     */
    private void doNext(int item) {
        if (item > 0) {
            Intent intent = new Intent();
            Class<?> startAClazz = null;
            switch (item) {
                case ELC:
                    startAClazz = WegQueryTransActivity.class;
                    intent.putExtra("type", "1");
                    break;
                case PHONE:
                    startAClazz = TelephoneChargeActivity.class;
                    break;
                case MONEY:
                    startAClazz = PayBackActivity.class;
                    break;
                case RECODERDING:
                    startAClazz = BaseWebActivity.class;
                    intent.putExtra("title", getString(R.string.app_name));
                    intent.putExtra("type", "1");
                    intent.putExtra("url", "https://service.example/h5/proentrace.html");
                    break;
                case RANK:
                    startAClazz = BaseWebActivity.class;
                    intent.putExtra("title", "发卡/充值排名");
                    intent.putExtra("type", "1");
                    intent.putExtra("url", "https://service.example/h5/TempAction.html");
                    break;
            }
            intent.setClass(this, startAClazz);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first so no broadcast reaches the screen while the React
        // instance is being destroyed.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReloginReceiver);
        mReactInstanceManager.destroy();
        super.onDestroy();
    }

    class ReloginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A relogin success resumes whatever item was pending when login was required.
                if (SendUtil.RELOGIN_SUCCESS_ACTION.equals(intent.getAction())) {
                    doNext(mDoingItem);
                } else if (SendUtil.DISMISS_DIALOG.equals(intent.getAction())) {
                    dismissLoading();
                }
            }
        }
    }
}
