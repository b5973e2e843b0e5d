/*
 * Lets the user enter an electricity bill number and query the fees owed. The button handler trims
 * the input and calls QueryAmount. QueryAmount shows a loading state, posts a body built from the
 * current user and the bill number, and parses the reply into an array of PowerFeeEntity. A
 * non-empty array opens WegTransactionsActivity with that list, and an OK result from it clears
 * the input. An empty array, a server error or a transport failure shows a toast, and every
 * outcome dismisses the loading state on the UI thread.
 */
package com.garneren.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garneren.android.model.CompanyEntity;
import com.garneren.android.request.OrderRequest;
import com.garneren.android.view.CustormLoadingButton;
import com.garneren.android.view.MySearchEditTextView;
import com.garneren.library.core.ActivityRequestAdapter;
import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.entity.PowerFeeEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class WegQueryTransActivity extends BaseActivity {
    /*选择的目标公司*/
    TextView companyText;
    /*条形码*/
    MySearchEditTextView barcodeText;

    TextView paramTextText;

    TextView tipText;
    /*查询账单加载按钮*/
    CustormLoadingButton loadingButton;

    List<CompanyEntity> list;

    String type = "1";

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_weg_querytransaction);
        initToolbar("", -1, 0);
        companyText = (TextView) findViewById(R.id.weg_company_text);
        barcodeText = (MySearchEditTextView) findViewById(R.id.weg_barcode_edit);
        paramTextText = (TextView) findViewById(R.id.weg_barcode_lable);
        tipText = (TextView) findViewById(R.id.weg_tip);
        initLoadingButton();
        type = "1";
        // setType fixes the screen to electricity payment: the title, the search field key
        // "power", and a note that results appear in the transaction records.
        setType();
    }


    @Override
    protected void loadData() {

    }

    /**
     * 初始化查询账单加载按钮
     */
    private void initLoadingButton() {
        loadingButton = (CustormLoadingButton) findViewById(R.id.weg_loadingbutton);
        loadingButton.setText("查询账单");
        loadingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String barcode = barcodeText.getText().toString().trim();
                try {
                    QueryAmount(barcode);
                } catch (Exception e) {
                    // Exceptions thrown while starting the query are only printed, so the user
                    // sees no message in that case.
                    e.printStackTrace();
                }
            }
        });
    }

    private void setType() {
        setTitle("缴纳电费");
        barcodeText.setKey("power");
        tipText.setText("*支付成功后请在交易记录查看缴费结果");
    }

    public void chooseCompanyOnclick(View view) {

    }

    private void QueryAmount(final String billNumber) {
        showLoading("正在查询···");
        OrderRequest request;
        request = new OrderRequest("http://api.example/api/app/finance/QueryPowerFee");
        request.setOutTime(10000);
        request.setEntity(RequestBodyBuilder.makeQueryPowerFeeParam(getUserEntity(), billNumber));
        // The TypeToken gives Gson the full generic response type, so the data arrives as a
        // PowerFeeEntity array.
        request.setIRequestListener(new GsonRequestCallback<PowerFeeEntity[]>(
                new TypeToken<BaseResponseEntity<PowerFeeEntity[]>>() {
                }) {

            @Override
            public void onResponseSuccess(final BaseResponseEntity<PowerFeeEntity[]> responseEntity) {
                // A null or empty array is sent to the failure handler with a no-bill-found,
                // please-verify message, so the user gets the same toast and dismissal as for a
                // server error.
                if (responseEntity.data == null || responseEntity.data.length == 0) {
                    this.onResponseFaliure("未查到账单请核实缴费单号");
                    return;
                }
                // Starting the next screen and dismissing the loading state are posted to the UI
                // thread, as in the other two handlers.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), WegTransactionsActivity.class);
                        intent.putExtra("type", "1");
                        // The list from Arrays.asList is serializable, which lets it travel as the
                        // "amountList" extra.
                        intent.putExtra("amountList", (Serializable) Arrays.asList(responseEntity.data));
                        requestActivityResult(intent, new ActivityRequestAdapter() {
                            @Override
                            public void onResultOk(Intent data) {
                                // An OK result clears the bill number so the next query starts
                                // empty.
                                barcodeText.setText("");
                            }

                            @Override
                            public void onResultCancel() {
                                super.onResultCancel();
                            }

                            @Override
                            public void onResultCancel(Intent data) {
                                super.onResultCancel(data);
                            }
                        });
                        dismissLoading();
                    }
                });

            }

            @Override
            public void onResponseFaliure(final String errorMessage) {
                // Shows the server's error text as a short toast, then dismisses the loading
                // state.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WegQueryTransActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        dismissLoading();
                    }
                });
            }

            @Override
            public void onFilure(final Exception error) {
                // On a transport failure, shows the exception's message as a toast and dismisses
                // the loading state.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WegQueryTransActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        dismissLoading();
                    }
                });
            }
        });
        cancelRequest(request);
        request.execute(this);
    }
}
