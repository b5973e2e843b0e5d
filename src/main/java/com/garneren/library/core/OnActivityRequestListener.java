/*
 * Callbacks for a started activity's result: one for success, and two for cancellation, with or
 * without data.
 */
package com.garneren.library.core;

import android.content.Intent;

/**
 * Result of BaseActivity.requestActivityResult.
 */
public interface OnActivityRequestListener {
    void onResultOk(Intent data);

    void onResultCancel();

    void onResultCancel(Intent data);
}
