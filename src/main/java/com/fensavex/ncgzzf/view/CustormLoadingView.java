/*
 * Builds its children in code: a spinner, a message line and a hidden retry button, stacked and
 * centered. showLoading and showRetry choose which of spinner and button is visible and put the
 * matching stored message into the text line. dismiss hides the whole panel. Each setter stores
 * its message and also updates the text at once when its mode is the one showing, so a message can
 * be set before or after the panel appears.
 */
package com.fensavex.ncgzzf.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fensavex.ncgzzf.R;

/**
 * Panel over a screen's content: a spinner with the loading message while data loads, or the
 * failure message with a retry button (id nonetwork_reload) when it did not.
 */
public class CustormLoadingView extends LinearLayout {

    private ProgressBar progressBar;
    private TextView messageText;
    private Button retryButton;
    /**
     * Stored so that switching modes can restore each text. Both are empty until their setter
     * runs.
     */
    private String loadingMessage = "";
    private String retryMessage = "";

    public CustormLoadingView(Context context) {
        super(context);
        init(context);
    }

    public CustormLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // takes the touches so the content below cannot be used meanwhile
        setClickable(true);
        // A background given by XML attributes is kept. Only a view without one gets white.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        progressBar = new ProgressBar(context);
        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        retryButton = new Button(context);
        // The fixed id lets a screen find the button by R.id.nonetwork_reload, as well as through
        // setRetryOnclickListener.
        retryButton.setId(R.id.nonetwork_reload);
        retryButton.setText("重新加载");
        retryButton.setVisibility(GONE);
        addView(progressBar);
        addView(messageText);
        addView(retryButton);
    }

    public void setLoadingMessage(String message) {
        loadingMessage = message;
        // A visible spinner marks loading mode. In retry mode, the new text waits for the next
        // showLoading.
        if (progressBar.getVisibility() == VISIBLE) {
            messageText.setText(message);
        }
    }

    public void setRetryMessage(String message) {
        retryMessage = message;
        if (retryButton.getVisibility() == VISIBLE) {
            messageText.setText(message);
        }
    }

    public void showLoading() {
        progressBar.setVisibility(VISIBLE);
        retryButton.setVisibility(GONE);
        messageText.setText(loadingMessage);
        setVisibility(VISIBLE);
    }

    public void showRetry() {
        progressBar.setVisibility(GONE);
        retryButton.setVisibility(VISIBLE);
        messageText.setText(retryMessage);
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }

    public void setRetryOnclickListener(View.OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }
}
