/*
 * Exercises the login screen with Robolectric against a test backend started fresh for each test.
 * It covers the code button's number check, countdown and server replies, when the login button is
 * enabled, and the hand-off to the pay-password screen or the React root. setUp builds a
 * LoginActivity with a type extra of 1 before each test. text and endCountdown are package-visible
 * so AccountTest can reuse them.
 */
package com.fensavex.ncgzzf.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.TestHttp;
import com.fensavex.ncgzzf.activity.LoginActivity;
import com.fensavex.ncgzzf.activity.ReactRootActivity;
import com.fensavex.ncgzzf.activity.SettingPayPwdActivity;
import com.fensavex.ncgzzf.testing.TestBackend;
import com.fensavex.ncgzzf.testing.Wait;
import com.fensavex.ncgzzf.view.MySearchEditTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * An agent with no pay password yet, as the first test shows: logging in with it leads to the
     * setting screen.
     */
    private static final String LINA = "13912345678";
    private Backend backend;
    private MyApplication app;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = MyApplication.getInstance();
        // type 1 is the same extra value that AccountTest expects on the login starts it checks.
        login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("type", 1)).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static TextView text(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    /** Brings the code button's 60-second countdown (a wall-clock Timer) to its end. */
    static void endCountdown(Activity a, int button) throws Exception {
        // Setting the activity's private time field to -1 makes its next timer tick end the
        // countdown. The wait then lasts until the button is enabled again, so the field name must
        // match the activity.
        ReflectionHelpers.setField(a, "time", -1);
        Wait.until(() -> a.findViewById(button).isEnabled());
    }

    private void type(String phone, String code) {
        text(login, R.id.login_mobiletext).setText(phone);
        text(login, R.id.login_vercode).setText(code);
    }

    /**
     * Waits for the login activity to start something; each call consumes one started activity.
     */
    private Intent started() throws Exception {
        Wait.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void codeLoginWithFirstPayPasswordEndsOnMainScreen() throws Exception {
        View ok = login.findViewById(R.id.login_ok), send = login.findViewById(R.id.btn_sendvercode);
        type(LINA, "");
        send.performClick();
        // The countdown shows on the timeout label, and the toast names the phone with its middle
        // digits masked.
        Wait.until(() -> "60秒".equals(text(login, R.id.login_timeout_btn).getText().toString()));
        assertEquals("验证码已发送至139****5678", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isEnabled());
        endCountdown(login, R.id.btn_sendvercode);
        // Once the countdown ends, the send button switches to its re-fetch label.
        assertEquals("重 新 获 取", text(login, R.id.btn_sendvercode).getText().toString());
        type(LINA, backend.lastCode(LINA));
        ok.performClick();

        // Login starts the setting screen for a result. That start also appears in the plain
        // started queue, which is read on the next line.
        Wait.until(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult set = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SettingPayPwdActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(LINA, ((MySearchEditTextView) login.findViewById(R.id.login_mobiletext)).getFirst());
        SettingPayPwdActivity pwd = Robolectric.buildActivity(SettingPayPwdActivity.class, set.intent).setup().get();
        text(pwd, R.id.setPwd).setText("112233");
        text(pwd, R.id.confirmPwd).setText("112233");
        pwd.findViewById(R.id.selectOk).performClick();
        Wait.until(pwd::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());

        // Delivering RESULT_OK back to login moves on to the main screen and finishes login with
        // RESULT_OK.
        shadowOf(login).receiveResult(set.intent, Activity.RESULT_OK, null);
        Intent main = started();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("李娜", app.userDetailEntity.getName());
        // A delta of 0 demands the exact limit from the user details.
        assertEquals(2571.5, app.userDetailEntity.getLimitation(), 0);
        ReactRootActivity root = Robolectric.buildActivity(ReactRootActivity.class, main).setup().get();
        Bundle options = ((ReactRootView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0)).getAppProperties();
        assertEquals("10002", options.getString("userId"));
        assertEquals(LINA, options.getString("phone"));
        assertTrue(options.getBoolean("hasPwd"));
        // The saved user JSON must hold the same token that was handed to React.
        assertTrue(app.getSharedPreferences("share_data", 0).getString("save-user-key", "").contains(options.getString("token")));
    }

    @Test
    public void buttonNumberRuleAndServerMessages() throws Exception {
        View ok = login.findViewById(R.id.login_ok), send = login.findViewById(R.id.btn_sendvercode);
        // Ten digits keep the button disabled even with a valid code. The padded number and code
        // in the next case still enable it, so both are trimmed, while a five-digit code disables
        // it.
        type("1380013800", " 123456 ");
        assertFalse(ok.isEnabled());
        type(" 13800138000", " 123456 ");
        assertTrue(ok.isEnabled());
        type("13800138000", "12345");
        assertFalse(ok.isEnabled());
        // A bad second digit, twelve digits, a letter and a bad first digit are all rejected
        // locally, so the toast is there at once.
        for (String bad : new String[]{"12912345678", "139123456789", "1391234567a", "23912345678"}) {
            type(bad, "");
            send.performClick();
            assertEquals(bad, "请输入正确的电话号码", ShadowToast.getTextOfLatestToast());
        }
        // A well-formed number with no agent is refused by the server, and the send button is
        // enabled again.
        type("19912345678", "");
        send.performClick();
        Wait.until(() -> "该手机号尚未开通代理商账户".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(send.isEnabled());

        type("13800138000", "");
        send.performClick();
        Wait.until(() -> !send.isEnabled());
        endCountdown(login, R.id.btn_sendvercode);
        String code = backend.lastCode("13800138000");
        // Only the first digit changes, to 0 or 9, so the code stays six digits but is certainly
        // wrong.
        type("13800138000", (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        ok.performClick();
        Wait.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login sets no user.
        assertNull(app.userEntity);
        type("13800138000", code);
        ok.performClick();
        // An agent that already has a pay password goes straight to the React root.
        assertEquals(ReactRootActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("张伟", app.userDetailEntity.getName());
    }

    @Test
    public void failedAndEmptyRepliesAreShown() throws Exception {
        // A one-element array lets the interceptor see each case's reply. null makes it throw, as
        // a refused connection would.
        String[] reply = {null};
        TestHttp.addInterceptor(app, chain -> {
            if (reply[0] == null) {
                throw new IOException("refused");
            }
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"), reply[0])).build();
        });
        type(LINA, "");
        // A failed connection and a non-JSON body give the network toast, and an empty body gives
        // the unknown-error toast. In every case the send button is enabled again.
        for (String[] c : new String[][]{{null, "网络异常"}, {"", "未知错误"}, {"<html>502</html>", "网络异常"}}) {
            reply[0] = c[0];
            // Reset so the same toast from an earlier case cannot end the wait early.
            ShadowToast.reset();
            login.findViewById(R.id.btn_sendvercode).performClick();
            Wait.until(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(login.findViewById(R.id.btn_sendvercode).isEnabled());
        }
    }
}
