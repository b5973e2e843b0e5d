/*
 * Drives the phone top-up screen under Robolectric against a fresh in-memory backend started for
 * each test, with an agent logged in through TestBackend before the screen is created. Helpers
 * read the amount grid's buttons, click one by its label, run the keypad activity that the click
 * starts, and hand the keypad's result back to the screen with receiveResult, so the whole payment
 * path runs in-process. Replies to the app's HTTP calls arrive on other threads, so every check
 * that follows a request goes through Wait.until, which idles the main looper until the toast,
 * dialog or carrier text appears. The nested Contacts provider answers the screen's contact
 * lookups after the picker returns.
 */
package com.fensavex.ncgzzf.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.TestHttp;
import com.fensavex.ncgzzf.activity.NBCardPayActivity;
import com.fensavex.ncgzzf.activity.TelephoneChargeActivity;
import com.fensavex.ncgzzf.testing.TestBackend;
import com.fensavex.ncgzzf.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
    /**
     * Created in setUp and stopped in tearDown, so each test starts from the seeded accounts with
     * no sessions or dues left by an earlier test.
     */
    private Backend backend;
    private TelephoneChargeActivity screen;
    private TextView phone, carrier;

    @Before
    public void setUp() throws IOException {
        // start also adds an interceptor to the application's OkHttp client that redirects every
        // app request to this backend's port.
        backend = TestBackend.start();
    }

    @After
    public void tearDown() {
        // Stops the HTTP server so its port is released before the next test starts its own
        // backend.
        backend.stop();
    }

    /** Logs user in and opens the screen; with a number, types it and waits for its carrier. */
    private void open(String user, String number, String carrierText) throws Exception {
        // Sends the code and login requests straight to the backend and stores the returned user
        // on MyApplication, so the screen finds a logged-in agent when it is created.
        TestBackend.logIn(backend, user);
        // setup() runs create, start and resume, so any request the screen fires on opening is
        // already under way when this returns.
        screen = Robolectric.buildActivity(TelephoneChargeActivity.class).setup().get();
        phone = screen.findViewById(R.id.telephonecharge_phone);
        carrier = screen.findViewById(R.id.telephonecharge_gsd);
        // A null number only opens the screen; carrierText must then also be given, or the lambda
        // throws a NullPointerException that Wait.until passes on.
        if (number != null) {
            phone.setText(number);
            Wait.until(() -> carrierText.equals(carrier.getText().toString()));
        }
    }

    private List<Button> amounts() {
        // Runs pending main-looper work, so the latest amount list has been bound and laid out
        // before the grid's children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = screen.findViewById(R.id.telcharge_rv);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each child of the grid is one item view, and its charge_button carries the amount
            // label such as "50元".
            buttons.add(grid.getChildAt(i).findViewById(R.id.charge_button));
        }
        return buttons;
    }

    private List<String> amountTexts() {
        List<String> texts = new ArrayList<>();
        for (Button b : amounts()) {
            texts.add(b.getText().toString());
        }
        return texts;
    }

    private void pick(String amount) {
        // Both lists come from the same children in the same order, so the label's index selects
        // its button; a label that is not shown gives index -1 and get throws, failing the test.
        amounts().get(amountTexts().indexOf(amount)).performClick();
    }

    private static NBCardPayActivity keypad(Intent intent, String keys) {
        // The keypad is built from the intent the screen started, so it reads the amount and limit
        // extras the screen put there.
        NBCardPayActivity k = Robolectric.buildActivity(NBCardPayActivity.class, intent).setup().get();
        press(k, keys);
        return k;
    }

    private static void press(NBCardPayActivity k, String keys) {
        for (char c : keys.toCharArray()) {
            // Keys are found by view tag, one character each; "-" is the delete key, as the keypad
            // test shows.
            k.findViewById(R.id.nbkcardpay_container).findViewWithTag(String.valueOf(c)).performClick();
        }
    }

    /** Picks an amount, enters pwd on the keypad it opens and hands the keypad's result back. */
    private void pay(String amount, String pwd) {
        pick(amount);
        // Takes the intent queued by the click; it is null when the screen refused the pick and
        // opened no keypad.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        NBCardPayActivity k = keypad(intent, pwd);
        // Delivers the keypad's result code and intent to the screen as if the keypad had
        // finished, which is what sends the payment request.
        shadowOf(screen).receiveResult(intent, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
    }

    private static String message(Dialog d) {
        // A missing dialog or a dialog without a message view gives null, so Wait.until can poll
        // this before any dialog has been shown.
        TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void topUpChargesThePickedAmountAndRemembersTheNumber() throws Exception {
        open("13800138000", null, null);
        // With no number entered the grid shows these six default amounts; after the carrier query
        // the list is replaced by the one the backend returns for the number, eight amounts here.
        assertEquals(Arrays.asList("10元", "20元", "50元", "100元", "200元", "500元"), amountTexts());
        phone.setText("13800138000");
        Wait.until(() -> "北京移动".equals(carrier.getText().toString()));
        assertEquals(Arrays.asList("10元", "20元", "30元", "50元", "100元", "200元", "300元", "500元"), amountTexts());

        pick("50元");
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(NBCardPayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("13800138000", intent.getStringExtra("number"));
        // The limit extra is the agent's remaining limit from the carrier query, as a two-decimal
        // string.
        assertEquals("5000.00", intent.getStringExtra("limit"));
        NBCardPayActivity k = keypad(intent, "123456");
        shadowOf(screen).receiveResult(intent, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
        Wait.until(() -> "充值成功！".equals(ShadowToast.getTextOfLatestToast()));
        // A successful charge clears the number field.
        assertEquals("", phone.getText().toString());
        // compareTo is used because BigDecimal.equals also compares scale, so 50 and 50.00 would
        // not be equal.
        assertEquals(0, backend.agent("13800138000").phoneFeeDue.compareTo(new BigDecimal(50)));

        // the next visit starts with the charged number and queries it at once
        open("13800138000", null, null);
        assertEquals("13800138000", phone.getText().toString());
        Wait.until(() -> "北京移动".equals(carrier.getText().toString()));
    }

    @Test
    public void numberIsCheckedBeforeQueryingAndBeforePicking() throws Exception {
        open("13800138000", null, null);
        pick("10元");
        // With an empty field the pick shows only this toast and opens no keypad.
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        phone.setText("1380013800");
        pick("10元");
        // Ten digits are one short of a mobile number, so the pick is refused with the format
        // toast.
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // Clears the recorded toasts, so the next check proves that typing alone showed a new
        // toast.
        ShadowToast.reset();
        // Eleven digits, but a second digit of 2 fails the mobile format; the toast is checked
        // right after setText with no wait, so this check needs no request.
        phone.setText("12345678901");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // No dialog and no started activity: the malformed number neither opened the limit dialog
        // nor the keypad.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // a number the server cannot charge shows its message and no carrier
        phone.setText("17012345678");
        // A well-formed number that the backend refuses: its failure message arrives as a toast
        // once the reply comes in.
        Wait.until(() -> "暂不支持该号段充值".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", carrier.getText().toString());
        // with no limit from the server no amount can be paid
        pick("10元");
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void amountAboveTheLimitShowsTheLimitDialogInsteadOfTheKeypad() throws Exception {
        open("18612345678", "18612345678", "广东深圳联通");
        // For this agent the limit is 150.00 (see the check below): 200 is above it and brings up
        // the dialog, while 100 is not and opens the keypad.
        pick("200元");
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(limit.isShowing());
        // The dialog shows the app's own above_limition_pay string, not a server message.
        assertEquals(screen.getString(R.string.above_limition_pay), message(limit));
        assertNull(shadowOf(screen).getNextStartedActivity());
        pick("100元");
        assertEquals("150.00", shadowOf(screen).getNextStartedActivity().getStringExtra("limit"));
    }

    @Test
    public void keypadDeletesReturnsTheSixthDigitOrCancelsOnClose() {
        // Runs the keypad alone with a hand-built intent carrying only the amount and limit
        // extras.
        Intent intent = new Intent(MyApplication.getInstance(), NBCardPayActivity.class)
                .putExtra("amount", "50").putExtra("limit", "150.00");
        NBCardPayActivity k = keypad(intent, "-12-3456");
        assertEquals("50元", ((TextView) k.findViewById(R.id.pay_amount)).getText().toString());
        // Trace of "-12-3456": delete on an empty entry does nothing, 1 and 2 give "12", delete
        // leaves "1", then 3456 gives "13456", five digits, so the keypad stays open.
        assertEquals("13456", ((TextView) k.findViewById(R.id.nbkcardpay_cardpwd)).getText().toString());
        assertFalse(k.isFinishing());
        press(k, "7");
        // The sixth digit finishes the keypad at once with RESULT_OK and the full password in the
        // pwd extra.
        assertTrue(k.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(k).getResultCode());
        assertEquals("134567", shadowOf(k).getResultIntent().getStringExtra("pwd"));

        // The same intent is reused for a second keypad instance.
        NBCardPayActivity closed = keypad(intent, "12");
        // Closing the keypad gives RESULT_CANCELED with no result intent.
        closed.findViewById(R.id.nbkcardpay_close).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
        assertNull(shadowOf(closed).getResultIntent());
    }

    @Test
    public void refusedPaymentShowsTheServersMessageAndAFailedOneToasts() throws Exception {
        open("13800138000", "13800138000", "北京移动");
        // With the wrong password the server's refusal appears in a dialog, the number stays in
        // the field and the agent's due stays at zero.
        pay("50元", "000000");
        Wait.until(() -> "支付密码错误".equals(message(ShadowDialog.getLatestDialog())));
        assertEquals("13800138000", phone.getText().toString());
        assertEquals(0, backend.agent("13800138000").phoneFeeDue.signum());

        // This interceptor runs in the client's chain after the redirect one and throws on every
        // later request, so the next payment fails before reaching the backend and the app shows
        // its network-error toast.
        TestHttp.addInterceptor(MyApplication.getInstance(), chain -> {
            throw new IOException("offline");
        });
        pay("50元", "123456");
        Wait.until(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Contacts as the picker's result refers to them: contact 7 has the number "139 1234-5678". */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The phone-number query gets a NUMBER column, with one row only for contact 7; any
            // other contact gets an empty cursor.
            if (uri.equals(Phone.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER});
                // The selection must be exactly "contact_id = ?" as built from Phone.CONTACT_ID;
                // any other wording gives an empty cursor and no number.
                if ((Phone.CONTACT_ID + " = ?").equals(selection) && "7".equals(args[0])) {
                    c.addRow(new Object[]{"139 1234-5678"});
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER, Phone._ID});
            // Any other URI is taken as the picked contact: one row with a display name, the
            // has-number flag set to 1 and an _ID taken from the URI's last segment, so picking
            // .../contacts/7 leads the screen on to contact 7's numbers.
            c.addRow(new Object[]{"李娜", 1, uri.getLastPathSegment()});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Only query and onCreate do anything here; the type, insert, delete and update methods
         * return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Taps the contacts icon and answers the system's permission prompt with grant. */
    private void answerContacts(int grant) {
        // The click makes the screen request a permission; Robolectric records the prompt both as
        // a started activity and as the last requested permission.
        screen.findViewById(R.id.telephonecharge_contacts).performClick();
        Intent prompt = shadowOf(screen).getNextStartedActivity();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(asked));
        // These are the platform's extra keys for permission results, so the activity dispatches
        // onRequestPermissionsResult with grant as the result for READ_CONTACTS.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
    }

    @Test
    public void contactsIconNeedsThePermissionThenFillsThePickedNumberCleaned() throws Exception {
        // Registers Contacts under the contacts authority before the screen opens, so the screen's
        // resolver queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        open("13912345678", null, null);
        answerContacts(PackageManager.PERMISSION_DENIED);
        assertEquals("读取通讯录权限获取失败", ShadowToast.getTextOfLatestToast());
        // A denied permission shows a toast and never opens the contact picker.
        assertNull(shadowOf(screen).getNextStartedActivity());

        answerContacts(PackageManager.PERMISSION_GRANTED);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        // The picker returns contact 7; the screen reads that contact, then its numbers, and "139
        // 1234-5678" loses its space and hyphen to become "13912345678".
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("13912345678", phone.getText().toString());
        Wait.until(() -> "江苏南京移动".equals(carrier.getText().toString()));
    }
}
