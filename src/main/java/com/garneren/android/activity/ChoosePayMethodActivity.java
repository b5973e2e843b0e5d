/*
 * Shows a popup with three radio buttons for choosing a payment method. okOnclick returns the
 * chosen code in the "payMethod" extra with RESULT_OK, and closeOnclick returns RESULT_CANCELED
 * with no data.
 */
package com.garneren.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.fensavex.ncgzzf.R;

public class ChoosePayMethodActivity extends PopupActivty {
    private String payMethod = "3";//1=微信 6=银联 3=cict

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // popupView and the buttons are looked up before startPopupView runs.
        setContentView(R.layout.activity_choosepaymethod);
        popupView = findViewById(R.id.paymethod_content);
        initView();
        startPopupView();
    }

    private RadioButton cict;
    private RadioButton uniony;
    private RadioButton wx;

    @Override
    protected void initView() {
        cict = (RadioButton) findViewById(R.id.choosepaymethod_cict);
        uniony = (RadioButton) findViewById(R.id.choosepaymethod_uniony);
        wx = (RadioButton) findViewById(R.id.choosepaymethod_wx);
    }

    /**
     * If no option was tapped, the default "3" is returned.
     */
    public void okOnclick(View view) {
        Intent intent = new Intent();
        intent.putExtra("payMethod", payMethod);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Each option handler stores its code and checks only its own button, so exactly one stays
     * checked.
     */
    public void cictPayOnclcik(View view) {
        payMethod = "3";
        cict.setChecked(true);
        uniony.setChecked(false);
        wx.setChecked(false);
    }

    public void unionyPayOnclick(View view) {
        payMethod = "6";
        cict.setChecked(false);
        uniony.setChecked(true);
        wx.setChecked(false);
    }

    public void wxPayOnclick(View view) {
        payMethod = "1";
        cict.setChecked(false);
        uniony.setChecked(false);
        wx.setChecked(true);
    }

    /**
     * Closing without confirming gives the caller no payMethod extra.
     */
    public void closeOnclick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

}
