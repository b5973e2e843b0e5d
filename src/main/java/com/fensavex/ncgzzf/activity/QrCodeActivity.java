/*
 * Shows a full-screen camera preview and tries to decode every preview frame until one yields QR
 * text. The camera opens only once both the permission is granted and the surface exists.
 * onResume, surfaceCreated and a granted permission answer all call startCamera, which does
 * nothing until both conditions hold and no camera is open. The camera field is the shared state.
 * releaseCamera clears it on pause, surface loss, cancel or success, and onPreviewFrame ignores
 * frames once it is null.
 */
package com.fensavex.ncgzzf.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans with the back camera until the first QR code, then returns its text as the "result" extra
 * with RESULT_OK. Back or a refused camera permission returns RESULT_CANCELED.
 */
public class QrCodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Matched in onRequestPermissionsResult, so answers to other permission requests are ignored.
     */
    private static final int REQUEST_CAMERA = 0x2001;

    private SurfaceView surfaceView;
    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed. setPreviewDisplay needs a live surface, so
     * startCamera waits for it.
     */
    private boolean surfaceReady;
    /**
     * Read from the camera each time it opens. decode uses it to lay out the frame bytes, so
     * 640x480 needs at least 307200 bytes.
     */
    private int previewWidth, previewHeight;
    /**
     * One reader serves every frame, and decode resets it after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
        // Without the permission, the camera waits for onRequestPermissionsResult. With it,
        // onResume or surfaceCreated opens the camera.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        // The camera is freed on every pause. onResume can reopen it because startCamera requires
        // camera to be null.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA)
            return;
        // An empty grantResults, from an interrupted request, counts as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Toast.makeText(this, "没有相机权限，无法扫码", Toast.LENGTH_SHORT).show();
            cancel();
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        releaseCamera();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Opens the camera once the permission is granted and the surface exists, whichever comes last.
     */
    private void startCamera() {
        // Repeated calls change nothing. An open camera is not reopened, and without a surface or
        // the permission the call waits for the next trigger.
        if (camera != null || !surfaceReady || !hasCameraPermission())
            return;
        try {
            camera = Camera.open();
            // Camera.open() returns null when there is no back-facing camera. Throwing sends that
            // case to the same toast and cancel as any other open failure.
            if (camera == null)
                throw new RuntimeException("no back camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // Rotates only the on-screen preview to portrait. Frames given to onPreviewFrame keep
            // the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceView.getHolder());
            // Frames now reach onPreviewFrame on the thread that opened the camera, which here is
            // the main thread.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            cancel();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed first, so no frame is delivered for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview restarts on the resized surface.
        if (camera != null) {
            camera.stopPreview();
            camera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // A frame already queued before releaseCamera is dropped here.
        if (camera == null)
            return;
        String text = decode(data, previewWidth, previewHeight);
        if (text != null) {
            // Released first, so no later frame can set a second result while the activity
            // finishes.
            releaseCamera();
            Intent intent = new Intent();
            intent.putExtra("result", text);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Decodes one NV21 preview frame; only its luminance plane is read. Returns the QR code text,
     * or null when the frame holds none.
     */
    String decode(byte[] nv21, int width, int height) {
        // The luminance plane alone is width*height bytes, with the NV21 chroma after it. A
        // shorter buffer cannot hold a frame of the stored size.
        if (nv21 == null || nv21.length < width * height)
            return null;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs in finally, so no state from a failed or successful attempt carries into the
            // next frame.
            reader.reset();
        }
    }
}
