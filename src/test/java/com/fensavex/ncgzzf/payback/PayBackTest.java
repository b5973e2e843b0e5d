/*
 * Drives the pay-back screen under Robolectric against a test backend that setUp starts and
 * tearDown stops for each test. open builds the screen and waits in settle until its first load
 * either shows the amounts or offers retry, and text, click and loadingMessage then read and tap
 * its views by id. pay taps the pay button and takes the intent started for a result. answer feeds
 * a WXPayEntryActivity's result back under that request code, so each test follows the hand-off
 * path the app uses. weChatAnswer makes the entry activity's intent through the SDK's own send
 * call rather than building it by hand.
 */
package com.fensavex.ncgzzf.payback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.PayBackActivity;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.activity.BaseWebActivity;
import com.fensavex.ncgzzf.testing.TestBackend;
import com.fensavex.ncgzzf.testing.Wait;
import com.fensavex.ncgzzf.wxapi.WXPayEntryActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PayBackTest {
    /**
     * A test may replace this mid-run by stopping the server and starting another, so tearDown
     * stops whichever backend is current.
     */
    private Backend backend;
    /**
     * Set only by open, and every view helper below reads it, so open must run first.
     */
    private PayBackActivity screen;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String text(int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String loadingMessage() {
        // Takes the loading view's second child as its message, so this depends on the order of
        // children in that layout.
        return ((TextView) ((ViewGroup) screen.findViewById(R.id.loadingView)).getChildAt(1)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private void open() throws Exception {
        // setup takes the activity through create, start and resume, and that starts the first
        // load of dues.
        screen = Robolectric.buildActivity(PayBackActivity.class).setup().get();
        settle();
    }

    /** Waits for GetMustPay's answer: the loading view gone or offering retry. */
    private void settle() throws Exception {
        Wait.until(() -> !screen.findViewById(R.id.loadingView).isShown() || screen.findViewById(R.id.nonetwork_reload).isShown());
    }

    /**
     * Returns the pay screen's intent with its request code, and keeps waiting if the tap starts
     * nothing.
     */
    private ShadowActivity.IntentForResult pay() throws Exception {
        click(R.id.pay_back_btn);
        // Peeking leaves the intent in place while waiting for it to appear, and the get below
        // then removes it, so a later check sees only newer starts.
        Wait.until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** Hands the pay screen's result back to the pay-back screen. */
    private void answer(ShadowActivity.IntentForResult pay, WXPayEntryActivity wx) {
        // Reuses the request code the screen chose, so the screen matches this result to its own
        // pay request.
        shadowOf(screen).callOnActivityResult(pay.requestCode, shadowOf(wx).getResultCode(), shadowOf(wx).getResultIntent());
    }

    /** WeChat's answer to a pay, as WeChat sends it (the SDK's own message channel). */
    private static Intent weChatAnswer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        // Writes the response's fields, errCode among them, into the bundle the entry activity
        // will read.
        resp.toBundle(bundle);
        // Adds the SDK's message token, as messages sent through its channel carry.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = MyApplication.getInstance().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "pay";
        // send starts the target activity from the application context and returns false if it
        // could not, which fails the test here.
        assertTrue(MMessageActV2.send(MyApplication.getInstance(), args));
        // The started intent is read from the application's shadow because send went through the
        // application, not the screen.
        return shadowOf(MyApplication.getInstance()).getNextStartedActivity();
    }

    /**
     * This agent owes power fees, phone fees and card dues. The starting total of 950 is 250 + 600
     * + 100, so the 150 of current sales is left out of it, and the sales tip stays hidden.
     */
    @Test
    public void payBackOfDuesGoesToWeChatPayAndStaysUnpaidWithoutWeChat() throws Exception {
        TestBackend.logIn(backend, "18612345678");
        open();
        assertEquals("电费：250.00元", text(R.id.payElc));
        assertEquals("话费：600.00元", text(R.id.payPhone));
        assertEquals("总计：1200.00元", text(R.id.payHaibo_sum));
        assertEquals("本期：100.00元", text(R.id.payHaibo_cur));
        assertEquals("150.00元", text(R.id.pay_sale_current));
        assertEquals("已用额度850.00元，话费和电费回款后恢复额度", text(R.id.limitTip));
        assertEquals(View.GONE, screen.findViewById(R.id.sale_tip).getVisibility());
        assertEquals("950.00元", text(R.id.totalMoney));

        ShadowActivity.IntentForResult pay = pay();
        // The loading dialog shown while paying, kept so the test can wait for it to close after
        // the answer.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(WXPayEntryActivity.class.getName(), pay.intent.getComponent().getClassName());
        JsonObject body = new Gson().fromJson(pay.intent.getStringExtra("body"), JsonObject.class);
        assertEquals("Sign=WXPay", body.get("package").getAsString());

        // Robolectric has no WeChat app installed, so the entry activity toasts and finishes as
        // soon as it is created, leaving its result unpaid.
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class, pay.intent).create().get();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(wx.isFinishing());
        answer(pay, wx);
        Wait.until(() -> !loading.isShowing());
        // An unpaid answer keeps the screen open for another try.
        assertFalse(screen.isFinishing());
        // the order covers the ticked fees and card dues only
        assertTrue(backend.confirmPayment(body.get("orderNumber").getAsString()));
        Backend.Agent agent = backend.agent("18612345678");
        // signum and compareTo ignore BigDecimal scale, whereas equals would treat 1200 and
        // 1200.00 as different.
        assertEquals(0, agent.phoneFeeDue.add(agent.powerFeeDue).signum());
        assertEquals(0, agent.haiBo.paid.compareTo(new BigDecimal(1200)));
        // Sales stay unpaid because they were not ticked when the order was made.
        assertEquals(0, agent.sale.paid.signum());
    }

    /**
     * An OK answer sent through the SDK channel reaches a real entry activity, and its result
     * makes the screen toast success and finish.
     */
    @Test
    public void paidAnswerTellsSuccessAndCloses() throws Exception {
        TestBackend.logIn(backend, "13800138000");
        open();
        ShadowActivity.IntentForResult pay = pay();
        answer(pay, Robolectric.buildActivity(WXPayEntryActivity.class, weChatAnswer(BaseResp.ErrCode.ERR_OK)).create().get());
        Wait.until(() -> screen.isFinishing());
        assertEquals("回款成功！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The totals trace the ticks: 500 at start, 700 after ticking sales (+200), 200 after
     * unticking card dues (-500), and 0 after unticking sales (-200).
     */
    @Test
    public void ticksSetTheTotalAndZeroIsNotSent() throws Exception {
        TestBackend.logIn(backend, "13800138000");
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sale_tip).getVisibility());
        assertEquals("500.00元", text(R.id.totalMoney));
        click(R.id.check_sale);
        assertEquals("700.00元", text(R.id.totalMoney));
        click(R.id.check_card);
        assertEquals("200.00元", text(R.id.totalMoney));
        click(R.id.check_sale);
        assertEquals("0.00元", text(R.id.totalMoney));
        // With a zero total, the pay button only toasts and starts no pay screen.
        click(R.id.pay_back_btn);
        assertEquals("回款金额不能为零！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Each bill list opens the web screen with its own title and URL.
        click(R.id.view_list_sale);
        Intent bills = shadowOf(screen).getNextStartedActivity();
        assertEquals(BaseWebActivity.class.getName(), bills.getComponent().getClassName());
        assertEquals("商品销售账单", bills.getStringExtra("title"));
        assertEquals("https://api.service.example/h5/SaleJSList.html", bills.getStringExtra("url"));
        click(R.id.view_list);
        assertEquals("卡业务账单", shadowOf(screen).getNextStartedActivity().getStringExtra("title"));
    }

    /**
     * Removes and then restores this agent's card plan, so the first load fails and the retry
     * succeeds.
     */
    @Test
    public void refusalsAndNetworkFailuresOfferRetry() throws Exception {
        TestBackend.logIn(backend, "13800138000");
        Backend.Plan card = backend.agent("13800138000").haiBo;
        // Without a card plan the backend refuses the dues request. Its message shows both as a
        // toast and in the loading view.
        backend.agent("13800138000").haiBo = null;
        open();
        assertEquals("请求参数错误", ShadowToast.getTextOfLatestToast());
        assertEquals("请求参数错误", loadingMessage());
        assertTrue(screen.findViewById(R.id.nonetwork_reload).isShown());
        // no amounts yet: ticking a box changes no total
        click(R.id.check_card);
        click(R.id.check_card);

        backend.agent("13800138000").haiBo = card;
        click(R.id.nonetwork_reload);
        // Retry hides itself and puts the loading message back while the request runs.
        assertEquals(View.GONE, screen.findViewById(R.id.nonetwork_reload).getVisibility());
        assertEquals("正在请求回款数据...", loadingMessage());
        settle();
        assertEquals("500.00元", text(R.id.totalMoney));

        // the dues are settled elsewhere meanwhile: the server refuses and the screen closes
        card.paid = card.sum;
        click(R.id.pay_back_btn);
        Wait.until(() -> screen.isFinishing());
        assertEquals("没有需要回款的金额", ShadowToast.getTextOfLatestToast());

        // With the server down, the load fails on the network. The loading view shows its network
        // message and no toast appears, which the reset makes countable.
        backend.stop();
        ShadowToast.reset();
        open();
        assertEquals("网络有问题，请重试", loadingMessage());
        assertEquals(0, ShadowToast.shownToastCount());
        // A new backend needs its own login before retry can load the dues.
        backend = TestBackend.start();
        TestBackend.logIn(backend, "13800138000");
        click(R.id.nonetwork_reload);
        settle();
        assertEquals("500.00元", text(R.id.totalMoney));
    }

    /**
     * Exercises WXPayEntryActivity on its own: first a body that is not a pay object, then a
     * cancel answer, then an OK answer delivered to the same activity through a new intent.
     */
    @Test
    public void payEntryIsPaidOnlyOnAnOkPayAnswer() {
        Intent bad = new Intent(MyApplication.getInstance(), WXPayEntryActivity.class).putExtra("body", "[]");
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class, bad).create().get();
        assertEquals("支付参数错误", ShadowToast.getTextOfLatestToast());
        // A bad body gives a toast and a cancelled result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wx).getResultCode());

        ActivityController<WXPayEntryActivity> c = Robolectric.buildActivity(WXPayEntryActivity.class,
                weChatAnswer(BaseResp.ErrCode.ERR_USER_CANCEL)).create();
        // A cancel answer finishes the activity right after create.
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        c.newIntent(weChatAnswer(BaseResp.ErrCode.ERR_OK));
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // After onReq the result reads as cancelled again.
        c.get().onReq(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        c.get().onResp(new PayResp());
        // After an empty response and a back press the result is cancelled, so backing out here
        // does not report a pay.
        c.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
    }
}
