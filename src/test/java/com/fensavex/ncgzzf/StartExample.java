package com.fensavex.ncgzzf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fensavex.ncgzzf.testing.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.Backend;

/**
 * The start example (README): boots MyApplication from the manifest with the backend replacement on
 * 127.0.0.1, opens the launcher activity and saves its screen as target/start-screen.png.
 * Not part of the test run: `mvn test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Backend backend = TestBackend.start();
        try {
            MyApplication app = MyApplication.getInstance();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            View screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), launch).setup().get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Opened " + launch.getComponent().getClassName() + ", screen saved to target/start-screen.png");
        } finally {
            backend.stop();
        }
    }
}
