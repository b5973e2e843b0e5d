/*
 * Verifies a user who forgot the payment password and then hands off to SettingPayPwdActivity to
 * set a new one. A code is sent to the cached user's phone, shown masked, and a 60-second
 * countdown on the send button runs through a Timer that posts ticks to a main-thread Handler.
 * Submitting sends name, ID-card number and code to CheckUserInfo; on success the reset screen is
 * opened for result, and its outcome finishes this screen, passing RESULT_OK back when the reset
 * worked.
 */
package com.fensavex.ncgzzf.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garneren.library.core.ActivityRequestAdapter;
import com.garneren.library.core.OnActivityRequestListener;
import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;
import com.fensavex.ncgzzf.view.CustormLoadingButton;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ForgotPwdActivity extends BaseActivity {

    private EditText usrTxt, usrCodeTxt, verCodeTxt;

    private TextView phoneTxt;

    private Button getVercodeBtn;

    private CustormLoadingButton submitButton;

    /**
     * Countdown value shared between startTimer and the timer thread, which decrements it once per
     * tick.
     */
    private int time = 60;

    /**
     * Characters allowed in the ID-card field; the filter below checks each typed character
     * against this list.
     */
    String[] IDCARD =
            {"1", "2", "3", "4",
                    "5", "6", "7", "8",
                    "9", "0", "x", "X"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusBarCoverActivity();
        setContentView(R.layout.aty_forget_pwd);

        initToolbar("忘记支付密码", 0, MODE_BACK);

        submitButton = (CustormLoadingButton) findViewById(R.id.fgt_submit);
        getVercodeBtn = (Button) findViewById(R.id.fgt_sendvercode);

        usrTxt = (EditText) findViewById(R.id.fgt_usr);
        usrCodeTxt = (EditText) findViewById(R.id.fgt_usr_code);
        final List<String> idCardList = Arrays.asList(IDCARD);
        // 身份证号只允许数字，X 只能作为第18位
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Every character of the inserted text is checked, so a paste holding one bad
                // character is rejected as a whole.
                for (int i = 0; i < source.toString().length(); i++) {
                    if (!idCardList.contains(String.valueOf(source.charAt(i)))) {
                        // Returning "" drops the entire insertion.
                        return "";
                    } else if (usrCodeTxt.getText().toString().length() < 17) {
                        if ("x".equals(String.valueOf(source.charAt(i))) || "X".equals(String.valueOf(source.charAt(i)))) {

                            return "";
                        }
                    }
                }
                // Returning null accepts the insertion unchanged.
                return null;
            }
        };
        // LengthFilter caps the field at 18 characters and runs before the custom filter.
        usrCodeTxt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18), inputFilter});

        verCodeTxt = (EditText) findViewById(R.id.fgt_vercode);
        phoneTxt = (TextView) findViewById(R.id.fgt_phone);
        // Keeps the first three and everything from index 7 on, so "12345678901" shows as
        // "123****8901"; the stored phone must have at least 7 characters or substring throws.
        phoneTxt.setText(getUserEntity().phone.substring(0, 3) + "****" + getUserEntity().phone.substring(7));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only emptiness is checked here; format checking is left to the server.
                if (usrTxt.getText().length() > 0 && usrCodeTxt.getText().length() > 0 && verCodeTxt.getText().length() > 0) {
                    checkUserInfoRst(usrTxt.getText().toString(), usrCodeTxt.getText().toString(), verCodeTxt.getText().toString());
                } else {
                    Toast.makeText(ForgotPwdActivity.this, "所有输入项都不能为空！", Toast.LENGTH_SHORT).show();
                }

            }
        });

        getVercodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code always goes to the phone on the cached user, not to anything the user
                // types.
                sendVercode(getUserEntity().phone);
            }
        });
    }

    /**
     * Posts the name, ID-card number and code, together with the cached user, to CheckUserInfo; a
     * success opens the reset screen, while errors dismiss the loading dialog and toast the
     * message.
     */
    private void checkUserInfoRst(String usr, String usrCode, String vercode) {

        showLoading("正在校验信息···");
        Request re = new Request("https://service.example/api/app/agent/CheckUserInfo");
        re.setEntity(RequestBodyBuilder.makeCheckUserInfoParam(getUserEntity(), usr, usrCode, vercode));
        re.setOutTime(10000);
        re.setIRequestListener(new GsonRequestCallback<UserEntity>(new TypeToken<BaseResponseEntity<UserEntity>>() {
        }) {
            @Override
            public void onResponseSuccess(final BaseResponseEntity<UserEntity> obj) {
                Intent i = new Intent();
                // Reset=true is passed as an extra to SettingPayPwdActivity.
                i.setClass(getApplicationContext(), SettingPayPwdActivity.class);
                i.putExtra("Reset", true);
                // The outcome of the reset screen is handled by mRequestSetPayPwdCallback.
                requestActivityResult(i, mRequestSetPayPwdCallback);
            }

            @Override
            public void onResponseFaliure(final String message) {
                ForgotPwdActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(ForgotPwdActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFilure(final Exception e) {
                ForgotPwdActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(ForgotPwdActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        re.execute(this);
        cancelRequest(re);
    }

    /**
     * RESULT_OK from the reset screen is forwarded to whoever opened this one; a cancel just
     * finishes, which the default RESULT_CANCELED reports.
     */
    private OnActivityRequestListener mRequestSetPayPwdCallback = new ActivityRequestAdapter() {
        @Override
        public void onResultOk(Intent data) {
            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        public void onResultCancel(Intent data) {
            finish();
        }
    };

    /**
     * Resets time to 60 and ticks every second from now: values 60 down to 0 post what=0 (61
     * messages), then at -1 a what=1 message is posted and the timer is cancelled, so the button
     * is locked for about 61 seconds.
     */
    public void startTimer() {
        time = 60;
        final Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                if (time < 0) {
                    Message msg = ForgotPwdActivity.this.timeoutHandler.obtainMessage();
                    msg.what = 1;
                    ForgotPwdActivity.this.timeoutHandler.sendMessage(msg);
                    timer.cancel();
                } else {
                    Message msg = ForgotPwdActivity.this.timeoutHandler.obtainMessage();
                    msg.what = 0;
                    msg.arg1 = time;
                    ForgotPwdActivity.this.timeoutHandler.sendMessage(msg);
                }
                time--;
            }
        };
        // A delay of 0 gives the first tick at once, and a 1000 ms period spaces the later ones.
        timer.schedule(tt, 0, 1000);
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and may
     * touch the button even though the messages come from the Timer thread.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what=0 disables the button and shows the remaining seconds from arg1; any other
            // value re-enables it with the retry label.
            if (msg.what == 0) {
                int time = msg.arg1;
                ForgotPwdActivity.this.getVercodeBtn.setEnabled(false);
                ForgotPwdActivity.this.getVercodeBtn.setText(time + "秒");
            } else {
                ForgotPwdActivity.this.getVercodeBtn.setEnabled(true);
                ForgotPwdActivity.this.getVercodeBtn.setText("重 新 获 取");
            }
        }
    };

    /**
     * Requests a verification code for the given phone; only a successful reply starts the
     * countdown, while errors just dismiss the loading dialog and show the message.
     */
    private void sendVercode(String mPhone) {
        showLoading("请求中....");
        Request re = new Request("https://service.example/api/app/agent/sendverycode");
        re.setEntity(RequestBodyBuilder.makeVeryCodeParams(mPhone, true));
        re.setIRequestListener(new GsonRequestCallback<Void>(new TypeToken<BaseResponseEntity<Void>>() {
        }) {
            @Override
            public void onResponseSuccess(final BaseResponseEntity<Void> obj) {
                ForgotPwdActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(ForgotPwdActivity.this, obj.msg, Toast.LENGTH_LONG).show();
                        // Starting the timer here, after the server accepted the send, means a
                        // failed request leaves the button usable right away.
                        startTimer();
                    }
                });
            }

            @Override
            public void onResponseFaliure(final String message) {
                ForgotPwdActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFilure(final Exception result) {
                ForgotPwdActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(ForgotPwdActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        re.execute(this);
    }
}
