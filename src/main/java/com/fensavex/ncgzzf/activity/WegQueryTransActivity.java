/*
 * Lets the user look up an electricity bill by its 16-character number and then pay it. Typing
 * into the bill field starts a QueryPowerFee request once the text reaches 16 characters. The
 * first PowerFeeEntity returned is kept in feeEntity and its arrears are shown. Pressing the
 * loading button copies the typed amount into that entity and opens NBCardPayActivity. That
 * activity's OK result carries a password, which payAmount sends to PayPowerFee. The text
 * watchers, the button and the callbacks share the requesting flag and feeEntity, and feeEntity is
 * cleared on every edit, so the button acts only on a bill fetched after the latest change.
 */
package com.fensavex.ncgzzf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.garneren.library.core.OnActivityRequestListener;
import com.garneren.library.http.listener.JsonRequestListener;
import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.entity.PowerFeeEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;
import com.fensavex.ncgzzf.utils.Utils;
import com.fensavex.ncgzzf.view.CustormLoadingButton;
import com.fensavex.ncgzzf.view.MySearchEditTextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * 查询电费页面
 */
public class WegQueryTransActivity extends BaseActivity {
    /**
     * Set while a bill query is in flight so that a further edit at 16 characters does not start a
     * second query; every query callback resets it.
     */
    private boolean requesting = false;

    protected void initData(Bundle b) {

    }

    /**
     * Pay type code; initView sets it to "1" before calling setType.
     */
    String type = "1";

    @Override
    protected void initView() {
        setContentView(R.layout.activity_weg_querytransaction);
        initToolbar("", -1, MODE_BACK);
        companyText = (TextView) this.findViewById(R.id.weg_company_text);
        barcodeText = (MySearchEditTextView) this.findViewById(R.id.weg_barcode_edit);
        barcodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length is checked on the raw text, but the number sent is trimmed. Any other
                // change drops the fetched bill and clears its arrears line, including a
                // 16-character edit made while a query is running, so the button cannot pay a bill
                // that no longer matches the field.
                if (s.length() == 16 && !requesting) {
                    String billNo = barcodeText.getText().toString().trim();
                    Utils.hiddenSoft(WegQueryTransActivity.this);
                    try {
                        QueryAmount(billNo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (feeEntity != null) {
                        feeEntity = null;
                    }
                    payAmountTip.setText("");
                }
            }
        });
        paramText = (TextView) this.findViewById(R.id.weg_barcode_lable);
        payAmountTip = (TextView) findViewById(R.id.weg_pay_amount_tip);
        payAmountTxt = (EditText) findViewById(R.id.weg_pay_amount);
        payAmountTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                int len = payAmountTxt.getText().length();
                if (len > 0) {
                    // Keeps at most two decimals: with "12.345" (len 6) the dot is at 2 and 2 < 3,
                    // so the text is cut to "12.34". Text with no dot, or with a dot at index 0,
                    // is cut to 8 characters once it grows longer than that.
                    int p = payAmountTxt.getText().toString().indexOf(".");
                    if (p > 0 && p < len - 3) {
                        // setText runs this watcher again, but the shortened text is within both
                        // limits, so the second pass changes nothing. setSelection then puts the
                        // cursor back at the end.
                        payAmountTxt.setText(payAmountTxt.getText().subSequence(0, p + 3));
                        payAmountTxt.setSelection(payAmountTxt.length());
                    } else if (len > 8 && p <= 0) {
                        payAmountTxt.setText(s.subSequence(0, 8));
                        payAmountTxt.setSelection(payAmountTxt.length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        });
        tipText = (TextView) this.findViewById(R.id.weg_tip);
        initLoadingButton();
        type = "1";
        setType();


    }

    @Override
    protected void loadData() {

    }

    CustormLoadingButton loadingButton;
    TextView paramText;
    MySearchEditTextView barcodeText;
    TextView tipText;
    TextView companyText;
    TextView payAmountTip;
    EditText payAmountTxt;

    PowerFeeEntity feeEntity;

    private void initLoadingButton() {
        loadingButton = (CustormLoadingButton) this.findViewById(R.id.weg_loadingbutton);
        loadingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A blank or unparsable amount leaves value at 0, which the check below rejects.
                // Parsing uses the default-locale number format.
                double value = 0;
                try {
                    value = DecimalFormat.getInstance().parse(payAmountTxt.getText().toString()).doubleValue();
                } catch (ParseException e) {

                }
                // feeEntity is non-null only after a successful query for the text now in the
                // field.
                if (null != feeEntity) {
                    if (payAmountTxt.getText().length() > 0 && value > 0) {
                        // The queried arrears are replaced by the typed amount, so the amount sent
                        // for payment can differ from the amount owed.
                        feeEntity.payAmount = new BigDecimal(payAmountTxt.getText().toString());
                        creatOrder(feeEntity);
                    } else {
                        Toast.makeText(getApplicationContext(), "缴费金额不能为零或者不能为空！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请检查输入的客户代号是否有误！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * 设置缴费类型
     */
    private void setType() {
        setTitle("交电费");
        barcodeText.setKey("power");
        tipText.setText("*支付成功后请在交易记录查看缴费结果");
    }

    /**
     * 查询电费
     *
     * @param billkey 缴费单号
     */
    private void QueryAmount(String billkey) {
        // feeEntity is cleared first, so until this query succeeds the button shows the
        // check-the-number message.
        requesting = true;
        payAmountTip.setText("");
        feeEntity = null;
        showLoading("正在查询···");
        Request request = new Request("https://api.feepay.example/api/app/finance/QueryPowerFee");
        request.setOutTime(1000 * 10);
        request.setEntity(RequestBodyBuilder.makeQueryPowerFeeParam(getUserEntity(), billkey));
        request.setIRequestListener(new GsonRequestCallback<PowerFeeEntity[]>(new TypeToken<BaseResponseEntity<PowerFeeEntity[]>>() {
        }) {

            @Override
            public void onResponseSuccess(BaseResponseEntity<PowerFeeEntity[]> obj) {
                dismissLoading();
                // A reply for a number no longer in the field is dropped.
                if (!billkey.equals(barcodeText.getText().toString().trim())) {
                    // The flag must still be reset here; otherwise no later 16-character entry
                    // could start a query.
                    requesting = false;
                    return;
                }
                // Only the first entry of the returned array is used. An empty or missing array
                // goes to the failure handler, which shows the bill-not-found message.
                if (obj.data != null && obj.data.length != 0) {

                    feeEntity = obj.data[0];
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A zero or negative amount is shown as no arrears, but feeEntity is
                            // still kept, so the user can still enter an amount and pay.
                            if (feeEntity.payAmount.doubleValue() > 0) {
                                payAmountTip.setText("欠费金额   " + feeEntity.payAmount + "元");
                            } else {
                                payAmountTip.setText("欠费金额   " + "未欠费");
                            }
                        }
                    });
                } else {
                    onResponseFaliure("未查到账单请核实缴费单号");
                }
                requesting = false;
            }

            @Override
            public void onResponseFaliure(String message) {
                dismissLoading();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(WegQueryTransActivity.this, message, Toast.LENGTH_SHORT).show();
                        dismissLoading();
                    }
                });
                requesting = false;
            }

            @Override
            public void onFilure(Exception ex) {
                dismissLoading();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(WegQueryTransActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        dismissLoading();
                    }
                });
                requesting = false;
            }
        });
        cancelRequest(request);
        request.execute(this);
    }

    /**
     * Hands the bill to NBCardPayActivity as the string extras amount and number plus limit, then
     * waits for its result. An OK result is expected to carry a pwd extra, which is passed with
     * the same entity to payAmount. A plain cancel only shows a cancel message.
     */
    public void creatOrder(final PowerFeeEntity powerFeeEntity) {
        Intent i = new Intent();
        i.setClass(WegQueryTransActivity.this, NBCardPayActivity.class);
        i.putExtra("amount", powerFeeEntity.payAmount.toString());
        i.putExtra("number", powerFeeEntity.billKey);
        i.putExtra("limit", powerFeeEntity.limitation);
        requestActivityResult(i, new OnActivityRequestListener() {

            @Override
            public void onResultOk(Intent data) {
                dismissLoading();
                String pwd = data.getStringExtra("pwd");
                payAmount(powerFeeEntity, pwd);
            }

            @Override
            public void onResultCancel() {
                dismissLoading();
                Toast.makeText(WegQueryTransActivity.this, "用户取消", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResultCancel(Intent data) {

            }
        });
    }

    /**
     * Submits the payment. On success it shows the server's msg text and sets RESULT_OK for the
     * caller without closing this screen. On failure it shows the exception message, and no retry
     * is made.
     */
    private void payAmount(PowerFeeEntity entity, String pwd) {
        showLoading("正在提交···");
        Request request = new Request("https://api.feepay.example/api/app/finance/PayPowerFee");
        request.setOutTime(1000 * 10);
        request.setEntity(RequestBodyBuilder.makePayPowerFeeParam(this.getUserEntity(), pwd, entity));
        request.setIRequestListener(new JsonRequestListener() {
            @Override
            public void onFilure(Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WegQueryTransActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        dismissLoading();
                    }
                });

            }

            @Override
            public void onSuccess(Object obj) {
                // The response body arrives as a fastjson JSONObject, and its msg text is shown
                // as-is.
                final JSONObject json = (JSONObject) obj;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyApplication.getInstance(), json.getString("msg"), Toast.LENGTH_LONG).show();
                        dismissLoading();
                        setResult(RESULT_OK);
                    }
                });
            }
        });
        request.execute(this);
    }
}
