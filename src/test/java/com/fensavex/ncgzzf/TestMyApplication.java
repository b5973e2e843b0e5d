package com.fensavex.ncgzzf;

import com.facebook.soloader.SoLoader;

/** Robolectric's test application: SoLoader has no native library folder here, so it runs in its test mode. */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
