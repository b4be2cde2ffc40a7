/*
 * load builds the task on the calling thread, capturing the view's size at that moment. It then
 * resolves the Uri to a file path and decodes it in the background, and onPostExecute sets the
 * result on the main thread. Decoding runs in two passes, bounds first and then the downsampled
 * pixels.
 */
package com.miui.miuibbs.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.miui.miuibbs.util.UriUtil;

/**
 * Decodes a picture file into a thumbnail of the view's size off the main thread and shows it in
 * the view. The view keeps its current image when the file cannot be decoded.
 */
public class ThumbnailLoadTask extends AsyncTask<Uri, Void, Bitmap> {
    private ImageView mView;
    private int mWidth;
    private int mHeight;

    private ThumbnailLoadTask(ImageView view) {
        mView = view;
        // A view that is not yet laid out reports 0. Clamping to 1 avoids division by zero in the
        // sample size, at the cost of a 1x1 thumbnail.
        mWidth = Math.max(1, view.getWidth());
        mHeight = Math.max(1, view.getHeight());
    }

    public static void load(Uri uri, ImageView view) {
        new ThumbnailLoadTask(view).execute(uri);
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        String path = UriUtil.resolveFilePath(mView.getContext(), params[0]);
        if (path == null) {
            return null;
        }
        // Bounds first, so the picture is decoded no larger than the view needs.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The smaller ratio keeps the decoded image at least as large as the view in both
        // dimensions. E.g. a 4000x3000 file for a 400x200 view gives min(10, 15) = 10, and the
        // decoder rounds that down to a power of two, 8. A failed bounds pass leaves outWidth at
        // -1, the ratio at 0 and the sample size at 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / mWidth, options.outHeight / mHeight));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // extractThumbnail centre-crops to exactly mWidth by mHeight. OPTIONS_RECYCLE_INPUT frees
        // the intermediate decoded bitmap.
        return bitmap == null ? null
                : ThumbnailUtils.extractThumbnail(bitmap, mWidth, mHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            mView.setImageBitmap(bitmap);
        }
    }
}
