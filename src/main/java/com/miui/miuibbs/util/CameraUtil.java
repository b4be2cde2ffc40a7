/*
 * Launches the system camera for a fragment with a target file in the app's external cache. The
 * caller keeps the returned file and reads it when the fragment's onActivityResult sees the
 * request code.
 */
package com.miui.miuibbs.util;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class CameraUtil {

    private static final int REQUEST_TAKE_PHOTO = 18;

    /**
     * Starts the camera to write a new photo file in the external cache; the fragment gets the
     * result under request 18. Returns that file, or null after showing errorRes when the camera
     * cannot be started.
     */
    public static File takePhoto(Fragment fragment, int errorRes) {
        try {
            // Naming the file by the current milliseconds gives each shot a fresh file.
            File file = new File(fragment.getActivity().getExternalCacheDir(),
                    System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            fragment.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
            return file;
        } catch (RuntimeException e) {
            UiUtil.showToast(fragment.getActivity(), errorRes);
            return null;
        }
    }
}
