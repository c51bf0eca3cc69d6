package com.py.chaos.plug.hook.android.hardware;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.OutputStream;

// The fake camera: a clone's image capture is answered with the picture the host set, not the real camera.
public class CameraStub {

    private static volatile Bitmap fakeBitmap;

    public static void setFakeBitmap(Bitmap bitmap) {
        fakeBitmap = bitmap;
    }

    /** the capture actions that the fake camera stands in for */
    public static boolean isFakeCameraAction(String action) {
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)
                || MediaStore.ACTION_VIDEO_CAPTURE.equals(action);
    }

    /** started in place of the capture intent (kept as "stub.intent"); returns the fake picture as the camera would */
    public static class FakeCameraActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent captureIntent = getIntent().getParcelableExtra("stub.intent");
            Bitmap bitmap = fakeBitmap;
            // a picture is no video: a video capture is cancelled
            if (captureIntent == null || bitmap == null || MediaStore.ACTION_VIDEO_CAPTURE.equals(captureIntent.getAction())) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            Uri output = captureIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                // the full picture goes where the caller asked for it
                try (OutputStream out = getContentResolver().openOutputStream(output)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    setResult(RESULT_OK);
                } catch (Exception e) {
                    e.printStackTrace();
                    setResult(RESULT_CANCELED);
                }
            } else {
                // without an output uri the camera returns a small bitmap as "data"
                float scale = Math.min(1f, 256f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                        Math.max(1, (int) (bitmap.getHeight() * scale)), true);
                setResult(RESULT_OK, new Intent().putExtra("data", thumbnail));
            }
            finish();
        }
    }
}
