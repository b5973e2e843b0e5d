/*
 * A dialog with a transparent window, an optional title and message, and up to three buttons,
 * built from the view_custom_dialog layout. Every constructor calls init, which sets up the
 * window, inflates the layout and keeps the views, so the setters can be used right after
 * construction. Each setter shows its view with the given text, or hides the view when the text is
 * null or empty. A tap on a button dismisses the dialog and then passes the standard
 * DialogInterface button constant to that button's listener.
 */
package com.fensavex.ncgzzf.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fensavex.ncgzzf.R;

/**
 * 通用对话框
 * 样式
 */
public class CustomDialog extends AppCompatDialog implements View.OnClickListener {

    private CharSequence msg;

    private CharSequence negativeText;

    private CharSequence neutralText;

    private CharSequence postiText;

    private CharSequence title;

    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnClickListener mNeutralListener;
    private DialogInterface.OnClickListener mPositiveListener;

    private Button mPositiveBtn;
    private Button mNegativeBtn;
    private Button mNeutralBtn;

    private TextView mTitleText;
    private TextView mMsgText;


    public CustomDialog(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CustomDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        init(context);
    }

    /**
     * Protected, so only subclasses and classes in this package can build a dialog with a cancel
     * listener.
     */
    protected CustomDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        // requestWindowFeature has to come before setContentView, because the framework throws if
        // a feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // A transparent window background leaves only what the layout draws visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.view_custom_dialog);
        mMsgText = (TextView) findViewById(R.id.msgText);
        mTitleText = (TextView) findViewById(R.id.titleText);
        mPositiveBtn = (Button) findViewById(R.id.postiveBtn);
        mNegativeBtn = (Button) findViewById(R.id.nativeBtn);
        mNeutralBtn = (Button) findViewById(R.id.natureBtn);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both null and "" count as empty here, and either one hides the title view.
        if (!TextUtils.isEmpty(title)) {
            mTitleText.setText(title);
        } else {
            mTitleText.setVisibility(View.GONE);
        }
    }


    @Override
    public void setTitle(int titleId) {
        // Only ids above zero are looked up; 0 or a negative id hides the title.
        if (titleId > 0) {
            mTitleText.setText(getContext().getText(titleId));
        } else {
            mTitleText.setVisibility(View.GONE);
        }
    }

    public void setMessage(CharSequence msg) {
        if (!TextUtils.isEmpty(msg)) {
            mMsgText.setText(msg);
        } else {
            mMsgText.setVisibility(View.GONE);
        }
    }


    /**
     * Stores the listener. Non-empty text shows the button and sends its clicks to this dialog's
     * onClick, and null or empty text hides the button.
     */
    public void setPostiveButton(CharSequence text, OnClickListener listener) {
        postiText = text;
        mPositiveListener = listener;
        if (!TextUtils.isEmpty(text)) {
            mPositiveBtn.setText(text);
            mPositiveBtn.setVisibility(View.VISIBLE);
            mPositiveBtn.setOnClickListener(this);
        } else {
            mPositiveBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The negative button; it reports BUTTON_NEGATIVE.
     */
    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        negativeText = text;
        mNegativeListener = listener;
        if (!TextUtils.isEmpty(text)) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            mNegativeBtn.setText(text);
            mNegativeBtn.setOnClickListener(this);
        } else {
            mNegativeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The neutral button; it reports BUTTON_NEUTRAL.
     */
    public void setNeutralButton(CharSequence text, OnClickListener listener) {
        mNeutralListener = listener;
        neutralText = text;
        if (!TextUtils.isEmpty(text)) {
            mNeutralBtn.setVisibility(View.VISIBLE);
            mNeutralBtn.setText(text);
            mNeutralBtn.setOnClickListener(this);
        } else {
            mNeutralBtn.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // The dialog is dismissed before any listener runs, and it is also dismissed when the
        // tapped button has no listener.
        dismiss();
        // v is compared by identity with the three buttons kept by init; any other view only
        // dismisses the dialog.
        if (v == mPositiveBtn) {
            if (mPositiveListener != null) {
                mPositiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
        } else if (v == mNegativeBtn) {
            if (mNegativeListener != null) {
                mNegativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
        } else if (v == mNeutralBtn) {
            if (mNeutralListener != null) {
                mNeutralListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
            }
        }
    }

}
