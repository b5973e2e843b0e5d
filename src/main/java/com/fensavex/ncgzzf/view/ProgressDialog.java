/*
 * Lays out a horizontal row, built in code, holding a spinner and then the message, padded by 16dp
 * converted to pixels.
 */
package com.fensavex.ncgzzf.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading dialog: a spinner beside the message, with the title when one is given.
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context, String title, String msg) {
        super(context);
        if (TextUtils.isEmpty(title)) {
            // Must run before setContentView. The title area is removed only when the title is
            // null or empty.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
        // Converts 16dp to pixels, so density 2.0 gives 32.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setText(msg);
        message.setPadding(padding, 0, 0, 0);
        content.addView(message);
        setContentView(content);
        // Taps outside leave it open. Back still dismisses it, since setCancelable is left at its
        // default.
        setCanceledOnTouchOutside(false);
    }
}
