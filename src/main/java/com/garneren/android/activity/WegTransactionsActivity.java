/*
 * Shows the bills passed in by the launching intent as a list and pays the one the user picks.
 * initData reads the bill list and the type code from the intent before initView builds the
 * toolbar and adapter from them, so that order matters. When a row's button calls creatOrder, this
 * screen opens the card payment screen and waits for its result. On success it sends the returned
 * pwd with the bill to the payment endpoint, and a server reply closes this screen with RESULT_OK.
 */
package com.garneren.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.garneren.android.adapter.ChooseWegTransAdapter;
import com.garneren.android.request.OrderRequest;
import com.garneren.library.core.OnActivityRequestListener;
import com.garneren.library.http.listener.JsonRequestListener;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.PowerFeeEntity;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;

import java.util.List;

public class WegTransactionsActivity extends BaseActivity {
  private ListView listView;
  private List<PowerFeeEntity> wegTransactionEntityList;
  ChooseWegTransAdapter chooseWegTransAdapter;
  /**
   * Type code, where "0" is water, "1" is electricity and "2" is gas; initData overwrites it from
   * the "type" extra, which leaves it null if the extra is absent.
   */
  private String type = "0";

  @Override
  protected void initData(Bundle savedInstanceState) {

    wegTransactionEntityList =
        (List<PowerFeeEntity>) getIntent().getSerializableExtra("amountList");

    type = getIntent().getStringExtra("type");
  }

  @Override
  protected void initView() {

    setContentView(R.layout.activity_wegtransaction);
    // For any type other than the three codes, initToolbar is not called here.
    if ("0".equals(type)) {
      initToolbar("缴纳水费", -1, 0);
    } else if ("1".equals(type)) {
      initToolbar("缴纳电费", -1, 0);
    } else if ("2".equals(type)) {
      initToolbar("缴纳燃气费", -1, 0);

    }

    listView = (ListView) findViewById(R.id.wegtransaction_listview);
    chooseWegTransAdapter = new ChooseWegTransAdapter(WegTransactionsActivity.this, wegTransactionEntityList);
    // The adapter uses the same type code to choose its account-number label.
    chooseWegTransAdapter.setType(type);
    listView.setAdapter(chooseWegTransAdapter);
  }


  public void closeOnclick(View v) {
    finish();
  }

  /**
   * Called from ChooseWegTransAdapter's row button. The bill's amount, key and limitation go to
   * NBCardPayActivity, and the result comes back through this listener rather than through
   * onActivityResult.
   */
  public void creatOrder(final PowerFeeEntity powerFeeEntity) {
    final Intent i = new Intent();
    i.setClass(WegTransactionsActivity.this, NBCardPayActivity.class);
    i.putExtra("amount", powerFeeEntity.payAmount);
    i.putExtra("number", powerFeeEntity.billKey);
    i.putExtra("limit", powerFeeEntity.limitation);

    requestActivityResult(i, new OnActivityRequestListener() {
      @Override
      public void onResultOk(Intent data) {
        dismissLoading();
        // The pwd extra from the payment screen goes unchanged into the request body.
        String pwd = data.getStringExtra("pwd");
        payAmount(powerFeeEntity, pwd);
      }

      @Override
      public void onResultCancel() {
        dismissLoading();
        Toast.makeText(WegTransactionsActivity.this, "用户取消", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onResultCancel(Intent data) {

      }
    });
  }


  private void payAmount(PowerFeeEntity entity, String pwd) {
    showLoading("正在提交···");
    OrderRequest request =
        new OrderRequest("https://communication-service-v1.payments.example/api/app/finance/PayPowerFee");
    request.setOutTime(10000);

    request.setEntity(RequestBodyBuilder.makePayPowerFeeParam(getUserEntity(), pwd, entity));
    request.setIRequestListener(new JsonRequestListener() {
      @Override
      public void onFilure(final Exception e) {
        // Toast and the loading indicator are touched inside runOnUiThread, so the callback works
        // on whichever thread the request library uses.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(WegTransactionsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            dismissLoading();
          }
        });
      }

      @Override
      public void onSuccess(Object result) {
        final JSONObject json = (JSONObject) result;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Uses the application context because the activity finishes straight after showing
            // the long toast.
            Toast.makeText(application, json.getString("msg"), Toast.LENGTH_LONG).show();
            dismissLoading();
            // RESULT_OK tells the screen that opened this one that a payment was submitted.
            setResult(RESULT_OK);
            finish();
          }
        });
      }
    });
    request.execute(this);
  }
}
