/*
 * Robolectric tests of MainActivity and MyInfoFragment, run against a local test backend that
 * setUp starts before each test and tearDown stops afterwards. The helpers read a TextView's text,
 * pop the next activity started on the application and check its class, or fake a click on a main
 * item by passing the listener a bare View that carries only an id. The tests cover the logout
 * popup, the personal-info screen and its buttons, how main items route by login and pay-password
 * state, and how the personal-info request retries and toasts when the server cannot be reached.
 */
package com.fensavex.ncgzzf.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyberia.reactnativedroid.pack.module.RNBridgeModule;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.fensavex.ncgzzf.MainActivity;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.PayBackActivity;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.TestHttp;
import com.fensavex.ncgzzf.activity.*;
import com.fensavex.ncgzzf.fragment.MyInfoFragment;
import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.testing.TestBackend;
import com.fensavex.ncgzzf.testing.Wait;
import com.garneren.library.utils.SendUtil;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import okhttp3.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Can be null at tearDown: the retry test stops this backend itself and clears the field.
     */
    private Backend backend;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = MyApplication.getInstance();
    }

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Fails with a ClassCastException when the id is not a TextView, and with a
     * NullPointerException when the id is missing under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the started intent, so successive calls check successive launches in order. When
     * nothing was started the shadow returns null and the test fails on the dereference.
     */
    private static Intent next(Class<? extends Activity> expected) {
        Intent i = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * The View is never attached to a layout, so an item can be clicked without locating its real
     * view.
     */
    private static void item(MainActivity activity, int id) {
        View v = new View(activity);
        v.setId(id);
        // The listener field is reached directly, not through a view click.
        activity.mOnMainItemClickListener.onClick(v);
    }

    @Test
    public void exitPopupConfirmLogsOutThenOpensLoginForAResult() throws Exception {
        UserEntity user = TestBackend.logIn(backend, "13800138000");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactRootView root = activity.findViewById(R.id.react_view);
        // The React root is checked as mounted under module name "test", with the bridge module
        // registered in its context.
        assertEquals("test", root.getJSModuleName());
        assertNotNull(root.getReactInstanceManager().getCurrentReactContext().getNativeModule(RNBridgeModule.class));

        // cancel, the backdrop, then confirm
        for (int id : new int[]{R.id.main_cancelexit, R.id.exitPop, R.id.main_exitLogin}) {
            // The popup is reopened on every pass because each of the three clicks closes it.
            activity.exitLoginPop();
            PopupWindow pop = shadowOf(app).getLatestPopupWindow();
            // The prompt carries the logged-in phone number followed by the confirmation question.
            assertEquals("13800138000-您确定要退出登录吗？", text(pop.getContentView(), R.id.main_exitphone));
            pop.getContentView().findViewById(id).performClick();
            assertFalse(pop.isShowing());
        }
        // After cancel and backdrop left the session alone, only the confirm button clears the
        // user.
        assertNull(app.userEntity);
        // A loading dialog stays up while logout runs. It is down again once LoginActivity has
        // been started for a result.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Logout finishes asynchronously, so the test polls until the for-result launch appears,
        // then checks it.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the logout carried the token: its session is gone
        assertEquals("1017", TestBackend.post(backend, "agent/GetPersonalInfo", new Gson().toJson(user)).get("code").getAsString());
    }

    @Test
    public void myInfoShowsPersonalInfoAndItsButtonsOpenTheirScreens() throws Exception {
        TestBackend.logIn(backend, "13800138000");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyInfoFragment fragment = new MyInfoFragment();
        // commitNow attaches the fragment synchronously, so getView is non-null on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View v = fragment.getView();
        // The version label is set at once, while the name arrives only after the async
        // personal-info fetch. The fields asserted after the wait come from that same reply.
        assertEquals("版本号：1.0", text(v, R.id.main_version));
        Wait.until(() -> "张伟".equals(text(v, R.id.frag_my_usr)));
        assertEquals("5000.00 元", text(v, R.id.frag_my_limit));
        assertEquals("总额度5000元", text(v, R.id.frag_my_total_fee));
        assertEquals("北京市朝阳区建国路88号营业厅", text(v, R.id.frag_my_addr));

        v.findViewById(R.id.frag_my_rank).performClick();
        Intent rank = next(BaseWebActivity.class);
        assertEquals("发卡/充值排名", rank.getStringExtra("title"));
        assertEquals("https://service.example/h5/TempAction.html", rank.getStringExtra("url"));
        v.findViewById(R.id.frag_my_change_pwd).performClick();
        next(ChangePayPwdActivity.class);
        v.findViewById(R.id.frag_my_problem).performClick();
        assertEquals("常见问题", next(ReactRootActivity.class).getStringExtra("title"));
        v.findViewById(R.id.frag_my_ask).performClick();
        assertEquals("https://api.example/h5/billList.html", next(BaseWebActivity.class).getStringExtra("url"));
        // The exit button opens the same logout popup the first test drives.
        v.findViewById(R.id.frag_my_exit).performClick();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void mainItemsAskForLoginThenPayPasswordThenOpenTheirScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // No user is logged in yet, so the item first sends the user to LoginActivity.
        item(activity, MainActivity.ELC);
        Intent login = next(LoginActivity.class);
        // A RESULT_OK from login resumes the pending item, which opens the query screen with type
        // "1".
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals("1", next(WegQueryTransActivity.class).getStringExtra("type"));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // A relogin-success broadcast reopens the same screen again.
        broadcasts.sendBroadcastSync(new Intent(SendUtil.RELOGIN_SUCCESS_ACTION));
        next(WegQueryTransActivity.class);
        activity.showLoading("...");
        // The dismiss broadcast hides the dialog that showLoading opened.
        broadcasts.sendBroadcastSync(new Intent(SendUtil.DISMISS_DIALOG));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        UserEntity user = new UserEntity();
        user.token = "t";
        app.userEntity = user;
        // With a token but hasPwd false, the item opens the set-pay-password screen instead of the
        // item's own screen.
        item(activity, MainActivity.PHONE);
        next(SettingPayPwdActivity.class);
        user.hasPwd = true;
        item(activity, MainActivity.PHONE);
        next(TelephoneChargeActivity.class);
        item(activity, MainActivity.MONEY);
        next(PayBackActivity.class);
        item(activity, MainActivity.RECODERDING);
        assertEquals("https://service.example/h5/proentrace.html", next(BaseWebActivity.class).getStringExtra("url"));
        // An id that matches no item starts no activity.
        item(activity, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        ReactRootView root = activity.findViewById(R.id.react_view);
        // After destroy, the relogin broadcast starts nothing, and the React instance manager is
        // back at BEFORE_CREATE.
        controller.pause().stop().destroy();
        broadcasts.sendBroadcastSync(new Intent(SendUtil.RELOGIN_SUCCESS_ACTION));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(LifecycleState.BEFORE_CREATE, root.getReactInstanceManager().getLifecycleState());
    }

    @Test
    public void personalInfoRetriesFiveTimesWithOneToastEachResumeAlsoDetached() throws Exception {
        UserEntity user = new UserEntity();
        user.token = "t";
        app.userEntity = user;
        AtomicInteger sent = new AtomicInteger();
        // Counts every request the app's HTTP client sends, including retries.
        TestHttp.addInterceptor(app, chain -> {
            sent.incrementAndGet();
            return chain.proceed(chain.request());
        });
        // With the server stopped, every request fails. Clearing the field keeps tearDown from
        // stopping it twice.
        backend.stop();
        backend = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MyInfoFragment fragment = new MyInfoFragment();
        controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // A single load tries five times and shows one toast.
        Wait.until(() -> sent.get() == 5 && ShadowToast.shownToastCount() == 1);
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());

        // Each resume runs a fresh five-try load, so the count reaches 10 and the toasts reach 2.
        controller.pause().resume();
        Wait.until(() -> sent.get() == 10 && ShadowToast.shownToastCount() == 2);

        CountDownLatch gate = new CountDownLatch(1);
        // This interceptor runs after the counter, so a request is counted and then held at the
        // gate.
        TestHttp.addInterceptor(app, chain -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        });
        controller.pause().resume();
        // The first try of the third round is counted and blocked. The fragment is removed while
        // it is held.
        Wait.until(() -> sent.get() == 11);
        controller.get().getFragmentManager().beginTransaction().remove(fragment).commitNow();
        gate.countDown();
        // After the fragment is detached, the round still makes all five tries, 11 through 15, but
        // shows no third toast.
        Wait.until(() -> sent.get() == 15);
        // The pause gives any extra retry time to show up before the totals are checked.
        Thread.sleep(300);
        Wait.until(() -> true);
        assertEquals(15, sent.get());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
