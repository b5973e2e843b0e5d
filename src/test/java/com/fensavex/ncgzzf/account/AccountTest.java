/*
 * Drives the pay-password screens, log out and forced relogin with Robolectric, against a test
 * backend started before each test and stopped after it. Most tests log in through the backend,
 * build an activity, fill its fields and click. They then wait for a toast or a started activity,
 * and check the backend's stored agent and the user saved in the share_data preferences. The text
 * and endCountdown helpers come from LoginTest. started and assertRelogin consume entries from the
 * application's started-activity queue, so each started activity can be checked only once.
 */
package com.fensavex.ncgzzf.account;

import static com.fensavex.ncgzzf.account.LoginTest.endCountdown;
import static com.fensavex.ncgzzf.account.LoginTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cyberia.reactnativedroid.http.JsonRequest;
import com.cyberia.reactnativedroid.http.callback.JsonCallBack;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.activity.ChangePayPwdActivity;
import com.fensavex.ncgzzf.activity.ForgotPwdActivity;
import com.fensavex.ncgzzf.activity.LogOutActivity;
import com.fensavex.ncgzzf.activity.LoginActivity;
import com.fensavex.ncgzzf.activity.ReactRootActivity;
import com.fensavex.ncgzzf.activity.SettingPayPwdActivity;
import com.fensavex.ncgzzf.entity.RequestFailedEntity;
import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;
import com.fensavex.ncgzzf.testing.TestBackend;
import com.fensavex.ncgzzf.testing.Wait;
import com.garneren.library.http.listener.StringRequestListener;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Pay passwords (set, change, forgot), log out and relogin, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Content type of the fixed replies built by reply().
     */
    private static final MediaType JSON = MediaType.parse("application/json");
    private Backend backend;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        // A fresh backend per test keeps agents, codes and sessions from one test out of the next.
        backend = TestBackend.start();
        app = MyApplication.getInstance();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Waits for the application, not the activity, to start something. It consumes that start and
     * checks its target, a type extra of 1, and that every bit in flags is set. A missing type
     * extra reads as 0 and fails; flags 0 makes the flag check pass trivially.
     */
    private void started(String activity, int flags) throws Exception {
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity, intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("type", 0));
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void logOutEndsTheSessionAndOpensLogin() throws Exception {
        // The returned user keeps its token after log out, so it can be replayed against the
        // server below.
        UserEntity user = TestBackend.logIn(backend, "13800138000");
        LogOutActivity out = Robolectric.buildActivity(LogOutActivity.class).setup().get();
        // The prompt puts the user's phone in front of the confirmation text.
        assertEquals("13800138000-您确定要退出登录吗？", text(out, R.id.main_exitphone).getText().toString());
        out.findViewById(R.id.main_exitLogin).performClick();
        assertNull(app.userEntity);
        // Log out must clear both the in-memory user and the saved copy under save-user-key.
        assertFalse(app.getSharedPreferences("share_data", 0).contains("save-user-key"));
        started(LoginActivity.class.getName(), 0);
        assertTrue(out.isFinishing());
        // Replaying the old token must now get 1017, one of the relogin codes, showing that the
        // server session ended too.
        assertEquals("1017", TestBackend.post(backend, "agent/GetPersonalInfo", RequestBodyBuilder.makeParam(user).toJSONString()).get("code").getAsString());

        // The user is restored so a second screen can be built; cancelling should go back to the
        // React root and finish.
        app.userEntity = user;
        out = Robolectric.buildActivity(LogOutActivity.class).setup().get();
        out.findViewById(R.id.main_cancelexit).performClick();
        started(ReactRootActivity.class.getName(), 0);
        assertTrue(out.isFinishing());
    }

    /**
     * Relogin opens login as a new, cleared task, which drops the back stack, and clears the
     * in-memory user.
     */
    private void assertRelogin() throws Exception {
        started(LoginActivity.class.getName(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertNull(app.userEntity);
    }

    @Test
    public void staleTokenOnAScreenRequestOpensLogin() throws Exception {
        // Logging the same phone in twice makes the first token stale, and the app is then given
        // that stale user.
        UserEntity stale = TestBackend.logIn(backend, "13800138000");
        TestBackend.logIn(backend, "13800138000");
        app.userEntity = stale;
        ChangePayPwdActivity change = Robolectric.buildActivity(ChangePayPwdActivity.class).setup().get();
        // These entries pass every local check, so the request reaches the server, whose relogin
        // code produces this toast.
        submit(change, new int[]{R.id.oldPwd, R.id.setPwd, R.id.confirmPwd}, "123456", "111111", "111111", "登录已失效，请重新登录");
        assertRelogin();
    }

    /**
     * Builds a request for the app's request queue whose callback only collects UI-thread replies
     * and passes the background result through unchanged.
     */
    private static JsonRequest bridgeRequest(UserEntity user, List<JSONObject> replies) {
        return new JsonRequest("https://api.example/api/app/finance/GetMustPay", RequestBodyBuilder.makeParam(user), new JsonCallBack<Integer>() {
            @Override
            public void workOnUiThread(JSONObject r) {
                replies.add(r);
            }

            @Override
            public JSONObject workOnBackThread(JSONObject r, Exception e) {
                return r;
            }

            @Override
            public void handleProcessOnUiThread(Integer v) {
            }
        });
    }

    @Test
    public void staleTokenOnABridgeRequestOpensLogin() throws Exception {
        UserEntity user = TestBackend.logIn(backend, "18612345678");
        List<JSONObject> replies = new ArrayList<>();
        app.addRequest(bridgeRequest(user, replies));
        // With a valid token the reply is delivered, and no activity is started.
        Wait.until(() -> !replies.isEmpty());
        assertEquals("150.00", replies.get(0).getJSONObject("data").getString("saleAmount"));
        assertNull(shadowOf(app).peekNextStartedActivity());

        // A server-side logout makes the same token stale for the second request.
        TestBackend.post(backend, "agent/logout", RequestBodyBuilder.makeParam(user).toJSONString());
        app.addRequest(bridgeRequest(user, replies));
        assertRelogin();
        // The relogin reply is never delivered to the callback, so the list still holds only the
        // first reply.
        assertEquals(1, replies.size());
    }

    @Test
    public void onlyReloginCodesAskForLogin() throws Exception {
        // A listener with empty callbacks; only its bindData is exercised.
        StringRequestListener listener = new StringRequestListener() {
            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onFilure(Exception e) {
            }
        };
        // Codes 1017 to 1019, written as a number or a string, must ask for relogin. 0, 1016,
        // 10170, an array and an empty body must not.
        for (String body : new String[]{"{code:1017,msg:m}", "{code:'1018',msg:m}", "{code:'1019',msg:m}", "{code:'0',msg:m}",
                "{code:'1016',msg:m}", "{code:'10170',msg:m}", "[{code:'1017'}]", ""}) {
            // The expected answer comes from a regex on the literal body. For
            // {code:'10170',msg:m}, after 1017 the pattern needs an optional quote and then a
            // comma, but finds 0, so it is false.
            boolean relogin = body.matches(".code:'?101[789]'?,.*");
            assertEquals(body, relogin, app.needRelogin(reply(body)));
            // Only object bodies go through bindData. It must yield a RequestFailedEntity with
            // relogin set exactly when needRelogin says so.
            if (body.startsWith("{")) {
                Object bound = listener.bindData(null, reply(body));
                assertEquals(body, relogin, bound instanceof RequestFailedEntity && ((RequestFailedEntity) bound).relogin);
            }
        }
    }

    /**
     * Wraps a fixed 200 reply carrying body in the library's Response type, without any network
     * call.
     */
    private static com.garneren.library.http.Response reply(String body) throws IOException {
        return new com.garneren.library.http.Response(new Response.Builder().protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .request(new okhttp3.Request.Builder().url("https://api.example/").build())
                .body(ResponseBody.create(JSON, body)).build());
    }

    /** Types each entry into the fields, in order, and submits; waits for the toast expected. */
    private static void submit(Activity a, int[] fields, String... entriesAndToast) throws Exception {
        // The first fields.length entries go into the fields; the one extra trailing argument is
        // the expected toast.
        for (int i = 0; i < fields.length; i++) {
            text(a, fields[i]).setText(entriesAndToast[i]);
        }
        // Resetting stops an identical toast from the previous submit from satisfying the wait at
        // once.
        ShadowToast.reset();
        a.findViewById(R.id.selectOk).performClick();
        String toast = entriesAndToast[fields.length];
        // The wait covers toasts that come only after a server round trip, as well as those raised
        // locally on click.
        Wait.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void assertSavedWithPwd() {
        String saved = app.getSharedPreferences("share_data", 0).getString("save-user-key", "");
        // The saved user is JSON, and after a successful set or change its hasPwd must be true.
        assertTrue(new Gson().fromJson(saved, UserEntity.class).hasPwd);
    }

    @Test
    public void settingChecksEntriesThenSavesHasPwd() throws Exception {
        TestBackend.logIn(backend, "13912345678");
        SettingPayPwdActivity set = Robolectric.buildActivity(SettingPayPwdActivity.class).setup().get();
        int[] f = {R.id.setPwd, R.id.confirmPwd};
        // The checks run in this order: empty password, empty confirmation, mismatch, then the
        // six-digit rule. Five matching digits reach only that last check.
        submit(set, f, "", "", "请正确输入密码");
        submit(set, f, "123456", "", "请正确输入确认密码");
        submit(set, f, "123456", "123465", "两次密码输入不一致");
        submit(set, f, "12345", "12345", "支付密码须为6位数字");
        submit(set, f, "246810", "246810", "设置成功！");
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        // The backend must now hold the new pay password for this agent.
        assertEquals("246810", backend.agent("13912345678").payPwd);
        assertSavedWithPwd();
    }

    @Test
    public void changingChecksInOrderThenSaves() throws Exception {
        TestBackend.logIn(backend, "13800138000");
        ChangePayPwdActivity change = Robolectric.buildActivity(ChangePayPwdActivity.class).setup().get();
        int[] f = {R.id.oldPwd, R.id.setPwd, R.id.confirmPwd};
        submit(change, f, "", "", "", "请正确输入旧密码");
        submit(change, f, "123456", "", "", "请正确输入新密码");
        // Identical old and new passwords are rejected before the confirmation is even looked at.
        submit(change, f, "123456", "123456", "", "新旧密码一致，请修改");
        submit(change, f, "123456", "654321", "", "请正确输入确认密码");
        submit(change, f, "123456", "654321", "654320", "两次密码输入不一致");
        // This agent's current pay password is 123456. A wrong old password passes every local
        // check and is caught only by the server.
        submit(change, f, "111111", "654321", "654321", "原支付密码错误");
        submit(change, f, "123456", "654321", "654321", "修改成功");
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("654321", backend.agent("13800138000").payPwd);
        assertSavedWithPwd();
    }

    /**
     * Waits for a for-result start, takes it, and clears the remaining queue so later waits see
     * only new starts.
     */
    private static ShadowActivity.IntentForResult nextForResult(Activity a) throws Exception {
        Wait.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).clearNextStartedActivities();
        return next;
    }

    /**
     * Appends one character at a time to the editable, as typing would, so any per-keystroke
     * handling runs for each character.
     */
    private static void type(TextView view, String keys) {
        for (char c : keys.toCharArray()) {
            view.getEditableText().append(c);
        }
    }

    @Test
    public void forgotPasswordFromChangeScreenResetsIt() throws Exception {
        TestBackend.logIn(backend, "18612345678");
        ChangePayPwdActivity change = Robolectric.buildActivity(ChangePayPwdActivity.class).setup().get();
        change.findViewById(R.id.forget_pwd).performClick();
        ShadowActivity.IntentForResult toForgot = nextForResult(change);
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class, toForgot.intent).setup().get();
        // The phone arrives masked, with the middle four digits hidden.
        assertEquals("186****5678", text(forgot, R.id.fgt_phone).getText().toString());
        forgot.findViewById(R.id.fgt_submit).performClick();
        // An empty form is rejected locally, so the toast is already there without waiting.
        assertEquals("所有输入项都不能为空！", ShadowToast.getTextOfLatestToast());

        text(forgot, R.id.fgt_usr).setText("王强");
        // The ID number is typed key by key so the field's character handling applies.
        type(text(forgot, R.id.fgt_usr_code), "44030419880808106X");
        forgot.findViewById(R.id.fgt_sendvercode).performClick();
        // Sending a code switches the button label to the seconds countdown.
        Wait.until(() -> "60秒".equals(text(forgot, R.id.fgt_sendvercode).getText().toString()));
        // Ends the countdown so the button is usable again before submitting.
        endCountdown(forgot, R.id.fgt_sendvercode);
        // The backend records the last code sent to each phone.
        text(forgot, R.id.fgt_vercode).setText(backend.lastCode("18612345678"));
        forgot.findViewById(R.id.fgt_submit).performClick();
        ShadowActivity.IntentForResult toSet = nextForResult(forgot);
        SettingPayPwdActivity set = Robolectric.buildActivity(SettingPayPwdActivity.class, toSet.intent).setup().get();
        // The forgot screen marks this start with a true Reset extra.
        assertTrue(toSet.intent.getBooleanExtra("Reset", false));
        submit(set, new int[]{R.id.setPwd, R.id.confirmPwd}, "135790", "135790", "设置成功！");
        assertEquals("135790", backend.agent("18612345678").payPwd);

        // Results are delivered by hand, innermost first. Each screen passes success upward by
        // finishing with RESULT_OK.
        shadowOf(forgot).receiveResult(toSet.intent, Activity.RESULT_OK, null);
        assertTrue(forgot.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        shadowOf(change).receiveResult(toForgot.intent, Activity.RESULT_OK, null);
        assertTrue(change.isFinishing());
    }

    @Test
    public void idCardFieldAndIdentityCheck() throws Exception {
        TestBackend.logIn(backend, "13800138000");
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class).setup().get();
        TextView id = text(forgot, R.id.fgt_usr_code);
        // Only digits survive here: the letters, the dash and any x before the 18th place are
        // dropped, leaving 16 digits.
        type(id, "X1a-1010519850307x23X");
        assertEquals("1101051985030723", id.getText().toString());
        // 1 makes 17 characters, x is kept as the 18th, and 5 is refused because the field is then
        // full.
        type(id, "1x5");
        assertEquals("11010519850307231x", id.getText().toString());
        text(forgot, R.id.fgt_usr).setText("张伟");
        // Any code will do here; the expected outcome is the identity-mismatch toast, with no next
        // screen started.
        text(forgot, R.id.fgt_vercode).setText("000000");
        forgot.findViewById(R.id.fgt_submit).performClick();
        Wait.until(() -> "姓名或身份证号与账户信息不符".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(forgot).peekNextStartedActivityForResult());
    }
}
