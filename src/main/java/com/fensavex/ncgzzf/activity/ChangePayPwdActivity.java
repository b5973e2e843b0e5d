/*
 * Lets a user change the payment password by reading the old, new and confirmation fields,
 * checking them locally, then posting the old and new password to the UpdatePaymentPassword
 * endpoint. A reply with code "0" marks the cached user as having a password, saves it, and closes
 * the screen with RESULT_OK. The "forgot" link opens ForgotPwdActivity instead, and whatever that
 * screen returns, this one finishes as well.
 */
package com.fensavex.ncgzzf.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garneren.library.core.ActivityRequestAdapter;
import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;

public class ChangePayPwdActivity extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener {

    private EditText oldPwdText;
    private EditText mSetPwdText;
    private EditText mConfirmPwdText;

    @Override
    protected void initView() {
        setContentView(R.layout.aty_change_pwd);
        findViewById(R.id.forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(),ForgotPwdActivity.class);
                // requestActivityResult comes from the base class; both outcomes close this screen
                // too, so after a reset or a back-out the user lands on whatever opened the change
                // screen, and since no result is set here Android reports RESULT_CANCELED to it.
                requestActivityResult(intent, new ActivityRequestAdapter(){
                    @Override
                    public void onResultOk(Intent data) {
                        finish();
                    }

                    @Override
                    public void onResultCancel(Intent data) {
                        finish();
                    }
                });
            }
        });
        initToolbar("修改支付密码", -1, MODE_BACK);

        // These three fields are read only when the confirm button is pressed, so they must be
        // bound before any click can arrive.
        oldPwdText=(EditText) findViewById(R.id.oldPwd);
        mSetPwdText = (EditText)findViewById(R.id.setPwd);
        mConfirmPwdText = (EditText)findViewById(R.id.confirmPwd);

        // Only the confirm button is routed to this class's onClick; the forget link above has its
        // own listener.
        findViewById(R.id.selectOk).setOnClickListener(this);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.selectOk:
                String oldPwd=oldPwdText.getText().toString();
                String payPwd = mSetPwdText.getText().toString();
                String confirmPwd =mConfirmPwdText.getText().toString();

                // Note the argument order: the new password goes first and the old one second,
                // matching pushPayPwd's parameters.
                if(checkPwd(oldPwd,payPwd, confirmPwd)){
                    pushPayPwd(payPwd,oldPwd);
                }
                break;
        }
    }

    /**
     * Checks run in a fixed order and the first failing one shows its toast and returns false; for
     * example old "1234" and new "1234" is rejected as unchanged before the confirmation field is
     * even looked at.
     */
    private boolean checkPwd(String oldPwd,String payPwd, String confirmPwd){
        if(TextUtils.isEmpty(oldPwd)){
            Toast.makeText(getApplicationContext(), "请正确输入旧密码", Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(payPwd)){
            Toast.makeText(getApplicationContext(), "请正确输入新密码", Toast.LENGTH_SHORT).show();
        }else if(oldPwd.equals(payPwd)){
            Toast.makeText(getApplicationContext(), "新旧密码一致，请修改", Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(confirmPwd)){
            Toast.makeText(getApplicationContext(), "请正确输入确认密码", Toast.LENGTH_SHORT).show();
        }else if(!payPwd.equals(confirmPwd)){
            Toast.makeText(getApplicationContext(), "两次密码输入不一致", Toast.LENGTH_SHORT).show();
        }else {
            return true;
        }
        return false;
    }

    /**
     * Shows the loading dialog, builds the request from the cached user plus both passwords, and
     * hands the reply to a Gson callback typed to a body-less BaseResponseEntity.
     */
    @UiThread
    private void pushPayPwd(@NonNull final String pwd,String oldPwd){
        showLoading("请等待...");
        Request request = new Request("https://service.example/api/app/agent/UpdatePaymentPassword");
        request.setEntity(RequestBodyBuilder.makeChangePayPwdParams(getUserEntity(), pwd,oldPwd));
        request.setOutTime(10000);

        request.setIRequestListener(new GsonRequestCallback<Void>(new TypeToken<BaseResponseEntity<Void>>(){}) {
            @Override
            public void onResponseSuccess(final BaseResponseEntity<Void> obj) {
                // Callbacks are wrapped in runOnUiThread so the toasts and view calls run on the
                // main thread whichever thread the request layer calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only code "0" counts as success; any other code keeps the screen open
                        // and just shows the server's msg below.
                        if(obj.code.equals("0")) {
                            UserEntity entity = getUserEntity();
                            // Setting hasPwd and saving the entity keeps the stored user in step
                            // with the server after a successful change.
                            entity.hasPwd = true;
                            saveUser(entity);
                            setResult(Activity.RESULT_OK);
                            finish();
                            dismissLoading();
                        }
                        // This toast appears for both success and other codes; it uses the
                        // application context so it still shows after finish().
                        Toast.makeText(getApplicationContext(), obj.msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponseFaliure(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
            @Override
            public void onFilure(final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        dismissLoading();
                    }
                });
            }
        });

        request.execute(this);
    }
}
