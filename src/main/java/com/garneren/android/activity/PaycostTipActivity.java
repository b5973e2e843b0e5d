/*
 * Centered popup that shows the title and tip text passed as the "title" and "tip" extras. Both
 * the close icon and the OK button simply finish the screen without setting a result, so the
 * caller receives the default RESULT_CANCELED.
 */
package com.garneren.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensavex.ncgzzf.R;

public class PaycostTipActivity extends PopupFromCenterActivty {
	
	TextView titleText;
	TextView tipText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		statusBarCoverActivity();		
		setContentView(R.layout.activity_paycost_tip);
		
		titleText = (TextView) findViewById(R.id.paycost_tip_title);
		tipText = (TextView) findViewById(R.id.paycost_tip_content);
		
		Intent intent = getIntent();
		
		titleText.setText(intent.getStringExtra("title"));
		tipText.setText(intent.getStringExtra("tip"));

		popupView = findViewById(R.id.paycost_tip);
		startPopupView();
		
		findViewById(R.id.paycost_tip_closeimg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.paycost_tip_okbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

}
