// Stand-in for React Native's ReactInstanceManager (and its builder). No JS engine runs here:
// building creates the context and the native modules of the packages; the host activity's
// lifecycle sets the context's current activity.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private static final String TAG = "ReactInstanceManager";
    private final ReactApplicationContext mContext;
    private LifecycleState mLifecycleState;

    private ReactInstanceManager(ReactApplicationContext context, LifecycleState state) {
        mContext = context;
        mLifecycleState = state;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the context made at build at once, whereas in React Native it is null until the
     * context has been created in the background.
     */
    public ReactApplicationContext getCurrentReactContext() {
        return mContext;
    }

    public LifecycleState getLifecycleState() {
        return mLifecycleState;
    }

    public void onHostResume(Activity activity) {
        mLifecycleState = LifecycleState.RESUMED;
        mContext.setCurrentActivity(activity);
    }

    public void onHostPause() {
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy(Activity activity) {
        if (mContext.getCurrentActivity() == activity) {
            mLifecycleState = LifecycleState.BEFORE_CREATE;
            mContext.setCurrentActivity(null);
        }
    }

    /**
     * Only resets the state and the current activity, whereas React Native's destroy also tears
     * down the context.
     */
    public void destroy() {
        mLifecycleState = LifecycleState.BEFORE_CREATE;
        mContext.setCurrentActivity(null);
    }

    public static class Builder {
        private Application mApplication;
        private String mJSBundleFile;
        private String mJSMainModuleName;
        private boolean mUseDeveloperSupport;
        private LifecycleState mInitialLifecycleState = LifecycleState.BEFORE_CREATE;
        private final List<ReactPackage> mPackages = new ArrayList<>();

        public Builder setApplication(Application application) {
            mApplication = application;
            return this;
        }

        public Builder setJSBundleFile(String jsBundleFile) {
            mJSBundleFile = jsBundleFile;
            return this;
        }

        public Builder setJSMainModuleName(String jsMainModuleName) {
            mJSMainModuleName = jsMainModuleName;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            mPackages.add(reactPackage);
            return this;
        }

        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            mUseDeveloperSupport = useDeveloperSupport;
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState state) {
            mInitialLifecycleState = state;
            return this;
        }

        public ReactInstanceManager build() {
            Log.i(TAG, "bundle " + mJSBundleFile + ", module " + mJSMainModuleName
                    + ", dev " + mUseDeveloperSupport + " (no JS engine on this host)");
            // No JS runs and no check is made here, whereas React Native's builder asserts that an
            // application was set.
            ReactApplicationContext context = new ReactApplicationContext(mApplication);
            List<NativeModule> modules = new ArrayList<>();
            for (ReactPackage reactPackage : mPackages) {
                modules.addAll(reactPackage.createNativeModules(context));
            }
            context.setNativeModules(modules);
            return new ReactInstanceManager(context, mInitialLifecycleState);
        }
    }
}
