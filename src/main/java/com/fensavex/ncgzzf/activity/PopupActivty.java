package com.fensavex.ncgzzf.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Base of the screens shown as a panel rising from the bottom. A subclass sets popupView in
 * initView and then calls startPopupView.
 */
public class PopupActivty extends BaseActivity {

    protected View popupView;

    /**
     * Shows popupView and slides it up from below its own bottom edge.
     */
    protected void startPopupView() {
        if (popupView == null)
            return;
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(300);
        popupView.setVisibility(View.VISIBLE);
        popupView.startAnimation(anim);
    }
}
