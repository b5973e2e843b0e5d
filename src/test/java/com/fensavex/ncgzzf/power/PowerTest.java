/*
 * Tests the power-fee screen. Typing a bill key queries the backend and the tip shows what is
 * owed. The pay button then opens the NBCardPayActivity keypad with amount, bill key and limit,
 * and once the keypad's result comes back through enter the bill is paid. setUp logs in an agent,
 * builds the screen and caches its bill, tip and amount fields, and tearDown stops the backend.
 * The second test adds an HTTP interceptor that counts requests and holds them on a latch, so
 * overlapping queries and stale replies can be observed.
 */
package com.fensavex.ncgzzf.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.TestHttp;
import com.fensavex.ncgzzf.activity.NBCardPayActivity;
import com.fensavex.ncgzzf.activity.WegQueryTransActivity;
import com.fensavex.ncgzzf.testing.TestBackend;
import com.fensavex.ncgzzf.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {
    private Backend backend;
    private WegQueryTransActivity screen;
    private TextView bill, tip, amount;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        TestBackend.logIn(backend, "13800138000");
        screen = Robolectric.buildActivity(WegQueryTransActivity.class).setup().get();
        bill = screen.findViewById(R.id.weg_barcode_edit);
        tip = screen.findViewById(R.id.weg_pay_amount_tip);
        amount = screen.findViewById(R.id.weg_pay_amount);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Setting the field's text is what starts a query here, and the wait ends once the tip shows
     * the expected line.
     */
    private void query(String billKey, String shown) throws Exception {
        bill.setText(billKey);
        Wait.until(() -> shown.equals(tip.getText().toString()));
    }

    /**
     * Returns null when the tap starts no activity, which the tests use to show a refused pay.
     */
    private Intent payTapped() {
        screen.findViewById(R.id.weg_loadingbutton).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Enters pwd on the keypad the pay button opened and hands its result back. */
    private void enter(Intent keypad, String pwd) {
        NBCardPayActivity k = Robolectric.buildActivity(NBCardPayActivity.class, keypad).setup().get();
        for (char c : pwd.toCharArray()) {
            // Keypad keys are found by tags equal to their digit characters.
            k.findViewById(R.id.nbkcardpay_container).findViewWithTag(String.valueOf(c)).performClick();
        }
        // receiveResult matches the keypad intent to the screen's pending request and then
        // delivers the keypad's result.
        shadowOf(screen).receiveResult(keypad, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
    }

    /**
     * 128.50 owed less 100.50 paid leaves the 28.00 checked on the backend bill afterwards.
     */
    @Test
    public void paysTheTypedAmountOfTheQueriedBill() throws Exception {
        assertEquals("交电费", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        query("0101202405000001", "欠费金额   128.50元");
        amount.setText("100.50");
        Intent keypad = payTapped();
        assertEquals(NBCardPayActivity.class.getName(), keypad.getComponent().getClassName());
        assertEquals("100.50", keypad.getStringExtra("amount"));
        assertEquals("0101202405000001", keypad.getStringExtra("number"));
        assertEquals("5000.00", keypad.getStringExtra("limit"));
        enter(keypad, "123456");
        Wait.until(() -> "缴费成功，本次缴费100.50元".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, backend.bill("0101202405000001").payAmount.compareTo(new BigDecimal("28.00")));
        // The screen sets RESULT_OK on itself after a successful pay.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void onlySixteenCharactersQueryOnceAtATimeAndOtherLengthsDropTheBill() throws Exception {
        AtomicInteger queries = new AtomicInteger();
        // The latch holds every request until countDown, so the second key arrives while the first
        // query is still in flight.
        CountDownLatch hold = new CountDownLatch(1);
        TestHttp.addInterceptor(MyApplication.getInstance(), chain -> {
            queries.incrementAndGet();
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return chain.proceed(chain.request());
        });
        // 15 characters, so no query is sent.
        bill.setText("010120240500000");
        assertEquals(0, queries.get());
        bill.setText("0101202405000001");
        // Typed while the first query is held, and the count of 1 below shows it starts no query
        // of its own.
        bill.setText("0101202405000002");
        hold.countDown();
        // the reply for ...0001 finds ...0002 in the field: it is dropped
        Wait.until(() -> TestHttp.idle(MyApplication.getInstance()));
        // Runs the main-thread callbacks the finished reply posted, so the tip check sees their
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queries.get());
        assertEquals("", tip.getText().toString());
        amount.setText("10");
        assertNull(payTapped());

        query("0101202405000001", "欠费金额   128.50元");
        // Shortening the key clears the tip and drops the queried bill, so paying is refused with
        // a toast.
        bill.setText("010120240500000");
        assertEquals("", tip.getText().toString());
        assertNull(payTapped());
        assertEquals("请检查输入的客户代号是否有误！", ShadowToast.getTextOfLatestToast());

        query("0101202404000003", "欠费金额   未欠费");
        bill.setText("0101202405999999");
        Wait.until(() -> "未查到账单请核实缴费单号".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", tip.getText().toString());
        assertNull(payTapped());
        // The four queries are ...0001 while held, ...0001 again, ...0003 and ...5999999.
        assertEquals(4, queries.get());
    }

    @Test
    public void amountIsTrimmedAndMustBeAboveZeroAndAWrongPasswordIsRefused() throws Exception {
        // The amount field keeps at most two decimals and eight characters, as 12.345 and
        // 123456789 show.
        amount.setText("12.345");
        assertEquals("12.34", amount.getText().toString());
        amount.setText("123456789");
        assertEquals("12345678", amount.getText().toString());

        query("0101202405000002", "欠费金额   56.00元");
        amount.setText("");
        assertNull(payTapped());
        assertEquals("缴费金额不能为零或者不能为空！", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next assert prove that a second toast was shown for 0.00.
        ShadowToast.reset();
        amount.setText("0.00");
        assertNull(payTapped());
        assertEquals("缴费金额不能为零或者不能为空！", ShadowToast.getTextOfLatestToast());
        amount.setText("20");
        // A wrong keypad password is refused, and the bill's 56 owed stays unchanged.
        enter(payTapped(), "654321");
        Wait.until(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, backend.bill("0101202405000002").payAmount.compareTo(new BigDecimal("56")));
    }
}
