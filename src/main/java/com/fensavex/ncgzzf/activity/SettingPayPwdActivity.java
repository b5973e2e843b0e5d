/*
 * Lets the user enter a payment password twice, checks the two entries on the device, and sends
 * the password to the server. initView wires the OK button to onClick, which reads both fields and
 * calls pushPayPwd only when checkPwd passes. Each network callback moves to the UI thread with
 * runOnUiThread before it touches toasts, the loading dialog or the activity result. On success
 * the cached user is marked as having a password and the screen finishes with RESULT_OK.
 * onFocusChange has an empty body.
 */
package com.fensavex.ncgzzf.activity;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.request.Request;
import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;

public class SettingPayPwdActivity extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener {

	private EditText mSetPwdText;
	private EditText mConfirmPwdText;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_setting_paypwd);
		initToolbar(R.string.set_pay_num_pwd, -1, MODE_NONE_ICON);
		
		mSetPwdText = (EditText) findViewById(R.id.setPwd);
		mConfirmPwdText = (EditText) findViewById(R.id.confirmPwd);
		
		findViewById(R.id.selectOk).setOnClickListener(this);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectOk:
			String setPwd = mSetPwdText.getText().toString();
			String confirmPwd = mConfirmPwdText.getText().toString();
			// A failed check has already shown its toast inside checkPwd, so nothing more is done
			// here and no request is sent.
			if (checkPwd(setPwd, confirmPwd)) {
				pushPayPwd(setPwd);
			}
			break;
		}
	}
	
	/**
	 * Checks run in order and only the first failure is reported; for example "123456" and "12345"
	 * pass both emptiness checks, reach the mismatch branch, show its toast and return false.
	 */
	private boolean checkPwd(String setPwd, String confirmPwd) {
		boolean success = false;
		if (TextUtils.isEmpty(setPwd)) {
			Toast.makeText(getApplicationContext(), "请正确输入密码", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(confirmPwd)) {
			Toast.makeText(getApplicationContext(), "请正确输入确认密码", Toast.LENGTH_SHORT).show();
		} else if (!setPwd.equals(confirmPwd)) {
			Toast.makeText(getApplicationContext(), "两次密码输入不一致", Toast.LENGTH_SHORT).show();
		} else {
			success = true;
		}
		return success;
	}
	
	@UiThread
	private void pushPayPwd(@NonNull String setPwd) {
		showLoading("请等待...");
		
		Request request = new Request("https://api.payservice.example/api/app/agent/setpaymentpassword");
		// The request body is built from the currently stored user plus the new password.
		request.setEntity(RequestBodyBuilder.makePayPwdParams(getUserEntity(), setPwd));
		request.setOutTime(10000);
		// The TypeToken names BaseResponseEntity<Void>, so a successful response carries no data
		// payload to read.
		request.setIRequestListener(new GsonRequestCallback<Void>(new TypeToken<BaseResponseEntity<Void>>() {}) {
			
			@Override
			public void onResponseSuccess(BaseResponseEntity<Void> obj) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "设置成功！", Toast.LENGTH_SHORT).show();

						// Updating the stored user lets later screens see hasPwd as true without
						// logging in again.
						UserEntity user = getUserEntity();
						user.hasPwd = true;
						saveUser(user);
						
						// LoginActivity opens this screen through requestActivityResult, and its
						// mRequestSetPayPwdCallback closes the login screen on this RESULT_OK.
						setResult(RESULT_OK);
						finish();
						dismissLoading();
					}
				});

			}

			@Override
			public void onResponseFaliure(String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				});

			}

			@Override
			public void onFilure(Exception result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
						dismissLoading();
					}
				});

			}
		});
		
		cancelRequest(request);
		request.execute(this);
	}

}
