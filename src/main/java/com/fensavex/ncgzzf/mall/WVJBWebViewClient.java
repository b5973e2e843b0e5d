package com.fensavex.ncgzzf.mall;

import android.os.Build;
import android.webkit.WebView;

import com.fensavex.ncgzzf.view.webview.BaseWebViewClient;
import com.fensavex.ncgzzf.view.webview.js.AndroidCallback;
import com.fensavex.ncgzzf.view.webview.protocol.Protocol;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.net.ProtocolException;

/**
 * Bridge between the page and the app. The page sends its messages as URLs:
 * wvjbscheme://KEY?data=JSON goes to the WVJBHandler as a WebSettings (KEY, value; the "header" value
 * is a HeadSettings), and its answer returns through window.WebViewJavascriptBridge.callback(..);
 * js-call://N?data=VALUE goes to the AndroidCallback as (VALUE, N). The data parameter is URL-encoded
 * and may be left out.
 */
public class WVJBWebViewClient extends BaseWebViewClient {

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    /**
     * Runs a script in the page.
     */
    public static class MyInterface {
        public void executeJavascript(WebView webView, String script) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(script, null);
            } else {
                webView.loadUrl("javascript:" + script);
            }
        }
    }

    public final MyInterface myInterface = new MyInterface();

    private final WebView webView;

    private final Gson gson = new Gson();

    private WVJBHandler messageHandler;

    private AndroidCallback androidCallback;

    public WVJBWebViewClient(WebView webView) {
        super();
        this.webView = webView;
    }

    public void setMessageHandler(WVJBHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void setAndroidCallback(AndroidCallback androidCallback) {
        this.androidCallback = androidCallback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Protocol protocol;
        try {
            protocol = Protocol.getInstance(url);
        } catch (ProtocolException e) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        if (protocol.getScheme() == null) {
            // a scheme Protocol does not name is not loaded
            return true;
        }
        String data = protocol.getParams().get("data");
        if (Protocol.MALL_JB.equals(protocol.getScheme())) {
            if (messageHandler != null) {
                sendToHandler(protocol.getAuthority(), data);
            }
            return true;
        }
        if (Protocol.JS_CALL.equals(protocol.getScheme())) {
            if (androidCallback != null) {
                try {
                    int method = Integer.parseInt(protocol.getAuthority());
                    androidCallback.callback(data == null ? "" : data, method);
                } catch (NumberFormatException e) {
                    // not a method number: the call is dropped
                }
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    private void sendToHandler(String key, String data) {
        Object value = data;
        if ("header".equalsIgnoreCase(key) && data != null) {
            try {
                value = gson.fromJson(data, HeadSettings.class);
            } catch (JsonParseException e) {
                return;
            }
        }
        messageHandler.request(new WebSettings<>(key, value), new WVJBResponseCallback() {
            @Override
            public void callback(Object result) {
                myInterface.executeJavascript(webView,
                        "window.WebViewJavascriptBridge.callback(" + gson.toJson(result) + ")");
            }
        });
    }
}
