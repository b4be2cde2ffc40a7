/*
 * Glide transformation that crops a bitmap from its top-left corner to the aspect ratio of a forum
 * list thumbnail, sized as one of three side by side across the screen. The target size comes from
 * the display width and dimension resources; outWidth and outHeight are not read.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.miui.miuibbs.R;

public class StartCropTransform extends BitmapTransformation {
    private Context mContext;

    public StartCropTransform(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Resources res = mContext.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int w = metrics.widthPixels;
        int h;
        float left = res.getDimension(R.dimen.forum_list_image_padding_left);
        float right = res.getDimension(R.dimen.forum_list_more_image_padding_right);
        float height = res.getDimension(R.dimen.forum_list_more_image_height);
        // The float width minus padding is cast to int before the integer division by 3. Example:
        // a 1080 px screen with left 30 and right 15 gives (1080-60-30)/3 = 330, and a height of
        // 220 gives a 1.5 width-to-height target.
        w = (int) (w - 2 * left - 2 * right) / 3;
        h = (int) height;
        Bitmap b = null;
        if (toTransform == null || w == 0 || h == 0) {
            return null;
        }
        int bw = toTransform.getWidth();
        int bh = toTransform.getHeight();
        // Compare target and source aspect ratios to pick the side to crop
        float s = (float) h / w - (float) bh / bw;
        // Positive means the source is wider than the target, so the full height is kept and the
        // width is cut; a 600x300 source with the 330x220 target keeps a 450x300 region. Otherwise
        // the full width is kept and the height is cut from the top.
        if (s > 0) {
            b = Bitmap.createBitmap(toTransform, 0, 0, bh * w / h, bh);
        } else {
            b = Bitmap.createBitmap(toTransform, 0, 0, bw, bw * h / w);
        }
        // The source stays with Glide, which puts it back in its pool when the crop is a new
        // bitmap.
        return b;
    }

    /**
     * Glide folds this into its cache key; one fixed value means every instance shares cached
     * results.
     */
    @Override
    public String getId() {
        return getClass().getName();
    }
}
