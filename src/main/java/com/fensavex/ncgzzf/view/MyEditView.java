package com.fensavex.ncgzzf.view;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Pay password field filled by the screen's own keypad.
 */
public class MyEditView extends EditText {

    public MyEditView(Context context) {
        super(context);
    }

    public MyEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the system keyboard away from activity (the keypad types instead) and masks the digits.
     */
    public void init(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setInputType(InputType.TYPE_NULL);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
