/*
 * Phone-number and SMS-code login screen. The send-code button checks the number with
 * PatternUtil.isMobile and calls sendVercode; a successful send starts a 60-second countdown
 * driven by a Timer that posts to timeoutHandler. Both text watchers enable the login button only
 * for an 11-character number and a 6-character code. On login success the user and phone are
 * saved; then the screen either finishes, or, if the user has no payment password, opens
 * SettingPayPwdActivity and closes once that screen returns RESULT_OK. The mobile and vercode
 * fields are shared scratch values rewritten by every listener.
 */
package com.garneren.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garneren.android.model.UserEntity;
import com.garneren.android.request.CustomerRequest;
import com.garneren.android.view.CustormLoadingButton;
import com.garneren.android.view.MySearchEditTextView;
import com.garneren.library.core.OnActivityRequestListener;
import com.garneren.library.listener.AbsTextWatcher;
import com.garneren.library.utils.PatternUtil;
import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.MainActivity;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class LoginActivity extends BaseActivity {

	private CustormLoadingButton loginButton;

	private EditText loginVercode;
	private EditText login_pwd;
	private LinearLayout loginByVerify;
	private MySearchEditTextView mobileText;
	private String mobile;
	private String vercode;
	private Button getVercodeBtn;
	private TextView timeoutText;
	/**
	 * Countdown seconds: startTimer resets it to 60, and the timer's background thread decrements
	 * it once per tick.
	 */
	private int time = 60;

	/**
	 * Receives the result of SettingPayPwdActivity. RESULT_OK passes RESULT_OK on to this screen's
	 * caller and closes it, while both cancel callbacks leave the login screen open.
	 */
	private OnActivityRequestListener mRequestSetPayPwdCallback = new OnActivityRequestListener() {

		@Override
		public void onResultOk(Intent data) {
			setResult(RESULT_OK);
			finish();

		}

		@Override
		public void onResultCancel() {

		}

		@Override
		public void onResultCancel(Intent data) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarCoverActivity();
		setContentView(R.layout.activity_login);
		loginByVerify = (LinearLayout) findViewById(R.id.login_loginverifygroup);
		mobileText = (MySearchEditTextView) findViewById(R.id.login_mobiletext);
		login_pwd = (EditText) findViewById(R.id.login_vercode);
		loginButton = (CustormLoadingButton) findViewById(R.id.login_ok);
		// The button stays disabled until a text watcher sees valid lengths in both fields.
		loginButton.setEnabled(false);
		loginButton.setBackgroundResource(R.drawable._loginbutton_down);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mobile = mobileText.getText().toString().trim();
				// loginVercode is assigned further down in onCreate, but a click can only arrive
				// after onCreate returns, so the field is set by then.
				vercode = loginVercode.getText().toString().trim();

				try {
					loginRequest(mobile, vercode);
				} catch (Exception ex) {

				}

			}
		});

		timeoutText = (TextView) findViewById(R.id.login_timeout_btn);
		timeoutText.setVisibility(View.INVISIBLE);
		mobileText = (MySearchEditTextView) findViewById(R.id.login_mobiletext);
		loginVercode = (EditText) findViewById(R.id.login_vercode);
		getVercodeBtn = (Button) findViewById(R.id.btn_sendvercode);
		mobileText.addTextChangedListener(new AbsTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				super.onTextChanged(s, start, before, count);
				mobile = mobileText.getText().toString().trim();
				vercode = loginVercode.getText().toString().trim();

				// Only lengths are checked here: "12345678901" with "123456" enables the button,
				// while a 10-digit number or a 5-digit code disables it again.
				if ((11 == mobile.length()) && (6 == vercode.length())) {
					loginButton.setEnabled(true);
					loginButton.setBackgroundResource(R.drawable._loginbutton);
				} else {
					loginButton.setEnabled(false);
					loginButton.setBackgroundResource(R.drawable._loginbutton_down);

				}
			}

		});

		// Repeats the rule above so that typing in either field updates the button state.
		loginVercode.addTextChangedListener(new AbsTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				super.onTextChanged(s, start, before, count);
				mobile = mobileText.getText().toString().trim();
				vercode = loginVercode.getText().toString().trim();

				if ((11 == mobile.length()) && (6 == vercode.length())) {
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
				// 如果是手机号码发送验证码，否则给用户提示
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
	 * Closes the screen without calling setResult, so the caller gets Android's default
	 * RESULT_CANCELED.
	 */
	public void closeOnclick(View v) {
		finish();
	}

	// 登录
	private void loginRequest(String phone, String code) throws Exception {

		// Each of the three callbacks below dismisses this loading dialog.
		showLoading("正在登录···");

		// 请求登录服务器
		CustomerRequest re = new CustomerRequest("https://api.payservice.example/api/app/agent/login");
		re.setEntity(RequestBodyBuilder.makeLoginParam(phone, code));
		re.setOutTime(10000);
		re.setIRequestListener(new GsonRequestCallback<UserEntity>(new TypeToken<BaseResponseEntity<UserEntity>>() {
		}) {

			@Override
			public void onResponseSuccess(BaseResponseEntity<UserEntity> result) {
				// Only the block inside this Runnable runs on the UI thread; the navigation code
				// after it runs on whichever thread delivers the callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						// 保存登录手机号
						mobileText.saveData(phone);
						// 保存在本地
						saveUser(result.data);
						Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
					}
				});


				// Users who already have a payment password finish now; the others must set one
				// first.
				if (result.data.hasPwd) {
					// The local broadcast is sent only when the caller passed sendSuccessBroadcast
					// as true.
					if (getIntent().getBooleanExtra("sendSuccessBroadcast", false)) {
						LocalBroadcastManager lcm = LocalBroadcastManager.getInstance(getApplicationContext());
						Intent intent = new Intent("relogin-success-ohyeah");
						lcm.sendBroadcast(intent);
					}
					// With startMain set, the screen opens MainActivity with
					// FLAG_ACTIVITY_CLEAR_TOP instead of returning a result to its caller.
					if (getIntent().getBooleanExtra("startMain", false)) {
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

					} else {
						setResult(RESULT_OK);
					}
					finish();
				} else {
					Intent intent = new Intent(LoginActivity.this, SettingPayPwdActivity.class);
					requestActivityResult(intent, mRequestSetPayPwdCallback);
				}

			}

			@Override
			public void onResponseFaliure(String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onFilure(Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		re.execute(this);
		cancelRequest(re);

	}

	/**
	 * Schedules a task that runs immediately and then every 1000 ms on the Timer's own thread. It
	 * posts what=0 with arg1 counting 60, 59, … 0, which is 61 ticks, and on the next tick, when
	 * time is -1, it posts what=1 and cancels the timer.
	 */
	public void startTimer() {
		if (timeoutText.getVisibility() == View.INVISIBLE) {
			timeoutText.setVisibility(View.VISIBLE);
		}

		time = 60;
		Timer timer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {

				// The task cannot touch views from the Timer thread, so every state change goes
				// through timeoutHandler.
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
				time = time - 1;

			};

		};

		timer.schedule(tt, 0, 1000);
	}

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs
	 * there and may update views. what=0 disables the button and shows the remaining seconds; any
	 * other value re-enables it with the retry label.
	 */
	Handler timeoutHandler = new Handler() {
		@Override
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

	// 发送验证码
	private void sendVercode(String phone) throws JSONException {

		showLoading("请求中....");

		CustomerRequest re = new CustomerRequest("https://api.payservice.example/api/app/agent/sendverycode");

		re.setEntity(RequestBodyBuilder.makeVeryCodeParams(phone));

		re.setIRequestListener(new GsonRequestCallback<Void>(new TypeToken<BaseResponseEntity<Void>>() {
		}) {

			@Override
			public void onResponseSuccess(BaseResponseEntity<Void> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						Toast.makeText(LoginActivity.this, result.msg, Toast.LENGTH_LONG).show();
						// The countdown starts only after the server accepts the request, so a
						// failed send leaves the button usable.
						startTimer();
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
						dismissLoading();
						Toast.makeText(LoginActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		re.execute(this);
	}

}
