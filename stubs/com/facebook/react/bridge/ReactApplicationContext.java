// Stand-in for React Native's ReactApplicationContext: the application context plus the current
// activity, the native modules created for it and the JS modules Java calls into.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private volatile Activity mCurrentActivity;
    private List<NativeModule> mNativeModules = new ArrayList<>();
    private final Map<Class<?>, Object> mJSModules = new HashMap<>();

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void setNativeModules(List<NativeModule> modules) {
        mNativeModules = modules;
    }

    /** The created native module of that class, or null if no package gave one. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : mNativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public synchronized <T> T getJSModule(Class<T> moduleClass) {
        Object module = mJSModules.get(moduleClass);
        if (module == null) {
            try {
                module = moduleClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("No JS module " + moduleClass.getName(), e);
            }
            mJSModules.put(moduleClass, module);
        }
        return moduleClass.cast(module);
    }
}
