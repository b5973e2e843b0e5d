/*
 * Shows the details of one order and returns RESULT_OK to the caller on every exit path. initData
 * reads the order source and order number from intent extras. Five request methods each post the
 * same order-detail parameters to a different endpoint with a timeout value of 10000. When the
 * header code is "0000", each one fills the shared orderDetailsEntity field and calls
 * setTransactionDetailsEntity to render it. Transport failures, other codes and JSON errors all
 * put the loading view into its retry state with a message, and setTransactionDetailsEntity
 * chooses labels, values and visible rows by orderSource.
 */
package com.garneren.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.garneren.android.model.OrderDetailsEntity;
import com.garneren.android.request.OrderRequest;
import com.garneren.android.view.CustormLoadingView;
import com.garneren.library.http.listener.JsonRequestListener;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * initView must have run before any request method, because each one uses loadingView and its
 * success path writes to the views that initView looks up.
 */
public class TransactionResultActivity extends BaseActivity {

    /**
     * Shown when a request starts, dismissed after a successful render, and switched to retry with
     * a message on any failure.
     */
    CustormLoadingView loadingView;
    /**
     * The last parsed order, written by a request callback and read by
     * setTransactionDetailsEntity, which does nothing while it is null.
     */
    OrderDetailsEntity orderDetailsEntity;
    //订单编号
    String orderNumber;
    //订单来源
    String orderSource;

    private TextView transactionCompText;
    private TextView transactionStatusText;
    private TextView transactionTypeLableText;
    private TextView transactionTypeText;
    /**
     * Company row, made visible only for order source "4".
     */
    private LinearLayout transcationUnit;
    /**
     * Order amount row, made visible only for order source "2".
     */
    private LinearLayout transactionOrderAmt;
    private TextView transactionOrderAmtTextLabel;
    private TextView transactionOrderAmtText;
    /**
     * Discount row, made visible only for order source "2".
     */
    private LinearLayout transactionDiscountAmt;
    private TextView transactionDiscountAmtText;
    /**
     * Account row, hidden for order source "2".
     */
    private LinearLayout transactionAcct;
    private TextView transactionAcctNumText;
    private TextView transactionOrdernumText;
    private TextView transactionDateText;
    private TextView transactionAcctNumLableText;

    @Override
    protected void initView() {
        // The layout must be set before the findViewById lookups below, otherwise they return
        // null.
        setContentView(R.layout.activity_transaction_result);
        transactionCompText = (TextView) findViewById(R.id.transactiondetails_transactioncomp);
        transactionStatusText = (TextView) findViewById(R.id.transactiondetails_transactionstatus);
        transactionTypeLableText = (TextView) findViewById(R.id.transactiondetails_transactiontypelable);
        transactionTypeText = (TextView) findViewById(R.id.transactiondetails_transactiontype);
        transcationUnit = (LinearLayout) findViewById(R.id.trsc_unit);
        transactionOrderAmtTextLabel = (TextView) findViewById(R.id.transactiondetails_order_amt_label);
        transactionOrderAmt = (LinearLayout) findViewById(R.id.transactiondetails_transactionorderamt_labe);
        transactionOrderAmtText = (TextView) findViewById(R.id.transactiondetails_transactionorderamt);
        transactionDiscountAmt = (LinearLayout) findViewById(R.id.transactiondetails_transactiondisacountamt_lable);
        transactionDiscountAmtText = (TextView) findViewById(R.id.transactiondetails_transactiondisacountamt);
        transactionAcct = (LinearLayout) findViewById(R.id.transactiondetails_transactionacct);
        transactionAcctNumLableText = (TextView) findViewById(R.id.transactiondetails_transactionacctlable);
        transactionAcctNumText = (TextView) findViewById(R.id.transactiondetails_transactionacctnum);
        transactionOrdernumText = (TextView) findViewById(R.id.transactiondetails_transactionordernum);
        transactionDateText = (TextView) findViewById(R.id.transactiondetails_transactiondate);
        loadingView = (CustormLoadingView) findViewById(R.id.transactiondetails_loaddingview);
    }

    @Override
    public void onBackOnclick() {
        // Reports a normal close to the caller, the same as finishOnClick and onBackPressed do.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The source code comes from the "limit" extra and the order number from the "amount"
        // extra. Either is null if its extra is absent, and a null orderSource falls through to
        // the default branch of setTransactionDetailsEntity.
        orderSource = getIntent().getStringExtra("limit");
        orderNumber = getIntent().getStringExtra("amount");
    }

    @Override
    protected void loadData() {
        super.loadData();
    }

    private void getAccountConsumeOrderDetailsRequest(String openId, String orderNumber
            , String orderSource) throws JSONException {
        loadingView.show();
        // Fetches details of an account consumption order, with a request body built from the
        // three arguments.
        OrderRequest request = new OrderRequest(MyApplication.HOST_APP + "/order/accountconsumeorder/orderdetail");
        request.setOutTime(10000);
        request.setEntity(request.createOrderDetailsParms(openId, orderNumber, orderSource));
        request.setIRequestListener(new JsonRequestListener() {

            @Override
            public void onProgressUpdate(int transferedBytes, int totalBytes) {
            }

            @Override
            public void onFilure(Exception error) {
                // On a transport failure, the exception's message becomes the retry text.
                System.out.print(error);
                loadingView.showRetry();
                loadingView.setRetryMessage(error.getMessage());
            }

            @Override
            public void onSuccess(Object result) {
                // The result is cast to an org.json JSONObject, and a missing "header", "code" or
                // "body" throws a JSONException that the catch below handles.
                JSONObject json = (JSONObject) result;
                try {
                    // A header code of "0000" means success. fastjson maps the body onto
                    // OrderDetailsEntity by field name, the entity is rendered, and only then is
                    // the loading view dismissed.
                    if (json.getJSONObject("header").getString("code").equals("0000")) {
                        orderDetailsEntity = JSON.parseObject(json.getJSONObject("body")
                                .toString(), OrderDetailsEntity.class);
                        setTransactionDetailsEntity();
                        loadingView.dismiss();
                    } else {
                        // For any other code, the server's header "desc" is shown as the retry
                        // message.
                        loadingView.showRetry();
                        loadingView.setRetryMessage(json.getJSONObject("header").getString("desc"));
                    }
                } catch (JSONException e) {
                    // On a parsing failure, a fixed data-parsing-error message is shown instead of
                    // the exception text.
                    loadingView.showRetry();
                    loadingView.setRetryMessage("数据解析异常");
                }
            }
        });
        request.execute(this);
        cancelRequest(request);
    }

    private void getWegOrderDetailsRequest(String openId, String orderNumber
            , String orderSource) throws JSONException {
        loadingView.show();
        // Same flow as the account consumption request, sent to the public utility order-detail
        // endpoint.
        OrderRequest request = new OrderRequest(MyApplication.HOST_APP + "/order/publicutilityorder/orderdetail");
        request.setOutTime(10000);
        request.setEntity(request.createOrderDetailsParms(openId, orderNumber, orderSource));
        request.setIRequestListener(new JsonRequestListener() {

            @Override
            public void onProgressUpdate(int transferedBytes, int totalBytes) {
            }

            @Override
            public void onFilure(Exception error) {
                System.out.print(error);
                loadingView.showRetry();
                loadingView.setRetryMessage(error.getMessage());
            }

            @Override
            public void onSuccess(Object result) {
                JSONObject json = (JSONObject) result;
                try {
                    if (json.getJSONObject("header").getString("code").equals("0000")) {
                        orderDetailsEntity = JSON.parseObject(json.getJSONObject("body")
                                .toString(), OrderDetailsEntity.class);
                        setTransactionDetailsEntity();
                        loadingView.dismiss();
                    } else {
                        loadingView.showRetry();
                        loadingView.setRetryMessage(json.getJSONObject("header").getString("desc"));
                    }
                } catch (JSONException e) {
                    loadingView.showRetry();
                    loadingView.setRetryMessage("数据解析异常");
                }
            }
        });
        request.execute(this);
        cancelRequest(request);
    }

    private void getPhoneOrderDetailsRequest(String openId, String orderNumber
            , String orderSource) throws JSONException {
        loadingView.show();
        // Same flow for phone top-up order details, and this listener does not override
        // onProgressUpdate.
        OrderRequest request = new OrderRequest(MyApplication.HOST_APP + "/order/phonechargeorder/orderdetail");
        request.setOutTime(10000);
        request.setEntity(request.createOrderDetailsParms(openId, orderNumber, orderSource));
        request.setIRequestListener(new JsonRequestListener() {

            @Override
            public void onFilure(Exception error) {
                System.out.print(error);
                loadingView.showRetry();
                loadingView.setRetryMessage(error.getMessage());
            }

            @Override
            public void onSuccess(Object result) {
                JSONObject json = (JSONObject) result;
                try {
                    if (json.getJSONObject("header").getString("code").equals("0000")) {
                        orderDetailsEntity = JSON.parseObject(json.getJSONObject("body")
                                .toString(), OrderDetailsEntity.class);
                        setTransactionDetailsEntity();
                        loadingView.dismiss();
                    } else {
                        loadingView.showRetry();
                        loadingView.setRetryMessage(json.getJSONObject("header").getString("desc"));
                    }
                } catch (JSONException e) {
                    loadingView.showRetry();
                    loadingView.setRetryMessage("数据解析异常");
                }
            }
        });
        request.execute(this);
        cancelRequest(request);
    }

    private void getPetrolChargeDetailsRequest(String openId, String orderNumber
            , String orderSource) throws JSONException {
        loadingView.show();
        // Fetches oil card order details, and unlike the other requests it copies the body field
        // by field instead of mapping it with fastjson.
        OrderRequest request = new OrderRequest(MyApplication.HOST_APP + "/Order/OilCardOrder/OrderDetail");
        request.setOutTime(10000);
        request.setEntity(request.createOrderDetailsParms(openId, orderNumber, orderSource));
        request.setIRequestListener(new JsonRequestListener() {

            @Override
            public void onFilure(Exception error) {
                System.out.print(error);
                loadingView.showRetry();
                loadingView.setRetryMessage(error.getMessage());
            }

            @Override
            public void onSuccess(Object result) {
                JSONObject json = (JSONObject) result;
                // Logs the raw response at error level under the tag "=====".
                Log.e("=====", json.toString());
                try {
                    if (json.getJSONObject("header").getString("code").equals("0000")) {
                        // Each getString throws a JSONException if its key is absent, so one
                        // missing field stops the whole fill and shows the parsing-error message.
                        // The body's "oilCardNumber" becomes the account number and its "amount"
                        // becomes the order number.
                        orderDetailsEntity = new OrderDetailsEntity();
                        orderDetailsEntity.setAcctNumber(json.getJSONObject("body").getString("oilCardNumber"));
                        orderDetailsEntity.setOrderAmt(json.getJSONObject("body").getString("orderAmt"));
                        orderDetailsEntity.setOrderNumber(json.getJSONObject("body").getString("amount"));
                        orderDetailsEntity.setOrderStatus(json.getJSONObject("body").getString("orderStatus"));
                        orderDetailsEntity.setOrderTime(json.getJSONObject("body").getString("orderTime"));
                        // The order type is set to the fixed text "oil card top-up" rather than
                        // read from the body.
                        orderDetailsEntity.setOrderType("加油卡充值");
                        setTransactionDetailsEntity();
                        loadingView.dismiss();
                    } else {
                        loadingView.showRetry();
                        loadingView.setRetryMessage(json.getJSONObject("header").getString("desc"));
                    }
                } catch (JSONException e) {
                    loadingView.showRetry();
                    loadingView.setRetryMessage("数据解析异常");
                }
            }
        });
        request.execute(this);
        cancelRequest(request);
    }

    private void getSeckillOrderDetailsRequest(String openId, String orderNumber
            , String orderSource) throws JSONException {
        loadingView.show();
        // Same flow for seckill order details.
        OrderRequest request = new OrderRequest(MyApplication.HOST_APP + "/order/seckillorder/orderdetail");
        request.setOutTime(10000);
        request.setEntity(request.createOrderDetailsParms(openId, orderNumber, orderSource));
        request.setIRequestListener(new JsonRequestListener() {

            @Override
            public void onProgressUpdate(int transferedBytes, int totalBytes) {
            }

            @Override
            public void onFilure(Exception error) {
                System.out.print(error);
                loadingView.showRetry();
                loadingView.setRetryMessage(error.getMessage());
            }

            @Override
            public void onSuccess(Object result) {
                JSONObject json = (JSONObject) result;
                try {
                    if (json.getJSONObject("header").getString("code").equals("0000")) {
                        orderDetailsEntity = JSON.parseObject(json.getJSONObject("body")
                                .toString(), OrderDetailsEntity.class);
                        setTransactionDetailsEntity();
                        loadingView.dismiss();
                    } else {
                        loadingView.showRetry();
                        loadingView.setRetryMessage(json.getJSONObject("header").getString("desc"));
                    }
                } catch (JSONException e) {
                    loadingView.showRetry();
                    loadingView.setRetryMessage("数据解析异常");
                }
            }
        });
        request.execute(this);
        cancelRequest(request);
    }

    /**
     * Renders orderDetailsEntity into the views. It sets the status text from the status code,
     * then fills in type, number and time. A branch on orderSource then relabels and fills the
     * amount, account and company rows, or shows and hides them.
     */
    private void setTransactionDetailsEntity() {
        if (orderDetailsEntity != null) {
            // Status codes map to text: "0" is created and awaiting payment, "1" is payment
            // succeeded, "2" is transaction complete, "-2" is transaction failed and "-1" is
            // payment failed. Any other code, including null, leaves the status view's earlier
            // text in place.
            if ("0".equals(orderDetailsEntity.getOrderStatus())) {
                transactionStatusText.setText("创建待支付");
            } else if ("1".equals(orderDetailsEntity.getOrderStatus())) {
                transactionStatusText.setText("支付成功");
            } else if ("2".equals(orderDetailsEntity.getOrderStatus())) {
                transactionStatusText.setText("交易完成");
            } else if ("-2".equals(orderDetailsEntity.getOrderStatus())) {
                transactionStatusText.setText("交易失败");
            } else if ("-1".equals(orderDetailsEntity.getOrderStatus())) {
                transactionStatusText.setText("支付失败");
            }
            // Set before the branch, so source "2" can overwrite the type value with the coupon
            // amount.
            transactionTypeText.setText(orderDetailsEntity.getOrderType());
            transactionOrdernumText.setText(orderDetailsEntity.getOrderNumber());
            transactionDateText.setText(orderDetailsEntity.getOrderTime());
            // Source "4" shows the company row, labels the account and amount rows as recharge
            // number and recharge amount, and puts the phone number in the account field.
            if ("4".equals(orderSource)) {
                // 单位名称
                transcationUnit.setVisibility(View.VISIBLE);
                transactionCompText.setText(orderDetailsEntity.getPublicUtilityComp());
                // 充值号码
                transactionAcctNumLableText.setText("充值号码");
                // 充值金额
                transactionOrderAmtTextLabel.setText("充值金额");
                transactionOrderAmtText.setText(orderDetailsEntity.getOrderAmt());
                // 用户号
                transactionAcctNumText.setText(orderDetailsEntity.getPhoneNumber());
            } else if ("2".equals(orderSource)) {
                // 交易金额
                transactionOrderAmt.setVisibility(View.VISIBLE);
                // Source "2" shows the amount row with the order amount.
                transactionOrderAmtText.setText(orderDetailsEntity.getOrderAmt());

                // The discount row shows orderAmt minus discountAmt, printed through string
                // concatenation. For example, "100" and "20.5" give 79.5, shown as "79.5". A null
                // or non-numeric amount makes Double.parseDouble throw, and that is not a
                // JSONException.
                transactionDiscountAmt.setVisibility(View.VISIBLE);
                // 抵扣金额
                Double discountAmt = Double.parseDouble(orderDetailsEntity.getOrderAmt())
                        - Double.parseDouble(orderDetailsEntity.getDiscountAmt());
                transactionDiscountAmtText.setText(discountAmt + "");
                // 优惠券抵扣
                transactionTypeLableText.setText("优惠券抵扣");
                // The type label becomes coupon deduction, and the type value is replaced with the
                // coupon amount.
                transactionTypeText.setText(orderDetailsEntity.getPayCouponAmt());

                // For this source the company field shows the organisation name, and the account
                // row is hidden.
                transactionCompText.setText(orderDetailsEntity.getOrganName());
                transactionAcct.setVisibility(View.GONE);

            } else if ("1".equals(orderSource)) {
                // Source "1" shows the utility company name and labels the account as the payment
                // account number.
                transactionCompText.setText(orderDetailsEntity.getPublicUtilityComp());
                transactionAcctNumLableText.setText("缴费户号");
                // 用户号
                transactionAcctNumText.setText(orderDetailsEntity.getAcctNumber());
            } else if ("8".equals(orderSource)) {
                // 充值金额
                transactionOrderAmtTextLabel.setText("充值金额");
                // Source "8" labels the amount and account rows as recharge amount and oil card
                // number, matching the fields that the oil card request fills. Every other source
                // labels the account row as merchant name.
                transactionOrderAmtText.setText(orderDetailsEntity.getOrderAmt());
                // 加油卡
                transactionAcctNumLableText.setText("加油卡号");
                // 用户号
                transactionAcctNumText.setText(orderDetailsEntity.getAcctNumber());
            } else {
                // 单位名称
                transactionCompText.setText(orderDetailsEntity.getPublicUtilityComp());
                // 商户名称
                transactionAcctNumLableText.setText("商户名称");
                // 商户编号
                transactionAcctNumText.setText(orderDetailsEntity.getAcctNumber());
            }
        }
    }

    /**
     * Public view handler that returns RESULT_OK, like the back paths do.
     */
    public void finishOnClick(View view) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK must be set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
