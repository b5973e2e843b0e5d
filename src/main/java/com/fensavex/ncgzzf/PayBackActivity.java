/*
 * Loads the amounts a user owes for power and phone fees, card business and sales, and shows them.
 * Three checkboxes pick which categories to pay, and the total is recomputed on each change. The
 * flow runs onCreate → requestBackMoney → bindData → refreshTotalMoney, with each checkbox feeding
 * back into refreshTotalMoney. On the pay button, prePayClick sends the chosen categories and
 * passes the returned data to WXPayEntryActivity, then finishes on success. Every view update made
 * from a request or result callback goes through runOnUiThread.
 */
package com.fensavex.ncgzzf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.garneren.library.core.ActivityRequestAdapter;
import com.garneren.library.http.listener.JsonRequestListener;
import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.activity.BaseActivity;
import com.fensavex.ncgzzf.activity.BaseWebActivity;
import com.fensavex.ncgzzf.entity.BackMoneyEntity;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;
import com.fensavex.ncgzzf.utils.ZLog;
import com.fensavex.ncgzzf.view.CustormLoadingView;
import com.fensavex.ncgzzf.view.ResizeRelativeLayout;
import com.fensavex.ncgzzf.wxapi.WXPayEntryActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class PayBackActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "hl";
    private CustormLoadingView mLoadingView;
    /**
     * Null until the first successful fetch reaches bindData; refreshTotalMoney does nothing while
     * it is null.
     */
    private BackMoneyEntity mBackMoneyEntity;
    /**
     * These three flags mirror the fee, card and sale checkboxes. They are also the only selection
     * sent to the server when paying.
     */
    private boolean            hasPhoneAndPower;
    private boolean            hasHaiBo;
    private boolean            hasSale;
    private ScrollView mScrollview;
    private TextView mPayElc;
    private TextView mPayPhone;
    private TextView mTotalMoney;
    private TextView mPayHaiboSum;
    private TextView mPayHaiboCur;
    private TextView mPayHaiboLeft;
    private TextView mSaleCur;
    private TextView mSaleLeft;
    private TextView limitTip;
    private TextView saleTip;
    private TextView HaiboTip;

    private ResizeRelativeLayout mPaybackLayout;
    private Pattern             mTwoPointPatter;
    private DecimalFormat       mTwoPointFormat;
    /**
     * Starts at zero, so pressing pay before any data has loaded hits the zero check in
     * prePayClick and only shows a toast.
     */
    private BigDecimal totalMoney = BigDecimal.ZERO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Formats the total with exactly two decimals, so 119.8 shows as "119.80".
        mTwoPointFormat = new DecimalFormat("0.00");
        mTwoPointPatter = Pattern.compile("^(([1-9])|([1-9][0-9]+)|([0-9]+\\.[0-9]{1,2}))$");
        setContentView(R.layout.activity_pay_back);
        initToolbar("回款", -1, MODE_BACK);
        mPayElc = (TextView) findViewById(R.id.payElc);
        mPayPhone = (TextView) findViewById(R.id.payPhone);
        mTotalMoney = (TextView) findViewById(R.id.totalMoney);
        mPayHaiboSum = (TextView) findViewById(R.id.payHaibo_sum);
        mPayHaiboCur = (TextView) findViewById(R.id.payHaibo_cur);
        mPayHaiboLeft = (TextView) findViewById(R.id.payHaibo_left);
        mSaleCur = (TextView) findViewById(R.id.pay_sale_current);
        mSaleLeft = (TextView) findViewById(R.id.pay_sale_left);
        limitTip = (TextView) findViewById(R.id.limitTip);
        saleTip = (TextView) findViewById(R.id.sale_tip);
        HaiboTip = (TextView) findViewById(R.id.Haibo_tip);
        mLoadingView = (CustormLoadingView) findViewById(R.id.loadingView);
        findViewById(R.id.pay_back_btn).setOnClickListener(this);
        mLoadingView.setRetryOnclickListener(this);
        // The flags are seeded from the layout's initial checked state, because change listeners
        // fire only on later toggles.
        hasPhoneAndPower = ((CheckBox) findViewById(R.id.check_fee)).isChecked();
        hasHaiBo = ((CheckBox)findViewById(R.id.check_card)).isChecked();
        hasSale = ((CheckBox)findViewById(R.id.check_sale)).isChecked();
        ((CheckBox) findViewById(R.id.check_fee)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PayBackActivity.this.hasPhoneAndPower = isChecked;
                refreshTotalMoney();
            }
        });

        ((CheckBox) findViewById(R.id.check_card)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PayBackActivity.this.hasHaiBo = isChecked;
                refreshTotalMoney();
            }
        });
        ((CheckBox) findViewById(R.id.check_sale)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PayBackActivity.this.hasSale = isChecked;
                refreshTotalMoney();
            }
        });
            // Both bill links open the same web activity, differing only in title and page
            // address.
            findViewById(R.id.view_list).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(PayBackActivity.this.getApplicationContext(), BaseWebActivity.class);
                    intent.putExtra("title", "卡业务账单");
                    intent.putExtra("type", "1");
                    intent.putExtra("url", "https://api.service.example/h5/HaiboJSList.html");
                    startActivity(intent);
                }
            });
            findViewById(R.id.view_list_sale).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(PayBackActivity.this.getApplicationContext(), BaseWebActivity.class);
                    intent.putExtra("title", "商品销售账单");
                    intent.putExtra("type", "1");
                    intent.putExtra("url", "https://api.service.example/h5/SaleJSList.html");
                    startActivity(intent);
                }
            });

        // Fetching starts at the end of onCreate, once every view and listener it may touch is in
        // place.
        requestBackMoney();
    }

    /**
     * Fills the labels from a fetched entity, stores it and then recomputes the total. The store
     * must come before refreshTotalMoney, or the null check there would skip the sum.
     */
    private void bindData(BackMoneyEntity data) {
        mPayElc.setText(String.format(getString(R.string.money_back_for_elc), data.powerFeeAmount));
        mPayPhone.setText(String.format(getString(R.string.money_back_for_phone), data.phoneFeeAmount));
        mPayHaiboSum.setText(String.format(getString(R.string.money_back_for_haibo_sum), data.haiBoSumAmount));
        mPayHaiboCur.setText(String.format(getString(R.string.money_back_for_haibo_cur), data.haiBoAmount));
        mPayHaiboLeft.setText(String.format(getString(R.string.money_back_for_haibo_left), data.haiBoLeftAmount));
        mSaleCur.setText(String.format(getString(R.string.money_back_for_haibo_left), data.saleAmount));
        mSaleLeft.setText(String.format(getString(R.string.money_back_for_haibo_left), data.saleLeftAmount));
        limitTip.setText(data.limitTip);
        mBackMoneyEntity = data;
        // The sale tip shows only when the remaining sale amount is above zero. A null
        // saleLeftAmount would throw here.
        if(data.saleLeftAmount.compareTo( BigDecimal.ZERO)<=0){
            saleTip.setVisibility(View.GONE);
        }else{
            saleTip.setVisibility(View.VISIBLE);
        }
        refreshTotalMoney();

    }

    /**
     * Shows the loading view, posts the user entity and routes each outcome to the UI thread. A
     * business failure shows a toast plus a retry with the server message. A transport exception
     * shows a retry with a fixed network message.
     */
    private void requestBackMoney() {
        mLoadingView.setLoadingMessage("正在请求回款数据...");
        mLoadingView.showLoading();
        Request request = new Request("https://api.service.example/api/app/finance/GetMustPay");
        // The request body is built only from the current user entity, with no page-specific
        // parameters.
        request.setEntity(RequestBodyBuilder.makeParam(getUserEntity()));
        request.setIRequestListener(new GsonRequestCallback<BackMoneyEntity>(
            new TypeToken<BaseResponseEntity<BackMoneyEntity>>() {
            }) {
            @Override
            public void onResponseSuccess(final BaseResponseEntity<BackMoneyEntity> obj) {
                PayBackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PayBackActivity.this.mLoadingView.dismiss();
                        // obj.data is bound as-is; bindData reads its fields without any null
                        // check.
                        PayBackActivity.this.bindData(obj.data);
                    }
                });
            }

            @Override
            public void onResponseFaliure(final String message) {
                PayBackActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
                        PayBackActivity.this.mLoadingView.setRetryMessage(message);
                        PayBackActivity.this.mLoadingView.showRetry();
                    }
                });
            }

            @Override
            public void onFilure(Exception result) {
                PayBackActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        PayBackActivity.this.mLoadingView.setRetryMessage("网络有问题，请重试");
                        PayBackActivity.this.mLoadingView.showRetry();
                    }
                });
            }
        });
        // The timeout is set to 10 * 1000, which is 10000, the same value prePayClick uses.
        request.setOutTime(10 * 1000);
        request.execute(PayBackActivity.this);
        cancelRequest(request);
    }

    /**
     * Pays only a positive total. It sends the three flags rather than totalMoney, so the amount
     * charged comes from whatever the server derives from those flags. Exceptions thrown while
     * building the request reach onClick.
     */
    private void prePayClick() throws Exception {
        if (totalMoney.compareTo(BigDecimal.ZERO)>0) {
            // The loading dialog shown here is dismissed in each outcome below: transport failure,
            // the end of onSuccess, and the payment activity's ok and cancel results.
            showLoading("", "正在提交回款...");
            Request request = new Request("https://api.service.example/api/app/finance/PaymentCollection");
            request.setOutTime(10 * 1000);
            request.setEntity(RequestBodyBuilder.makePayBackMoney(getUserEntity(), hasPhoneAndPower, hasHaiBo,hasSale));
            request.setIRequestListener(new JsonRequestListener() {
                @Override
                public void onFilure(final Exception e) {
                    PayBackActivity.this.dismissLoading();
                    PayBackActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PayBackActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onSuccess(Object obj) {
                    final JSONObject json = (JSONObject) obj;
                    try {
                        // A "code" of "0" means the order was accepted. Its "data" string is then
                        // forwarded untouched as the "body" extra for WXPayEntryActivity.
                        if (json.getString("code").equals("0")) {
                            String params = json.getString("data");
                            Intent intent = new Intent(PayBackActivity.this, WXPayEntryActivity.class);
                            intent.putExtra("body", params);
                            // requestActivityResult routes the payment activity's outcome to this
                            // adapter. Only onResultOk shows success and closes the screen; both
                            // cancel variants just dismiss loading, and the no-argument one also
                            // shows a failure toast.
                            PayBackActivity.this.requestActivityResult(intent, new ActivityRequestAdapter() {
                                @Override
                                public void onResultOk(Intent data) {
                                    PayBackActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            PayBackActivity.this.dismissLoading();
                                            Toast.makeText(PayBackActivity.this, "回款成功！", Toast.LENGTH_SHORT).show();
                                            PayBackActivity.this.finish();
                                        }
                                    });
                                }

                                @Override
                                public void onResultCancel(Intent data) {
                                    PayBackActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            PayBackActivity.this.dismissLoading();
                                        }
                                    });
                                }

                                @Override
                                public void onResultCancel() {
                                    PayBackActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(PayBackActivity.this.getApplicationContext(), "回款失败或者用户取消！", Toast.LENGTH_SHORT).show();
                                            PayBackActivity.this.dismissLoading();
                                        }
                                    });
                                }
                            });
                        } else {
                            // For any other code the server's "msg" is shown and the screen is
                            // closed, so the user lands back on the previous page.
                            PayBackActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PayBackActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            });
                            PayBackActivity.this.finish();
                        }
                    } catch (Exception e) {
                    }
                    PayBackActivity.this.dismissLoading();
                }
            });
            request.execute(PayBackActivity.this);
            cancelRequest(request);
        } else {
            Toast.makeText(getApplicationContext(), "回款金额不能为零！", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.pay_back_btn) {
            try {
                prePayClick();
            } catch (Exception e) {
                Toast.makeText(PayBackActivity.this,"回款失败："+e.getMessage(),Toast.LENGTH_SHORT).show();
                ZLog.e(LOG_TAG, "prePayClick Expection!///" + e.getMessage());
            }
        } else if (view.getId() == R.id.nonetwork_reload) {
            requestBackMoney();
        }
    }
    /**
     * Rebuilds totalMoney from zero each time, so toggling a box never adds an amount twice. Before
     * the amounts have arrived it does nothing; bindData sets mBackMoneyEntity and calls it then. Power
     * and phone fees count together under one checkbox. With power 12.50, phone 7.30, card 100 and
     * sale unchecked, the total is 119.80 and shows as "119.80元".
     */
    private void refreshTotalMoney() {
        if (mBackMoneyEntity == null) {
            return;
        }
        totalMoney = BigDecimal.ZERO;
        // Each amount is read on every refresh, so a new bindData result is picked up by the next
        // checkbox toggle. BigDecimal.add throws if a ticked amount is null.
        BigDecimal elcMoney = mBackMoneyEntity.powerFeeAmount;
        BigDecimal phoneMoney = mBackMoneyEntity.phoneFeeAmount;
        BigDecimal haiboMoney = mBackMoneyEntity.haiBoAmount;
        BigDecimal saleAmount = mBackMoneyEntity.saleAmount;

        if (hasPhoneAndPower) {
            totalMoney = totalMoney.add(elcMoney).add(phoneMoney);
        }
        if (hasHaiBo) {
            totalMoney = totalMoney.add(haiboMoney);
        }
        if(hasSale){
            totalMoney =totalMoney.add(saleAmount);
        }
        // With no box ticked the total stays zero and shows as "0.00元".
        String total = mTwoPointFormat.format(totalMoney);
        mTotalMoney.setText(total+"元");
    }
}
