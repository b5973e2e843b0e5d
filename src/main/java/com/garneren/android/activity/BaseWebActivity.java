/*
 * Shows a web page in a BaseWebView and links it to native screens through a WVJBWebViewClient.
 * initData reads the URL and title from the launching Intent, and loadData then loads that URL.
 * The page calls back in two ways: numeric codes through the AndroidCallback, and keyed messages
 * through the WVJBHandler. The "header" message sets jumpUrl and finish, which back() reads when
 * Back is pressed; onPageFinished clears both on every finished load. URL prefixes collected in
 * watchEntityList are checked on each navigation in shouldOverrideUrlLoading.
 */
package com.garneren.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garneren.android.mall.HeadSettings;
import com.garneren.android.mall.JSMessage;
import com.garneren.android.mall.WVJBWebViewClient;
import com.garneren.android.mall.WatchEntity;
import com.garneren.android.mall.WebSettings;
import com.garneren.android.view.webview.BaseWebView;
import com.garneren.android.view.webview.js.AndroidCallback;
import com.garneren.library.core.ActivityRequestAdapter;
import com.garneren.library.utils.NetworkUtil;
import com.google.gson.Gson;
import com.fensavex.ncgzzf.BuildConfig;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.wxapi.WXPayEntryActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebActivity extends BaseActivity {

    private String title;
    protected BaseWebView webView;

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_web);
        initToolbar(title, -1, 0);
        // Remote inspection of the WebView is turned on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        webView = (BaseWebView) findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages are always fetched from the network rather than the WebView cache.
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        final WVJBWebViewClient client = new WVJBWebViewClient(webView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Set<WatchEntity> watchEntities = watchEntityList;
                Iterator<WatchEntity> iterator = watchEntities.iterator();
                while (iterator.hasNext()) {
                    final WatchEntity watchEntity = iterator.next();
                    if (!url.startsWith(watchEntity.getWatchUrl())) {
                        continue;
                    }
                    // While a dialog is already open, matching navigations are still cancelled,
                    // but no second dialog is stacked.
                    if (alertDialog == null) {
                        alertDialog = new AlertDialog.Builder(BaseWebActivity.this)
                                .setMessage(watchEntity.getMsg())
                                .setCancelable(false)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the reference lets a later match show a new
                                        // dialog before the page loads the entry's return URL.
                                        alertDialog = null;
                                        BaseWebActivity.this.loadUrl(watchEntity.getReturnUrl());
                                    }
                                })
                                .show();
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Header state from the previous page must not outlive it, so each finished load
                // resets it until the page sends "header" again.
                jumpUrl = "";
                finish = false;
                super.onPageFinished(view, url);
            }
        };
        // The code selects the action, and urls carries its payload string, which may be JSON or a
        // raw body.
        client.setAndroidCallback(new AndroidCallback() {
            @Override
            public void callback(String urls, int code) {
                // Only code 0 parses JSON; a malformed payload throws JSONException, which is
                // swallowed, so nothing opens.
                try {
                    if (code == 0) {
                        JSONObject jsonObject = new JSONObject(urls);
                        // Opens a new instance of this activity with an empty title.
                        Intent intent = new Intent(webView.getContext(), BaseWebActivity.class);
                        String url = jsonObject.getString("url");
                        // The version is appended with "&" when a query string exists, otherwise
                        // with "?". For example, "a.html" becomes "a.html?versionCode=" plus
                        // curVerName.
                        if (url.indexOf("?") >= 0) {
                            url = url + "&versionCode=" + MyApplication.curVerName;
                        } else {
                            url = url + "?versionCode=" + MyApplication.curVerName;
                        }
                        intent.putExtra("url", url);
                        intent.putExtra("title", "");
                        webView.getContext().startActivity(intent);
                    } else if (code == 1) {
                        ((Activity) webView.getContext()).finish();
                    } else if (code == 2) {
                        // The entry is parsed from JSON and later consulted by
                        // shouldOverrideUrlLoading.
                        watchEntityList.add(new Gson().fromJson(urls, WatchEntity.class));
                    } else if (code == 3) {
                        // Code 3 passes the raw payload to WXPayEntryActivity. An OK result
                        // reports code '0' to the page, and a cancel reports code '1' with an
                        // error text.
                        Intent intent = new Intent(BaseWebActivity.this, WXPayEntryActivity.class);
                        intent.putExtra("body", urls);
                        requestActivityResult(intent, new ActivityRequestAdapter() {
                            @Override
                            public void onResultOk(Intent data) {
                                // This is a JavaScript object literal inserted directly into the
                                // script, so the single quotes are valid there.
                                String result = "{'code':'0','error':''}";
                                client.myInterface.executeJavascript(webView, " window.WebViewJavascriptBridge.callback(" + result + ")");
                            }

                            @Override
                            public void onResultCancel(Intent data) {
                                String result = "{'code':'1','error':'支付失败'}";
                                client.myInterface.executeJavascript(webView, " window.WebViewJavascriptBridge.callback(" + result + ")");
                            }
                        });
                    } else if (code == 4) {
                        // The version is wrapped in double quotes so the page receives a string
                        // literal.
                        client.myInterface.executeJavascript(webView, " window.WebViewJavascriptBridge.callback(\"" + MyApplication.curVerName + "\")");
                    } else if (code == 100) {
                        Gson gson = new Gson();
                        // The user entity is serialized by Gson and passed through
                        // JSMessage.stringToJsCallbackString before being embedded in the loadUser
                        // call.
                        String userjson = JSMessage.stringToJsCallbackString(gson.toJson(getUserEntity()));
                        client.myInterface.executeJavascript(webView, "window.WebViewJavascriptBridge.loadUser(" + userjson + ")");
                    }

                } catch (JSONException e) {
                }
            }
        });
        client.setMessageHandler(new WVJBWebViewClient.WVJBHandler() {
            @Override
            public void request(Object data, final WVJBWebViewClient.WVJBResponseCallback callback) {
                try {
                    // This cast is unchecked. A wrong type or a null key throws, and the catch
                    // below absorbs it.
                    WebSettings<HeadSettings> webSettings = (WebSettings<HeadSettings>) data;
                    String key = webSettings.getKey().toLowerCase();//避免传入大写 小写问题
                    switch (key) {
                        case "login"://登录
                            Intent intent = new Intent(BaseWebActivity.this, LoginActivity.class);
                            // The page's callback fires with an empty string only when login
                            // returns OK.
                            requestActivityResult(intent, new ActivityRequestAdapter() {
                                @Override
                                public void onResultOk(Intent data) {
                                    if (callback != null) {
                                        callback.callback("");
                                    }
                                }
                            });
                            break;
                        case "header"://设置回退按钮
                            HeadSettings headSettings = webSettings.getValue();
                            // jumpUrl is cleared first, so a header without a URL removes an
                            // earlier back target. Empty text leaves the current title unchanged.
                            jumpUrl = "";
                            if (!TextUtils.isEmpty(headSettings.getText())) {
                                BaseWebActivity.this.setTitle(headSettings.getText());
                            }
                            if (!TextUtils.isEmpty(headSettings.getUrl())) {
                                jumpUrl = headSettings.getUrl();
                            }
                            // When true, Back closes the screen before jumpUrl or history are
                            // considered.
                            finish = headSettings.isFinish();
                            break;
                        case "getversioncode":
                            if (callback != null) {
                                callback.callback(MyApplication.curVerName);
                            }
                            break;
                        case "gettoken":
                            if (callback != null) {
                                // The token handed to the page is the user's userId.
                                callback.callback(getUserEntity().userId);
                            }


                    }
                } catch (Exception e) {
                    // On any failure the message is dropped and the callback is never invoked.
                    e.printStackTrace();
                }
            }
        });
        webView.setWebViewClient(client);
        webView.setReloadOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is hidden before reloading; reloadUrl shows it again if the device
                // is still offline.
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
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        Intent intent = getIntent();
        // Either extra may be null when the launching Intent omits it.
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
    }

    @Override
    protected void loadData() {
        loadUrl(url);
    }

    private void loadUrl(String url) {
        // The reload overlay is shown when offline, but the URL is still handed to the WebView.
        if (!NetworkUtil.isNetworkConnected(this)) {
            webView.showReload();
        }
        webView.loadUrl(url);

    }

    private void reloadUrl() {
        if (!NetworkUtil.isNetworkConnected(this)) {
            webView.showReload();
        }
        webView.reload();
    }

    private String url;
    /**
     * This is the back target set by the "header" message, read by back() and reset on page
     * finish.
     */
    String jumpUrl;
    /**
     * When true, Back closes the activity.
     */
    boolean finish;
    /**
     * These URL prefixes are registered by page code 2. Each one blocks navigation and shows its
     * message.
     */
    Set<WatchEntity> watchEntityList = new HashSet<>();
    /**
     * This is the currently shown watch dialog, or null when none is open.
     */
    AlertDialog alertDialog;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the default activity finish never runs directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The order is: the finish flag, then a page-set jumpUrl, then WebView history, and finally
     * closing the screen.
     */
    private void back() {
        if (finish) {
            finish();
            return;
        }
        // The literal-first equals tolerates null; the null check then rejects it.
        if (!"".equals(jumpUrl) && jumpUrl != null) {
            if (jumpUrl.indexOf("?") >= 0) {
                jumpUrl = jumpUrl + "&versionCode=" + MyApplication.curVerName;
            } else {
                jumpUrl = jumpUrl + "?versionCode=" + MyApplication.curVerName;
            }
            loadUrl(jumpUrl);
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

}
