package com.fensavex.ncgzzf.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.activity.BaseWebActivity;
import com.fensavex.ncgzzf.activity.LoginActivity;
import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.view.webview.BaseWebView;
import com.fensavex.ncgzzf.view.webview.BaseWebViewClient;
import com.fensavex.ncgzzf.view.webview.protocol.Protocol;
import com.fensavex.ncgzzf.wxapi.WXPayEntryActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.net.ProtocolException;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * Pages on this host get answers from the bridge; a page on another host gets empty callbacks,
     * as the client test shows.
     */
    private static final String PAGE = "https://h5.example/mall/index.html";
    private BaseWebActivity screen;
    private BaseWebView web;

    @Before
    public void setUp() {
        // The bridge's user and token answers are built from these fields.
        UserEntity user = new UserEntity();
        user.userId = "10001";
        user.token = "t1";
        user.phone = "13800138000";
        MyApplication.getInstance().userEntity = user;
    }

    private void open(String url) {
        // The title extra fills the toolbar and the url extra is the page loaded on create.
        Intent intent = new Intent(MyApplication.getInstance(), BaseWebActivity.class)
                .putExtra("title", "商城").putExtra("url", url);
        screen = Robolectric.buildActivity(BaseWebActivity.class, intent).setup().get();
        web = (BaseWebView) screen.findViewById(R.id.webview);
    }

    private ShadowWebView shadow() {
        return shadowOf(web);
    }

    /** The page navigates to url; true when the app takes it over. */
    private boolean page(String url) {
        // Calls the client the way WebView does on a navigation; true means the app handled the
        // URL and the web view does not load it.
        return shadow().getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private boolean send(String scheme, String key, String data) throws Exception {
        // The JSON is URL-encoded as UTF-8 so braces, quotes and Chinese text pass through the
        // query; null data sends the key with no query at all.
        return page(scheme + "://" + key + (data == null ? "" : "?data=" + URLEncoder.encode(data, "UTF-8")));
    }

    /** The last script the app ran in the page. */
    private String js() {
        // Scripts may be posted to the main looper, so it is idled before the last one is read;
        // the result is null if no script has run.
        shadowOf(Looper.getMainLooper()).idle();
        return shadow().getLastEvaluatedJavascript();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void pageSessionThroughTheBridge() throws Exception {
        open(PAGE);
        assertEquals("商城", title());
        assertEquals(PAGE, shadow().getLastLoadedUrl());
        // A link on the same site returns false, so the web view loads it itself.
        assertFalse(page("https://h5.example/mall/goods.html"));

        assertTrue(send("wvjbscheme", "getuser", null));
        String js = js();
        assertTrue(js, js.startsWith("window.WebViewJavascriptBridge.callback({"));
        // The object literal is cut out between the first '{' and the last ')' of the callback
        // call and parsed as JSON.
        JsonObject user = JsonParser.parseString(js.substring(js.indexOf('{'), js.lastIndexOf(')'))).getAsJsonObject();
        assertEquals("10001", user.get("userId").getAsString());
        assertEquals("t1", user.get("token").getAsString());
        // Version and Type come from the app, not from the user set in setUp.
        assertEquals("1.0", user.get("version").getAsString());
        assertEquals("3", user.get("Type").getAsString());

        // The header message sets the toolbar title and a back URL; finish false makes back load
        // that URL instead of closing the screen.
        send("wvjbscheme", "header", "{\"text\":\"订单\",\"url\":\"https://h5.example/mall/list.html\",\"finish\":false}");
        assertEquals("订单", title());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back URL has no query, so versionCode is appended with '?'.
        assertEquals("https://h5.example/mall/list.html?versionCode=1.0", shadow().getLastLoadedUrl());
        assertFalse(screen.isFinishing());
    }

    private void back() {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void protocolParsesSchemesAuthorityAndParameters() throws Exception {
        // Trace: data decodes to {"text":"a b"}, the repeated x keeps its last value "2", and a
        // bare flag maps to an empty string.
        Protocol p = Protocol.getInstance("wvjbscheme://header?data=%7B%22text%22%3A%22a%20b%22%7D&x=1&x=2&flag");
        assertEquals(Protocol.MALL_JB, p.getScheme());
        assertEquals("header", p.getAuthority());
        assertEquals("{\"text\":\"a b\"}", p.getParams().get("data"));
        assertEquals("2", p.getParams().get("x"));
        assertEquals("", p.getParams().get("flag"));
        p = Protocol.getInstance("https://h5.example/mall/a.html");
        assertEquals(Protocol.HTTPS, p.getScheme());
        assertEquals("/mall/a.html", p.getPath());
        assertTrue(p.getParams().isEmpty());
        assertEquals(Protocol.HTTP, Protocol.getInstance("http://h5.example").getScheme());
        assertEquals(Protocol.JS_CALL, Protocol.getInstance("js-call://3").getScheme());
        assertEquals(Protocol.SCRIPT, Protocol.getInstance("script://run").getScheme());
        // The tel scheme gives the number as authority both with and without "//".
        assertEquals("10086", Protocol.getInstance("tel:10086").getAuthority());
        assertEquals("10086", Protocol.getInstance("tel://10086").getAuthority());
        // An unknown scheme still parses, but with a null scheme.
        assertNull(Protocol.getInstance("ftp://h5.example/f").getScheme());
        // Null, empty, scheme-less and badly percent-encoded input must throw ProtocolException;
        // if none is thrown, the AssertionError is not caught here and fails the test.
        for (String bad : new String[]{null, "", "not a url", "wvjbscheme://x?data=%zz"}) {
            try {
                Protocol.getInstance(bad);
                throw new AssertionError(bad);
            } catch (ProtocolException expected) {
            }
        }
    }

    @Test
    public void clientLoadsWebLinksDialsTelAndKeepsTheRest() throws Exception {
        open(PAGE);
        assertFalse(page("http://h5.example/a.html"));
        // A tel link starts ACTION_DIAL with the same URI and is kept from the web view.
        assertTrue(page("tel:10086"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // Unknown schemes, unparsable URLs, script URLs and unknown js-call or bridge keys all
        // return true, and the checks below show they start nothing and run no script.
        assertTrue(page("ftp://h5.example/f"));
        assertTrue(page("not a url"));
        assertTrue(page("script://run"));
        assertTrue(send("js-call", "abc", "x"));
        assertTrue(send("wvjbscheme", "unknown", "x"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(js());
        // The base client alone also keeps the ftp URL from the web view.
        assertTrue(new BaseWebViewClient() {}.shouldOverrideUrlLoading(web, "ftp://h5.example/f"));

        // a page of another host gets neither the token nor the user
        web.loadUrl("https://other.example/x.html");
        // loadUrl switches the current page to the other host before these messages; only the last
        // script is read, so the check covers the js-call 100 answer.
        send("wvjbscheme", "gettoken", null);
        send("wvjbscheme", "getuser", null);
        send("js-call", "100", null);
        assertEquals("window.WebViewJavascriptBridge.callback(\"\")", js());
    }

    @Test
    public void handlerKeysAnswerThePage() throws Exception {
        open(PAGE);
        send("wvjbscheme", "gettoken", null);
        // gettoken answers with "10001", the user id set in setUp, not the token field "t1".
        assertEquals("window.WebViewJavascriptBridge.callback(\"10001\")", js());
        send("wvjbscheme", "getVersionCode", null);
        assertEquals("window.WebViewJavascriptBridge.callback(\"1.0\")", js());

        send("wvjbscheme", "login", null);
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(screen).callOnActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
        // The script is still the version answer from before, so a canceled login sends nothing to
        // the page.
        assertEquals("window.WebViewJavascriptBridge.callback(\"1.0\")", js());
        send("wvjbscheme", "login", null);
        login = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).callOnActivityResult(login.requestCode, Activity.RESULT_OK, null);
        // After a successful login the page is answered with an empty string.
        assertEquals("window.WebViewJavascriptBridge.callback(\"\")", js());

        // An empty text leaves the title unchanged, and finish true makes back close the screen
        // without loading the URL.
        send("wvjbscheme", "header", "{\"text\":\"\",\"url\":\"https://h5.example/home.html\",\"finish\":true}");
        assertEquals("商城", title());
        back();
        assertTrue(screen.isFinishing());
        assertEquals(PAGE, shadow().getLastLoadedUrl());
    }

    @Test
    public void androidCallbacksOpenCloseVersionUserAndPay() throws Exception {
        open(PAGE);
        // js-call 0 opens another web screen; versionCode is appended with '&' when the URL
        // already has a query and with '?' otherwise, and the path's case is kept.
        send("js-call", "0", "{\"url\":\"https://h5.example/P.html?id=A7\"}");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BaseWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://h5.example/P.html?id=A7&versionCode=1.0", next.getStringExtra("url"));
        send("js-call", "0", "{\"url\":\"https://h5.example/p.html\"}");
        assertEquals("https://h5.example/p.html?versionCode=1.0", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));

        send("js-call", "4", null);
        // The answer to key 4 begins with a space, and the expected string must match it exactly.
        assertEquals(" window.WebViewJavascriptBridge.callback(\"1.0\")", js());
        send("js-call", "100", null);
        assertTrue(js().contains("\"Type\":\"3\""));

        String order = "{\"appId\":\"wx1\",\"prepayId\":\"p1\"}";
        // js-call 3 starts the pay activity for a result, with the order JSON passed unchanged as
        // the body extra; the result code decides the code 1 or code 0 answer checked below.
        send("js-call", "3", order);
        ShadowActivity.IntentForResult pay = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(WXPayEntryActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals(order, pay.intent.getStringExtra("body"));
        shadowOf(screen).callOnActivityResult(pay.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(" window.WebViewJavascriptBridge.callback({'code':'1','error':'支付失败'})", js());
        send("js-call", "3", order);
        pay = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).callOnActivityResult(pay.requestCode, Activity.RESULT_OK, null);
        assertEquals(" window.WebViewJavascriptBridge.callback({'code':'0','error':''})", js());

        // js-call 1 closes the screen.
        send("js-call", "1", null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void watchedUrlShowsItsMessageEachTimeAndLoadsTheReturnUrl() throws Exception {
        open(PAGE);
        // js-call 2 registers a watched URL, a return URL and a message for the dialog.
        send("js-call", "2", "{\"watchUrl\":\"https://h5.example/pay/done\",\"returnUrl\":\"https://h5.example/orders.html\",\"msg\":\"支付完成\"}");
        assertFalse(page("https://h5.example/pay/other"));
        // The watched URL still matches with a query added, while another path under /pay/ loads
        // normally.
        assertTrue(page("https://h5.example/pay/done?id=1"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("支付完成", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button loads the return URL; the looper is idled so the load has run before
        // it is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://h5.example/orders.html", shadow().getLastLoadedUrl());
        // The watch stays registered after its first match, so a second visit shows the dialog
        // again.
        assertTrue(page("https://h5.example/pay/done"));
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void backTakesTheBackUrlBeforeHistoryThenCloses() throws Exception {
        open(PAGE);
        // Runs the page-start and page-finish callbacks for the current page, and setCanGoBack
        // gives the web view history.
        shadow().performSuccessfulPageLoadClientCallbacks();
        shadow().setCanGoBack(true);
        // A header with only a url: back loads it (with '&versionCode' because it already has a
        // query) instead of going back in history, so goBack is not called.
        send("wvjbscheme", "header", "{\"url\":\"https://h5.example/home.html?tab=1\"}");
        back();
        assertEquals("https://h5.example/home.html?tab=1&versionCode=1.0", shadow().getLastLoadedUrl());
        assertEquals(0, shadow().getGoBackInvocations());
        // the new page has loaded: its back URL is gone, the toolbar's back goes through history
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbar's navigation button is its ImageButton child; clicking it goes back once
        // through history and leaves the screen open.
        ViewGroup bar = (ViewGroup) screen.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertEquals(1, shadow().getGoBackInvocations());
        assertFalse(screen.isFinishing());
        // With no history left, back closes the screen.
        shadow().setCanGoBack(false);
        back();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void offlinePageOffersReload() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network before the screen opens, so it starts offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(PAGE);
        // The reload view is the web view's first child; offline it is shown, and the page URL was
        // still loaded.
        View reload = web.getChildAt(0);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(PAGE, shadow().getLastLoadedUrl());
        // A click while still offline reloads but leaves the reload view showing.
        reload.performClick();
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(1, shadow().getReloadInvocations());
        // Once a connected Wi-Fi network is present, a click hides the reload view and reloads
        // again, two reloads in all.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        reload.performClick();
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(2, shadow().getReloadInvocations());
    }
}
