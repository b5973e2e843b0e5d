/*
 * Payment-password popup: it shows the amount and limit passed in Intent extras and collects a
 * 6-digit password through on-screen keys. inputOnclick builds the text in inputText and copies it
 * into payPwdText. The watcher on payPwdText returns the value as the "pwd" extra with RESULT_OK
 * once it reaches six characters. The close button returns RESULT_CANCELED.
 */
package com.garneren.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garneren.android.view.MyEditView;
import com.garneren.library.listener.AbsTextWatcher;
import com.fensavex.ncgzzf.R;

public class NBCardPayActivity extends PopupActivty {

	MyEditView payPwdText;
	
	TextView payAmountText;
	TextView payLimitText;
	
	String amount;
	String number;
	String limit;
	
	/**
	 * Holds the digits typed so far; payPwdText always shows a copy of it.
	 */
	String inputText = "";
	
	@Override
	protected void initView() {
		
		setContentView(R.layout.activity_nbkcardpay);
		
		payAmountText = (TextView) findViewById(R.id.pay_amount);
		payLimitText = (TextView) findViewById(R.id.pay_limit);
		payPwdText = (MyEditView) findViewById(R.id.nbkcardpay_cardpwd);
		
		popupView = findViewById(R.id.nbkcardpay_container);
		payPwdText.init(this);
		
		// 初始化信息
		amount = getIntent().getStringExtra("amount");
		number = getIntent().getStringExtra("number");
		limit = getIntent().getStringExtra("limit");
		
		// Adds the unit suffix only when it is missing, so "100" becomes "100元" and "100元" stays
		// as it is.
		if (!amount.endsWith("元")) {
			amount += "元";
		}
		
		payAmountText.setText(amount);
		payLimitText.setText(limit);
		
		payPwdText.addTextChangedListener(new AbsTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 6) {
					
					// 返回密码
					
					try {
						Intent i = new Intent ();
						i.putExtra("pwd", payPwdText.getText().toString());
						setResult(RESULT_OK, i);
						finish();
					} catch (Exception e) {
					}
					
				}
			}
		});
		
		// 关闭界面
		findViewById(R.id.nbkcardpay_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		startPopupView();
		
	}
	
	/**
	 * Each key's tag is its input. "-" deletes the last character, doing nothing when the text is
	 * empty, and any other tag is appended while fewer than six are held. For example "12345" plus
	 * "6" gives "123456", which triggers the watcher to finish.
	 */
	public void inputOnclick(View v) {
		String tag = v.getTag().toString();
		if ("-".equals(tag)) {
			if (inputText.length() == 0)
				return;
			inputText = inputText.substring(0, inputText.length()-1);
			payPwdText.setText(inputText);
			return;
		}

		if (inputText.length() < 6) {
			inputText = inputText + tag;
			payPwdText.setText(inputText);
		}
	}

}
