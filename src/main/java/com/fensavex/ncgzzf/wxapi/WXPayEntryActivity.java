package com.fensavex.ncgzzf.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fensavex.ncgzzf.entity.BackMoneyOrderEntity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Pays through WeChat. The caller passes the server's pay parameters (see BackMoneyOrderEntity) as
 * the JSON extra "body"; WeChat answers by opening this screen again, and a successful pay
 * returns RESULT_OK, anything else RESULT_CANCELED.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackMoneyOrderEntity order = null;
        try {
            order = new Gson().fromJson(getIntent().getStringExtra("body"), BackMoneyOrderEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        api = WXAPIFactory.createWXAPI(this, order != null ? order.appId : null);
        // Opened by WeChat with its answer: onResp finishes.
        if (api.handleIntent(getIntent(), this))
            return;
        if (order == null || !api.isWXAppInstalled()) {
            Toast.makeText(this, order == null ? "支付参数错误" : "请先安装微信", Toast.LENGTH_SHORT).show();
            finishPay(false);
            return;
        }
        api.registerApp(order.appId);
        PayReq req = new PayReq();
        req.appId = order.appId;
        req.partnerId = order.partnerId;
        req.prepayId = order.prepayId;
        req.nonceStr = order.nonceStr;
        req.timeStamp = order.timeStamp;
        req.packageValue = order.mPackage;
        req.sign = order.sign;
        req.extData = order.orderNumber;
        if (!api.sendReq(req))
            finishPay(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // WeChat sends no request to a pay screen; the pay is left unpaid.
        finishPay(false);
    }

    @Override
    public void onResp(BaseResp resp) {
        finishPay(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK);
    }

    @Override
    public void onBackPressed() {
        finishPay(false);
    }

    private void finishPay(boolean paid) {
        setResult(paid ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
