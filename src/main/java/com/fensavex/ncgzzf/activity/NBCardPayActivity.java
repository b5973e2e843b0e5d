/*
 * Popup that collects a 6-digit payment password from an on-screen keypad and returns it to the
 * caller. inputOnclick builds the text and writes it into payPwdText. Once the text reaches six
 * characters, the field's watcher returns it as the "pwd" extra with RESULT_OK. The close button
 * returns RESULT_CANCELED, and the amount and limit shown come from Intent extras.
 */
package com.fensavex.ncgzzf.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garneren.library.listener.AbsTextWatcher;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.view.MyEditView;

/**
 * @ClassName: NBCardPayActivity
 * @Description: 支付密码输入
 */
public class NBCardPayActivity extends PopupActivty {

	String inputText = "";

	TextView payAmountText;
	MyEditView payPwdText;
	TextView payLimitText;
	
	String amount;
	String number;
	String limit;
	
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_nbkcardpay);
		payAmountText = (TextView) findViewById(R.id.pay_amount);
		payLimitText = (TextView) findViewById(R.id.pay_limit);
		payPwdText = (MyEditView) findViewById(R.id.nbkcardpay_cardpwd);
		popupView = findViewById(R.id.nbkcardpay_container);

		payPwdText.init(NBCardPayActivity.this);

		amount = getIntent().getStringExtra("amount");
		number = getIntent().getStringExtra("number");
		limit = getIntent().getStringExtra("limit");
		// Appends the yuan suffix only when it is missing: "12.00" shows as "12.00元", while
		// "12.00元" stays unchanged.
		if (!amount.endsWith("元"))
			amount+="元";
		payAmountText.setText(amount);
		payLimitText.setText(limit);

		payPwdText.addTextChangedListener(new AbsTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 6) {
					try {
						Intent i = new Intent();
						i.putExtra("pwd", payPwdText.getText().toString());
						setResult(RESULT_OK, i);
						finish();
					} catch (Exception e) {

					}
				}
			}
		});
		findViewById(R.id.nbkcardpay_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		startPopupView();
	}
	/**
	 * Each keypad button is told apart by its tag. "-" deletes the last character and is ignored
	 * when the text is empty; any other tag is appended while the text is shorter than six. For
	 * example, "12345" plus "6" gives "123456", which fires the watcher and finishes the popup.
	 */
	public void inputOnclick(View v) {
		String tag = v.getTag().toString();
		if ("-".equals(tag)) {
			if (inputText.length() == 0)
				return;
			inputText = inputText.substring(0, inputText.length() -1);
			payPwdText.setText(inputText);
		} else {
			if (inputText.length() < 6) {
				inputText = inputText + tag;
				payPwdText.setText(inputText);
			}
		}
	}
	
}
