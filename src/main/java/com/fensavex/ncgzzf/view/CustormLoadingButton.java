package com.fensavex.ncgzzf.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The screens' main action button; they drive it through setEnabled and setBackgroundResource.
 */
public class CustormLoadingButton extends Button {

    public CustormLoadingButton(Context context) {
        super(context);
    }

    public CustormLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
