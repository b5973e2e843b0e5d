/*
 * Checks what ReactRootActivity hands React Native at start and how MyApplication chooses its JS
 * bundle. With nobody logged in, the root view's launch options carry empty user fields, hasPwd
 * false, and the set hosts and version. UpdateJsBundlePath reads bundle paths from the "config"
 * preferences. It uses the downloaded file while that file exists, deleting the old one, and
 * otherwise falls back to the bundle in assets.
 */
package com.fensavex.ncgzzf.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.activity.ReactRootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReactStartTest {

    @Test
    public void nobodyLoggedInGivesTheEmptyUsersLaunchOptions() {
        MyApplication.getInstance().userEntity = null;
        ReactRootActivity activity = Robolectric.buildActivity(ReactRootActivity.class).setup().get();
        // The ReactRootView is the first child of the activity's content view.
        ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bundle options = root.getAppProperties();
        assertEquals("", options.getString("userId"));
        assertEquals("", options.getString("token"));
        assertEquals("", options.getString("phone"));
        // The default of true means a false here was set by the activity.
        assertFalse(options.getBoolean("hasPwd", true));
        assertTrue(options.getBoolean("isReactNative"));
        assertEquals("https://api.example/", options.getString("host"));
        assertEquals("https://files.example/", options.getString("imageHost"));
        assertEquals("1.0", options.getString("version"));
    }

    @Test
    public void jsBundleIsTheDownloadedFileWhenItExistsAndTheOldOneIsDeleted() throws Exception {
        MyApplication app = MyApplication.getInstance();
        File bundle = new File(app.getFilesDir(), "index.android.jsbundle");
        File old = new File(app.getFilesDir(), "old.jsbundle");
        assertTrue(bundle.createNewFile() && old.createNewFile());
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("filePath", bundle.getPath()).putString("oldfilePath", old.getPath()).commit();
        app.UpdateJsBundlePath();
        assertEquals(bundle.getPath(), app.jsBundleFilePath);
        // Choosing the downloaded bundle deletes the file stored as the old path.
        assertFalse(old.exists());

        // With the downloaded file gone, the next update falls back to the assets path.
        assertTrue(bundle.delete());
        app.UpdateJsBundlePath();
        assertEquals("assets://index.android.jsbundle", app.jsBundleFilePath);
    }
}
