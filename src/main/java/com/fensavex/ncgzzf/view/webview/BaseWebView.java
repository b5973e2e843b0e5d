/*
 * Adds a hidden TextView child over the page content, sized to the whole view. Screens call
 * showReload and hideReload to toggle it and give it a tap handler.
 */
package com.fensavex.ncgzzf.view.webview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

/**
 * WebView with a "重新加载" panel laid over the page, shown while the page cannot load (offline).
 */
public class BaseWebView extends WebView {

    private TextView reloadView;

    public BaseWebView(Context context) {
        super(context);
        initReload(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initReload(context);
    }

    private void initReload(Context context) {
        reloadView = new TextView(context);
        reloadView.setText("网络不可用，点击重新加载");
        reloadView.setGravity(Gravity.CENTER);
        reloadView.setBackgroundColor(Color.WHITE);
        reloadView.setVisibility(View.GONE);
        // WebView lays out its children with AbsoluteLayout params. At position 0,0 with
        // MATCH_PARENT, the panel fills the view's area from its top-left corner.
        addView(reloadView, new AbsoluteLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
    }

    public void showReload() {
        reloadView.setVisibility(View.VISIBLE);
    }

    public void hideReload() {
        reloadView.setVisibility(View.GONE);
    }

    /**
     * The whole panel is the tap target, so any tap on it runs listener.
     */
    public void setReloadOnclickListener(View.OnClickListener listener) {
        reloadView.setOnClickListener(listener);
    }
}
