/*
 * Tests RNBridgeModule.RNOpen, where each call carries a mission, an optional callBack name and
 * optional data. Navigation missions start native or web screens. Missions that start a screen for
 * a result report back by emitting the callBack name with a string payload through
 * RCTDeviceEventEmitter, whose EMITTED list the tests read. open builds the call's map and runs
 * the main looper, next takes the intent the root started, and answer hands a finished activity's
 * result back to the root. Covers WeChat pay, QR scanning from a synthetic camera frame, image
 * picking with upload to a test backend, and the cases that emit nothing or an empty list.
 */
package com.fensavex.ncgzzf.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSON;
import com.cyberia.reactnativedroid.pack.module.RNBridgeModule;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.PayBackActivity;
import com.fensavex.ncgzzf.activity.BaseWebActivity;
import com.fensavex.ncgzzf.activity.ChangePayPwdActivity;
import com.fensavex.ncgzzf.activity.ChatMainActivity;
import com.fensavex.ncgzzf.activity.LogOutActivity;
import com.fensavex.ncgzzf.activity.LoginActivity;
import com.fensavex.ncgzzf.activity.QrCodeActivity;
import com.fensavex.ncgzzf.activity.ReactRootActivity;
import com.fensavex.ncgzzf.activity.TelephoneChargeActivity;
import com.fensavex.ncgzzf.activity.WegQueryTransActivity;
import com.fensavex.ncgzzf.request.UrlConstants;
import com.fensavex.ncgzzf.testing.TestBackend;
import com.fensavex.ncgzzf.testing.Wait;
import com.fensavex.ncgzzf.wxapi.WXPayEntryActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** ReactRootActivity's JS calls RNBridgeModule.RNOpen as here; results come back as device events. */
@RunWith(RobolectricTestRunner.class)
public class RNBridgeTest {
    private MyApplication app;
    private ReactRootActivity root;

    @Before
    public void setUp() {
        // EMITTED is static and would outlive a test, so it is cleared before each one.
        RCTDeviceEventEmitter.EMITTED.clear();
        app = MyApplication.getInstance();
        // A fresh root for each test, whose started intents are what next reads.
        root = Robolectric.buildActivity(ReactRootActivity.class).setup().get();
    }

    /** Calls RNOpen as JS would, with key/value pairs; a Map value is a nested JS object. */
    private void open(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Keys sit at even indexes with their values right after them, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        // The module is looked up in the current React context of the application's host.
        app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(RNBridgeModule.class).RNOpen(new ReadableNativeMap(map));
        // Lets the work the bridge posts to the main thread run before the test checks started
        // intents or events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        // Returns null if nothing was started, and each call removes the intent it returns.
        return shadowOf(root).getNextStartedActivity();
    }

    /** Hands the finished screen's result back to the root, as Android would. */
    private void answer(Intent request, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(root).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Advances the main looper by 200 ms, so result handling posted with a short delay can run
        // and emit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void navigationMissionsOpenTheirScreens() {
        // A Class means a native screen, and a String is the URL the web screen must be given.
        Object[][] cases = {{"phoneBill", TelephoneChargeActivity.class}, {"electricity", WegQueryTransActivity.class},
                {"backMoney", PayBackActivity.class}, {"editPayPassword", ChangePayPwdActivity.class},
                {"customerService", ChatMainActivity.class}, {"history", UrlConstants.PAY_RECORDS},
                {"rank", "https://api.example/h5/TempAction.html"},
                {"cardBill", "https://communication-service.example/h5/HaiboJSList.html"}};
        for (Object[] c : cases) {
            open("mission", c[0]);
            Intent intent = next();
            boolean web = c[1] instanceof String;
            assertEquals(web ? BaseWebActivity.class.getName() : ((Class<?>) c[1]).getName(),
                    intent.getComponent().getClassName());
            if (web) {
                assertEquals(c[1], intent.getStringExtra("url"));
                // Web screens opened from missions get type "1".
                assertEquals("1", intent.getStringExtra("type"));
            }
        }
        // An unknown mission starts nothing and emits nothing even with a callBack, and the root
        // stays open.
        open("mission", "unknown", "callBack", "cb");
        assertNull(next());
        assertTrue(RCTDeviceEventEmitter.EMITTED.isEmpty());
        assertFalse(root.isFinishing());
    }

    @Test
    public void logoutAndLoginCloseTheScreen() {
        open("mission", "logout");
        // logout finishes the root and starts LogOutActivity with type 1.
        assertTrue(root.isFinishing());
        Intent logout = next();
        assertEquals(LogOutActivity.class.getName(), logout.getComponent().getClassName());
        assertEquals(1, logout.getIntExtra("type", 0));

        // The previous root is finishing, so a new one receives the next call.
        root = Robolectric.buildActivity(ReactRootActivity.class).setup().get();
        open("mission", "login");
        assertTrue(root.isFinishing());
        // The login intent is read from the application's shadow, since it was not started from
        // the root.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("type", 0));
    }

    @Test
    public void wxPayUnpaidEmitsMinusOneAndNoCallBackKeepsEmptyName() {
        Map<String, String> data = new HashMap<>();
        data.put("appId", "wx-app");
        data.put("prepayId", "prepay-1");
        data.put("orderNumber", "NO1");
        // The data map goes to the pay screen as a JSON body, and parsing that body back gives the
        // same map.
        open("mission", "WxPay", "callBack", "payDone", "data", data);
        Intent pay = next();
        assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(data, JSON.parseObject(pay.getStringExtra("body"), Map.class));
        // With no WeChat app the entry activity finishes unpaid, which the bridge emits as "-1"
        // under the callBack name.
        answer(pay, Robolectric.buildActivity(WXPayEntryActivity.class, pay).setup().get());
        assertEquals(Arrays.asList(new Pair<>("payDone", "-1")), RCTDeviceEventEmitter.EMITTED);

        RCTDeviceEventEmitter.EMITTED.clear();
        open("mission", "WxPay", "data", data);
        shadowOf(root).receiveResult(next(), Activity.RESULT_OK, null);
        // Without a callBack the event name is empty, and RESULT_OK is emitted as "1".
        assertEquals(Arrays.asList(new Pair<>("", "1")), RCTDeviceEventEmitter.EMITTED);
    }

    @Test
    public void qrCodeFromACameraFrameIsEmitted() throws Exception {
        // Granted up front so the scanner can use the camera without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        open("mission", "QRCode", "callBack", "scanned");
        Intent scan = next();
        assertEquals(QrCodeActivity.class.getName(), scan.getComponent().getClassName());
        QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, scan).setup().get();
        // The scanner's SurfaceView is the first child of its content view.
        SurfaceView surface = (SurfaceView) ((ViewGroup) qr.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Reports the surface as created to every registered callback, as a real surface would
            // once ready.
            callback.surfaceCreated(holder);
        }
        // The scanner's camera field is read by reflection so the test can drive its preview
        // callback.
        Camera camera = ReflectionHelpers.getField(qr, "camera");
        // a 640x480 NV21 frame: white, with a QR code made by zxing in its luminance plane
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so the frame has no color.
        Arrays.fill(frame, (byte) 128);
        // The luminance plane is set to white.
        Arrays.fill(frame, 0, 640 * 480, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode("NO-42|agent", BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code.get(x, y)) {
                    // The offsets 170 and 90 center the 300x300 code, as (640 - 300) / 2 and (480
                    // - 300) / 2, and dark modules become 0.
                    frame[(y + 90) * 640 + x + 170] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The scanner releases the camera once it has decoded a frame.
        assertTrue(shadowOf(camera).isReleased());
        answer(scan, qr);
        // The decoded text is emitted unchanged under the callBack name.
        assertEquals(Arrays.asList(new Pair<>("scanned", "NO-42|agent")), RCTDeviceEventEmitter.EMITTED);
    }

    @Test
    public void cancelledScanOrPickEmitsNothing() {
        open("mission", "QRCode", "callBack", "scanned");
        Intent scan = next();
        ActivityController<QrCodeActivity> qr = Robolectric.buildActivity(QrCodeActivity.class, scan).setup();
        // Answers the scanner's camera permission request with a denial, using the request code
        // the scanner itself used.
        qr.get().onRequestPermissionsResult(shadowOf(qr.get()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        answer(scan, qr.get());

        open("mission", "openCamera", "callBack", "uploaded");
        Intent pick = next();
        ActivityController<MultiImageSelectorActivity> selector =
                Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup();
        // Backing out of the picker finishes it without a selection.
        selector.get().onBackPressed();
        answer(pick, selector.get());
        // Neither cancelled screen emits an event.
        assertTrue(RCTDeviceEventEmitter.EMITTED.isEmpty());
    }

    @Test
    public void openCameraUploadsThePickedImagesAndEmitsTheirUrls() throws Exception {
        // The upload needs a live backend, and finally stops it even if an assert fails.
        Backend backend = TestBackend.start();
        try {
            // two images saved to the device's media store, as a camera app would
            byte[] png = image("a.png", "image/png"), jpg = image("b.jpg", "image/jpeg");
            // Lets the picker read the media store images saved above.
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

            open("mission", "openCamera", "callBack", "uploaded");
            Intent pick = next();
            // The picker opens without its camera tile and allows up to 9 images.
            assertFalse(pick.getBooleanExtra("show_camera", true));
            assertEquals(9, pick.getIntExtra("max_select_count", 0));
            MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
            ViewGroup screen = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
            // The picker's views are reached by child index: the second child holds the image
            // list, and the first child is tapped below to confirm the selection.
            ViewGroup list = (ViewGroup) ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
            ((CheckBox) list.getChildAt(0)).performClick();
            ((CheckBox) list.getChildAt(1)).performClick();
            screen.getChildAt(0).performClick();
            answer(pick, selector);

            // The event arrives only after the upload, so the test waits for it.
            Wait.until(() -> !RCTDeviceEventEmitter.EMITTED.isEmpty());
            Pair<String, Object> event = RCTDeviceEventEmitter.EMITTED.get(0);
            assertEquals("uploaded", event.first);
            List<String> urls = JSON.parseArray((String) event.second, String.class);
            assertEquals(2, urls.size());
            // Exactly one of the two URLs ends with testpng, in either order.
            assertTrue(urls.get(0).endsWith("testpng") ^ urls.get(1).endsWith("testpng"));
            for (String url : urls) {
                // Fetches each stored file and compares it byte for byte with the image it came
                // from.
                byte[] stored = new URL(url).openStream().readAllBytes();
                assertTrue(Arrays.equals(url.endsWith("testpng") ? png : jpg, stored));
            }
        } finally {
            backend.stop();
        }
    }

    /**
     * The timeout fails the test if the failing upload never reports back.
     */
    @Test(timeout = 30_000)
    public void missingPickedFileAndFailedUploadEmitAnEmptyList() throws Exception {
        Backend backend = TestBackend.start();
        // Stopped at once, so the upload has no server to reach.
        backend.stop(); // nothing answers: the upload fails
        open("mission", "openCamera", "callBack", "uploaded");
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(app.getCacheDir() + "/gone.jpg"));
        // Skips the picker and returns a selected path that points to a file that does not exist.
        shadowOf(root).receiveResult(next(), Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        Wait.until(() -> !RCTDeviceEventEmitter.EMITTED.isEmpty());
        // The missing file and the failed upload end in an empty JSON list.
        assertEquals(Arrays.asList(new Pair<>("uploaded", "[]")), RCTDeviceEventEmitter.EMITTED);
    }

    /** Saves a small image through the media store and returns its bytes. */
    private byte[] image(String name, String mime) throws Exception {
        // Inserting the row gives the image a media store entry whose DATA column names the file
        // to write.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, mime);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(c.moveToFirst());
        File file = new File(c.getString(0));
        c.close();
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // One pixel is set from the name's hash, so each saved image's bytes depend on its name.
        img.setRGB(2, 2, name.hashCode());
        // The non-short-circuit | runs both calls, so the image is written whether or not mkdirs
        // had to create the folder. substring(6) drops "image/", giving "png" or "jpeg" as the
        // ImageIO format name.
        assertTrue(file.getParentFile().mkdirs() | ImageIO.write(img, mime.substring(6), file));
        return Files.readAllBytes(file.toPath());
    }
}
