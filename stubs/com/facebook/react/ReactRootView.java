// Stand-in for React Native's ReactRootView: a plain frame that shows a line of text in place of
// the JS component, which cannot run here, and keeps what the component was started with.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager mReactInstanceManager;
    private String mJSModuleName;
    private Bundle mAppProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public ReactRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      Bundle initialProperties) {
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setText("React Native 界面 \"" + moduleName + "\"（此处不运行 JS）");
        removeAllViews();
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ReactInstanceManager getReactInstanceManager() {
        return mReactInstanceManager;
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }

    /** The launch options handed to the JS component as its initial props. */
    public Bundle getAppProperties() {
        return mAppProperties;
    }
}
