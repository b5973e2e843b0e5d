/*
 * Web screen that loads the "url" extra in a BaseWebView and bridges page JavaScript to native
 * code through WVJBWebViewClient. Pages call native code through numbered AndroidCallback methods
 * or keyed handler messages. Native code answers by running
 * window.WebViewJavascriptBridge.callback scripts. Pages can register watched URL prefixes that
 * show a message and redirect, and can set how back behaves through the "header" message; each
 * finished page load resets that back behavior. The user's data is passed only when fromOwnHost
 * finds the current page on the starting URL's host.
 */
package com.fensavex.ncgzzf.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garneren.library.core.ActivityRequestAdapter;
import com.garneren.library.utils.NetworkUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fensavex.ncgzzf.BuildConfig;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.mall.HeadSettings;
import com.fensavex.ncgzzf.mall.WVJBWebViewClient;
import com.fensavex.ncgzzf.mall.WatchEntity;
import com.fensavex.ncgzzf.mall.WebSettings;
import com.fensavex.ncgzzf.view.webview.BaseWebView;
import com.fensavex.ncgzzf.view.webview.js.AndroidCallback;
import com.fensavex.ncgzzf.wxapi.WXPayEntryActivity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebActivity extends BaseActivity {

    protected BaseWebView webView;
    private String url;
    private String title;
    /**
     * jumpUrl and finish are set by "header" messages, cleared in onPageFinished, and read by
     * back().
     */
    String jumpUrl;
    boolean finish;
    AlertDialog alertDialog;

    /**
     * Rules added through callback method 2 last for the life of the activity. Each navigation
     * checks them in the set's iteration order.
     */
    Set<WatchEntity> watchEntityList = new HashSet<>();

    @Override
    protected void initView() {
        super.initView();

        setContentView(R.layout.activity_web);

        initToolbar(title, -1,MODE_BACK);

        // Remote debugging of page content is turned on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        webView = (BaseWebView) findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // Pages are always fetched from the network rather than the cache.
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);

        final WVJBWebViewClient client=new WVJBWebViewClient(webView){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                for (final WatchEntity watchEntity : watchEntityList) {
                    // The first rule whose prefix matches cancels the navigation by returning
                    // true.
                    if (url.startsWith(watchEntity.getWatchUrl())) {

                        // A dialog is built only if none is showing, so while one is up, other
                        // matching navigations are dropped silently. It cannot be cancelled; its
                        // button clears the field and loads the rule's return URL.
                        if (BaseWebActivity.this.alertDialog == null) {
                            BaseWebActivity.this.alertDialog = new AlertDialog.Builder(BaseWebActivity.this).setMessage(watchEntity.getMsg()).setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BaseWebActivity.this.alertDialog = null;
                                    BaseWebActivity.this.loadUrl(watchEntity.getReturnUrl());

                                }
                            }).show();
                        }
                        return true;

                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Back settings sent while a page is still loading are wiped here when it
                // finishes.
                BaseWebActivity.this.jumpUrl = "";
                finish = false;
                super.onPageFinished(view, url);
            }
        };

        //注册js回调
        client.setAndroidCallback(new AndroidCallback(){

            @Override
            public void callback(String value, int method) {
                try {
                    // Method numbers choose the action: 0 opens a new web screen, 1 closes this
                    // one, 2 adds a watch rule, 3 starts WeChat Pay, 4 returns the version, and
                    // 100 sends the user.
                    if (method== 0) {
                        //跳转WebActivity
                        JSONObject jb = new JSONObject(value);
                        Intent nextContent = new Intent(webView.getContext(), BaseWebActivity.class);
                        String url = jb.getString("url");
                        // Example: "a.html" becomes "a.html?versionCode=V" and "a.html?x=1"
                        // becomes "a.html?x=1&versionCode=V". The new screen gets an empty title.
                        if (url.indexOf("?") >= 0) {
                            url += "&versionCode=" + MyApplication.VersionCodeName;
                        } else {
                            url += "?versionCode=" + MyApplication.VersionCodeName;
                        }
                        nextContent.putExtra("url", url);
                        nextContent.putExtra("title", "");
                        webView.getContext().startActivity(nextContent);

                    }else if (method == 1) {
                        //关闭当前activity
                        Activity activity = (Activity) webView.getContext();
                        activity.finish();

                    }else if (method ==2 ) {
                        //返回监听示例
                        Gson gson = new Gson();
                        // value must be JSON for a WatchEntity, giving the watched prefix, the
                        // message and the return URL.
                        watchEntityList.add(gson.fromJson(value, WatchEntity.class));

                    }else if (method == 3) {
                        //发起微信支付请求
                        final Intent intent = new Intent(BaseWebActivity.this, WXPayEntryActivity.class);
                        intent.putExtra("body", value);
                        // The payment screen's result is turned into a code 0 or code 1 object and
                        // passed to the page's bridge callback.
                        requestActivityResult(intent, new ActivityRequestAdapter() {
                            @Override
                            public void onResultOk(Intent data) {
                                String result = "{'code':'0','error':''}";
                                client.myInterface.executeJavascript(webView, " window.WebViewJavascriptBridge.callback(" + result + ")");

                            }

                            @Override
                            public void onResultCancel(Intent data) {
                                String result = "{'code':'1','error':'支付失败'}";
                                client.myInterface.executeJavascript(webView, " window.WebViewJavascriptBridge.callback(" + result + ")");

                            }
                        });

                    }else if (method == 4){
                        //获取版本号
                        client.myInterface.executeJavascript(webView, " window.WebViewJavascriptBridge.callback(\"" + MyApplication.VersionCodeName + "\")");

                    }else if (method == 100 && fromOwnHost()) {
                        // The user data goes out only when the current page is on the starting
                        // host.
                        sendUserMsg(client);

                    }

                } catch (JSONException e) {
                    // Only the JSON parsing in method 0 is caught here. Other exceptions propagate
                    // out of the callback.
                    e.printStackTrace();
                }


            }
        });

        //注册webviewHandler回调
        client.setMessageHandler(new  WVJBWebViewClient.WVJBHandler(){

            @Override
            public void request(Object data, WVJBWebViewClient.WVJBResponseCallback callback) {
                try {
                    // A wrong data type, or a value cast below, throws ClassCastException, which
                    // the catch at the end logs.
                    WebSettings webSettings = (WebSettings) data;
                    // The key is lowercased, so matching ignores case.
                    String key = webSettings.getKey().toLowerCase();

                    switch (key) {
                        case "getuser":
                            // The user data is sent by a separate script. The empty reply that
                            // follows is sent whatever the host.
                            if (fromOwnHost()) {
                                sendUserMsg(client);
                            }

                            if (callback != null) {
                                callback.callback("");
                            }
                            break;

                        case "header":
                            // The header message sets the title if its text is non-empty, and the
                            // back behavior through url and finish.
                            HeadSettings headSettings = (HeadSettings) webSettings.getValue();
                            jumpUrl = "";
                            if (!TextUtils.isEmpty(headSettings.getText())) {
                                BaseWebActivity.this.setTitle(headSettings.getText());
                            }
                            if (!TextUtils.isEmpty(headSettings.getUrl())) {
                                jumpUrl = headSettings.getUrl();
                            }
                            finish = headSettings.isFinish();
                            break;
                        case "login"://login
                            Intent intent = new Intent(BaseWebActivity.this, LoginActivity.class);

                            // The callback runs only when login returns OK. A cancelled login gets
                            // no reply.
                            requestActivityResult(intent, new ActivityRequestAdapter() {
                                @Override
                                public void onResultOk(Intent data) {
                                    if (callback != null) {
                                        callback.callback("");
                                    }
                                }
                            });
                            break;

                        case "gettoken"://gettoken
                            // Pages from another host get no reply at all, not even an empty one.
                            if (callback != null && fromOwnHost()) {
                                callback.callback(getUserEntity().userId);
                            }
                            break;
                        case "getversioncode":
                            if (callback != null) {
                                callback.callback(MyApplication.VersionCodeName);
                            }
                            break;

                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        webView.setWebViewClient(client);


        // The reload view hides itself and reloads the current page.
        webView.setReloadOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.hideReload();
                reloadUrl();
            }
        });

    }

    @Override
    public void onBackOnclick() {
        back();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
    }

    /**
     * 加载web url
     */
    @Override
    protected void loadData(){
        loadUrl(url);
    }




    private void loadUrl(String url){
        // When offline the reload view is shown, but the load is still attempted.
        if(!NetworkUtil.isNetworkConnected(this)) {
            webView.showReload();
        }
        webView.loadUrl(url);
    }

    private void reloadUrl(){
        if(!NetworkUtil.isNetworkConnected(this)) {
            webView.showReload();
        }
        webView.reload();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true stops the default back handling, so the back key always goes through
        // back().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The order is: the finish flag, then jumpUrl, then web history, then closing the screen.
     * versionCode is appended to jumpUrl itself, so pressing back twice before the page finishes
     * appends it twice.
     */
    private void back() {
        if (finish) {
            finish();
        } else if (!"".equals(jumpUrl) && jumpUrl != null) {
            if(jumpUrl.indexOf("?") >= 0) {
                jumpUrl += "&versionCode=" + MyApplication.VersionCodeName;
            }else {
                jumpUrl += "?versionCode=" + MyApplication.VersionCodeName;

            }
            loadUrl(jumpUrl);
        } else if(webView.canGoBack()){
            webView.goBack();
        }else {
            finish();
        }
    }
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The handler is created with the activity, so posted work runs on the main thread.
     */
    private Handler mHanlder = new Handler();



    private void executeJavascript(final WVJBWebViewClient client, final String script) {
        // The script is posted to the main thread rather than run on the caller's thread.
        mHanlder.post(new Runnable() {
            @Override
            public void run() {
                client.myInterface.executeJavascript(webView, script);
            }
        });
    }

    /** The user's id, token and profile go only to pages on the host of the page this screen opened. */
    private boolean fromOwnHost() {
        String page = webView.getUrl();
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && page != null && host.equals(Uri.parse(page).getHost());
    }

    private void sendUserMsg(WVJBWebViewClient client) {
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        // The user is turned into a JSON tree so that version and a Type of "3" can be added
        // before it is sent to the page.
        JsonObject jsonObject = parser.parse(gson.toJson(getUserEntity())).getAsJsonObject();
        jsonObject.addProperty("version", MyApplication.VersionCodeName);
        jsonObject.addProperty("Type", "3");
        String script = "window.WebViewJavascriptBridge.callback(" + jsonObject.toString() + ")";
        executeJavascript(client, script);

    }

}
