/*
 * Collects dialog text and listeners through chained setters that each return this. custom() then
 * builds a CustomDialog and applies all of the values in one pass, without showing the dialog. A
 * value that was never set stays null, and CustomDialog hides the matching title, message or
 * button.
 */
package com.fensavex.ncgzzf.widget;

import android.content.Context;
import android.content.DialogInterface;

/**
 * 对话框支持类，实现链式生成相应对话
 */
public class CustomDilalogManager {

    private Context mContext;
    private CharSequence msg;

    private CharSequence negativeText;

    private CharSequence neutralText;

    private CharSequence postiText;

    private CharSequence title;

    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnClickListener mNeutralListener;
    private DialogInterface.OnClickListener mPositiveListener;

    public CustomDilalogManager(Context context) {
        this.mContext = context;
    }

    public CustomDilalogManager setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public CustomDilalogManager setMessage(CharSequence msg) {
        this.msg = msg;
        return this;
    }

    public CustomDilalogManager setPostiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        postiText = text;
        mPositiveListener = listener;
        return this;
    }

    public CustomDilalogManager setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        negativeText = text;
        mNegativeListener = listener;
        return this;
    }

    public CustomDilalogManager setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mNeutralListener = listener;
        neutralText = text;
        return this;
    }

    /**
     * Each call builds a new dialog from the current field values, so the manager can be reused,
     * and setter calls made later do not change dialogs that were already built.
     */
    public CustomDialog custom(){
        CustomDialog dialog = new CustomDialog(mContext);
        // title is declared as CharSequence, so the CharSequence overload of setTitle is chosen
        // even when title is null.
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPostiveButton(postiText,mPositiveListener);
        dialog.setNegativeButton(negativeText,mNegativeListener);
        dialog.setNeutralButton(neutralText,mNeutralListener);
        return dialog;
    }
}
