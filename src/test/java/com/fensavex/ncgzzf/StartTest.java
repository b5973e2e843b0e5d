/*
 * Boots the application under Robolectric and places a logged-in user directly on the application
 * object, without any backend. It then builds the launcher activity and checks that the React root
 * it shows carries that user's fields as launch options, plus two app-supplied values. The user
 * must be set before the activity is built, because the options are read during setup.
 */
package com.fensavex.ncgzzf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.fensavex.ncgzzf.activity.ReactRootActivity;
import com.fensavex.ncgzzf.model.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensReactRootWithTheSavedUsersLaunchOptions() {
        MyApplication app = MyApplication.getInstance();
        // The bundle path is fixed on the application, so the assertion fails if it is not the
        // asset bundle.
        assertEquals("assets://index.android.jsbundle", app.jsBundleFilePath);
        UserEntity user = new UserEntity();
        user.userId = "10001";
        user.token = "token-1";
        user.phone = "13800138000";
        user.hasPwd = true;
        // Assigned before building the activity, since the root view's options are taken from this
        // user during setup.
        app.userEntity = user;

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ReactRootActivity.class.getName(), launch.getComponent().getClassName());
        ReactRootActivity activity = Robolectric.buildActivity(ReactRootActivity.class, launch).setup().get();

        // The React root is expected as the first child of the content frame; the cast fails if
        // the activity put another view there.
        ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("test", root.getJSModuleName());
        Bundle options = root.getAppProperties();
        assertEquals("10001", options.getString("userId"));
        assertEquals("token-1", options.getString("token"));
        assertEquals("13800138000", options.getString("phone"));
        assertTrue(options.getBoolean("hasPwd"));
        // isReactNative and version do not come from the user entity, so they are checked as fixed
        // values.
        assertTrue(options.getBoolean("isReactNative"));
        assertEquals("1.0", options.getString("version"));
    }
}
