// Stand-in for React Native's ReactNativeHost: builds the application's ReactInstanceManager once,
// from the packages and bundle path its subclass gives.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.common.LifecycleState;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            ReactInstanceManager.Builder builder = ReactInstanceManager.builder()
                    .setApplication(mApplication)
                    .setJSBundleFile(getJSBundleFile())
                    .setUseDeveloperSupport(getUseDeveloperSupport())
                    .setInitialLifecycleState(LifecycleState.BEFORE_CREATE);
            for (ReactPackage reactPackage : getPackages()) {
                builder.addPackage(reactPackage);
            }
            mReactInstanceManager = builder.build();
        }
        return mReactInstanceManager;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    /** Path of the JS bundle; null means the bundle packed in the app. */
    protected String getJSBundleFile() {
        return null;
    }
}
