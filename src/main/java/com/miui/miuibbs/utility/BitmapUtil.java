/*
 * Converts bitmaps to byte arrays for sharing.
 */
package com.miui.miuibbs.utility;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /**
     * Side in pixels of the square thumbnail sent with a share.
     */
    public static final int THUMB_LENGTH = 150;

    /**
     * PNG bytes of the bitmap; the bitmap is recycled afterwards when needRecycle is set.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the encoder ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycling is done after compress, because the bytes are already in the stream. The
            // caller must not draw the bitmap once it is recycled.
            bitmap.recycle();
        }
        return output.toByteArray();
    }
}
