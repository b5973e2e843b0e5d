package com.garneren.library.core;

import android.content.Intent;

/**
 * Override only what is needed. A cancel with data goes on to onResultCancel().
 */
public abstract class ActivityRequestAdapter implements OnActivityRequestListener {
    @Override
    public void onResultOk(Intent data) {
    }

    @Override
    public void onResultCancel() {
    }

    @Override
    public void onResultCancel(Intent data) {
        onResultCancel();
    }
}
