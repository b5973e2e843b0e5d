/*
 * Logs an agent in with a mobile number and a 6-character SMS code. The code is requested through
 * sendVercode, which on success starts a 60-second countdown; a background Timer feeds the
 * countdown to timeoutHandler on the UI thread. The login button is enabled only when the number
 * has 11 characters and the code has 6. A successful login saves the user, then fetches the
 * personal details, first opening SettingPayPwdActivity if the user has no pay password.
 * getUserDetail finishes with RESULT_OK and opens ReactRootActivity when type is 1. Any saved user
 * is cleared when the screen opens.
 */
package com.fensavex.ncgzzf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garneren.library.core.OnActivityRequestListener;
import com.garneren.library.listener.AbsTextWatcher;
import com.garneren.library.utils.PatternUtil;
import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.entity.UserDetailEntity;
import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;
import com.fensavex.ncgzzf.view.CustormLoadingButton;
import com.fensavex.ncgzzf.view.MySearchEditTextView;
import com.moor.imkf.IMChatManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * 登陆
 */
public class LoginActivity extends BaseActivity {
    private LinearLayout loginByVerify;
    private EditText loginVercode;
    private MySearchEditTextView mobileText;
    private TextView timeoutText;
    //为1时获取用户信息后启动主界面
    private int type=0;
    private Button getVercodeBtn;
    /**
     * Seconds left in the code countdown; startTimer resets it to 60 and the timer thread
     * decrements it once per second.
     */
    private int time = 60;
    private String mobile, vercode;
    private CustormLoadingButton loginButton;
    private EditText login_pwd;

    /**
     * Set from the login response and sent as the request body by getUserDetail, so it must be set
     * before that call.
     */
    UserEntity userEntity;

    /**
     * Handles the result of the pay-password setup screen. OK goes on to fetch the user details,
     * cancel with a result Intent closes the login screen, and cancel without data leaves the user
     * on this screen.
     */
    private OnActivityRequestListener mRequestSetPayPwdCallback=new OnActivityRequestListener() {
    @Override
    public void onResultOk(Intent data) {
        getUserDetail();
    }

    @Override
    public void onResultCancel() {

    }

    @Override
    public void onResultCancel(Intent data) {
        finish();
    }
};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusBarCoverActivity();
        setContentView(R.layout.activity_login);
        //在登录之前 清除信息
        removeUser();
        // Along with clearing the user, resets the chat SDK flag and calls quit on the
        // IMChatManager instance.
        MyApplication.isKFSDK = false;
        IMChatManager.getInstance().quit();
        loginByVerify = (LinearLayout) findViewById(R.id.login_loginverifygroup);

        // Defaults to 0 when the extra is missing; LogOutActivity passes 1.
        type =getIntent().getIntExtra("type", 0);
        mobileText = (MySearchEditTextView) findViewById(R.id.login_mobiletext);
        login_pwd = (EditText) findViewById(R.id.login_vercode);
        loginButton = (CustormLoadingButton) findViewById(R.id.login_ok);
        // Starts disabled until a text watcher sees both an 11-character number and a 6-character
        // code.
        loginButton.setEnabled(false);
        loginButton.setBackgroundResource(R.drawable._loginbutton_down);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobile = mobileText.getText().toString().trim();
                vercode = loginVercode.getText().toString().trim();
                try {
                    loginRequest(mobile, vercode);
                } catch (Exception e) {

                }
            }
        });

        timeoutText = (TextView) findViewById(R.id.login_timeout_btn);
        timeoutText.setVisibility(View.INVISIBLE);
        mobileText = (MySearchEditTextView) findViewById(R.id.login_mobiletext);
        loginVercode = (EditText) findViewById(R.id.login_vercode);
        getVercodeBtn = (Button) findViewById(R.id.btn_sendvercode);
        // Both watchers run the same check on both fields, so editing either one re-evaluates the
        // button. For example, an 11-digit number with a 5-character code stays disabled until the
        // sixth code character is typed.
        mobileText.addTextChangedListener(new AbsTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                mobile = mobileText.getText().toString().trim();
                vercode = loginVercode.getText().toString().trim();
                if (11 == mobile.length() && 6 == vercode.length()) {
                    loginButton.setEnabled(true);
                    loginButton.setBackgroundResource(R.drawable._loginbutton);
                } else {
                    loginButton.setEnabled(false);
                    loginButton.setBackgroundResource(R.drawable._loginbutton_down);
                }
            }
        });
        loginVercode.addTextChangedListener(new AbsTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                mobile = mobileText.getText().toString().trim();
                vercode = loginVercode.getText().toString().trim();
                if (11 == mobile.length() && 6 == vercode.length()) {
                    loginButton.setEnabled(true);
                    loginButton.setBackgroundResource(R.drawable._loginbutton);
                } else {
                    loginButton.setEnabled(false);
                    loginButton.setBackgroundResource(R.drawable._loginbutton_down);
                }
            }
        });
        getVercodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobile = mobileText.getText().toString().trim();
                // Only a number accepted by PatternUtil.isMobile triggers a code request; anything
                // else shows a toast.
                if (PatternUtil.isMobile(mobile)) {
                    try {
                        sendVercode(mobile);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请输入正确的电话号码", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Finishes without calling setResult, so a caller that started this screen for a result
     * receives RESULT_CANCELED.
     */
    public void closeOnclick(View view) {
        finish();
    }

    private void loginRequest(final String mobile, final String vercode) throws Exception {
        showLoading("正在登录···");
        Request re = new Request("https://api.example/api/app/agent/login");
        re.setEntity(RequestBodyBuilder.makeLoginParam(mobile, vercode));
        re.setOutTime(10000);
        re.setIRequestListener(new GsonRequestCallback<UserEntity>(new TypeToken<BaseResponseEntity<UserEntity>>() {
        }) {
            @Override
            public void onResponseSuccess(BaseResponseEntity<UserEntity> obj) {
                // The user is saved and kept in userEntity before the branch below, because
                // getUserDetail sends userEntity as its body.
                saveUser(obj.data);
                userEntity = obj.data;
                // Only the view and toast work goes through runOnUiThread; the branch below runs
                // directly in the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        mobileText.saveData(mobile);
                        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    }
                });
                // Users with a pay password go straight to the detail fetch. Others must set one
                // first, and mRequestSetPayPwdCallback continues once that screen returns.
                if (obj.data.hasPwd) {
                    getUserDetail();
                } else {
                    Intent intent=new Intent(LoginActivity.this,SettingPayPwdActivity.class);
                    requestActivityResult(intent,mRequestSetPayPwdCallback);
                }
            }

            @Override
            public void onResponseFaliure(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFilure(final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        re.execute(LoginActivity.this);
        cancelRequest(re);
    }

    private void getUserDetail() {

        Request re = new Request("https://api.example/api/app/agent/GetPersonalInfo");
        re.setEntity(RequestBodyBuilder.makeParam(userEntity));
        re.setOutTime(10000);
        re.setIRequestListener(new GsonRequestCallback<UserDetailEntity>(new TypeToken<BaseResponseEntity<UserDetailEntity>>() {

        }) {
            @Override
            public void onResponseSuccess(BaseResponseEntity<UserDetailEntity> obj) {
                // Stores the details in the application singleton before finishing, so screens
                // opened afterwards can read them.
                MyApplication.getInstance().userDetailEntity = obj.data;
                setResult(RESULT_OK);
                finish();
                // The main screen is launched only when this screen was opened with type 1;
                // otherwise the caller just receives RESULT_OK.
                if (type == 1) {
                    startMain();
                }
            }

            @Override
            public void onResponseFaliure(String message) {
            }

            @Override
            public void onFilure(Exception e) {
            }
        });
        re.execute(getApplicationContext());
    }

    /**
     * Starts ReactRootActivity without a type extra, then sets RESULT_OK and finishes.
     */
    private void startMain() {
        Intent i = new Intent(getApplicationContext(), ReactRootActivity.class);
        startActivity(i);
        setResult(RESULT_OK);
        finish();
    }

    public void startTimer() {
        if (timeoutText.getVisibility() == View.INVISIBLE) {
            timeoutText.setVisibility(View.VISIBLE);
        }
        time = 60;
        // Each call creates a new Timer. The TimerTask runs on the Timer's own thread, so views
        // are only touched through timeoutHandler.
        final Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            public void run() {
                // Worked trace: the first tick runs immediately and posts 60, then one tick per
                // second posts 59 down to 0, which is 61 ticks in all. The next tick sees -1,
                // posts what 1 and cancels the timer, so the send button comes back after about 61
                // seconds.
                if (time < 0) {
                    Message msg = timeoutHandler.obtainMessage();
                    msg.what = 1;
                    timeoutHandler.sendMessage(msg);
                    timer.cancel();
                } else {
                    Message msg = timeoutHandler.obtainMessage();
                    msg.what = 0;
                    msg.arg1 = time;
                    timeoutHandler.sendMessage(msg);
                }
                time = (time - 1);
            }
        };
        timer.schedule(tt, 0, 1000);
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread constructing the
     * activity, the main thread, and handleMessage runs there. A message with what 0 disables the
     * button and shows the seconds left; any other value re-enables it for another request.
     */
    Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                int time = msg.arg1;
                getVercodeBtn.setEnabled(false);
                timeoutText.setText(time + "秒");
                getVercodeBtn.setText("已 发 送");
            } else {
                getVercodeBtn.setEnabled(true);
                getVercodeBtn.setText("重 新 获 取");
            }
        }
    };

    /**
     * Each callback dismisses the loading dialog opened here. Only success starts the countdown,
     * and it shows the server's msg as the toast.
     */
    private void sendVercode(String mobile) throws JSONException {
        showLoading("请求中....");
        Request re = new Request("https://api.example/api/app/agent/sendverycode");
        re.setEntity(RequestBodyBuilder.makeVeryCodeParams(mobile, false));
        re.setIRequestListener(new GsonRequestCallback<Void>(new TypeToken<BaseResponseEntity<Void>>() {
        }) {
            @Override
            public void onResponseSuccess(BaseResponseEntity<Void> obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(LoginActivity.this, obj.msg, Toast.LENGTH_SHORT).show();
                        startTimer();
                    }
                });
            }

            @Override
            public void onResponseFaliure(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFilure(final Exception result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(LoginActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        re.execute(LoginActivity.this);
    }
}
