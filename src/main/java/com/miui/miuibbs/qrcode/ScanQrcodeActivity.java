/*
 * Runs a QR scanner screen. Once the preview surface exists it opens the camera, shows the preview
 * and asks for one frame at a time, decoding each frame on an AsyncTask until a code is read. A
 * picked gallery image goes through Glide into a bitmap and then into the same QRCodeReader path.
 * Either way showResult routes the text and finishes the activity.
 */
package com.miui.miuibbs.qrcode;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.URLUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.ScanResultActivity;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.UiUtil;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Scans a QR code from the camera preview, or from an image picked from the gallery. A web link
 * opens through ActionUtil.viewUrl; any other text shows in ScanResultActivity.
 */
public class ScanQrcodeActivity extends SwipeBaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "ScanQrcodeActivity";
    /**
     * Request code matched in onActivityResult to tell the gallery pick apart from other results.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * Non-null only between a successful open and releaseCamera; onPostExecute checks it so that
     * no frame is requested from a released camera.
     */
    private Camera mCamera;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // The camera opens when the surface exists and closes when it goes away, which also
            // covers leaving and coming back to the screen.
            preview.getHolder().addCallback(this);
        } else {
            preview.setVisibility(View.GONE);
        }
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        REQUEST_PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            // The image is scaled to fit IMAGE_LOAD_MAX_SIZE on both sides, which bounds the pixel
            // array built in decode(Bitmap).
            Glide.with(this)
                    .load(data.getData())
                    .asBitmap()
                    .dontAnimate()
                    .into(new SimpleTarget<Bitmap>(ImageUtils.IMAGE_LOAD_MAX_SIZE, ImageUtils.IMAGE_LOAD_MAX_SIZE) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            String text = decode(resource);
                            if (text == null) {
                                UiUtil.showToast(ScanQrcodeActivity.this, R.string.qrcode_decode_failed);
                            } else {
                                showResult(text);
                            }
                        }
                    });
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open returns null when there is no back-facing camera; the
            // NullPointerException that follows is a RuntimeException, so it lands in the catch
            // below.
            mCamera = Camera.open();
            // Rotates only the on-screen preview for portrait; the frames handed to onPreviewFrame
            // are not rotated.
            mCamera.setDisplayOrientation(90);
            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus is set only when it is listed as supported, since setParameters
            // throws on an unsupported mode.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            // Requested after startPreview, so the first frame of the running preview comes to
            // onPreviewFrame.
            mCamera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Releasing here frees a camera that was opened before the failure, so a later
            // surfaceCreated can open it again.
            releaseCamera();
            UiUtil.showToast(this, R.string.start_camera_failed);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping so that no frame arrives for a camera being
            // released; setting mCamera to null makes repeated calls no-ops.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Each preview frame (NV21; its Y plane is the luminance) is decoded off the main thread. Until
     * a code is found the next frame is requested.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        // With one-shot callbacks at most one decode runs at a time, so frames never queue up
        // behind a slow decode.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
            }

            @Override
            protected void onPostExecute(String text) {
                if (text != null) {
                    showResult(text);
                } else if (mCamera != null) {
                    mCamera.setOneShotPreviewCallback(ScanQrcodeActivity.this);
                }
            }
        }.execute();
    }

    private void showResult(String text) {
        if (URLUtil.isNetworkUrl(text)) {
            ActionUtil.viewUrl(this, text, 0, true);
        } else {
            startActivity(new Intent(this, ScanResultActivity.class).putExtra("scan result", text));
        }
        // Closing the scanner destroys the surface, which releases the camera.
        finish();
    }

    /**
     * Returns the text of the QR code in the bitmap, or null when none is found.
     */
    public static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 1000 by 1000 bitmap needs a million ints, about 4 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    private static String decode(LuminanceSource source) {
        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        // Byte segments that carry no charset marker of their own are read as UTF-8.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            // HybridBinarizer turns the luminance into black and white using local thresholds;
            // only QR codes are tried.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
