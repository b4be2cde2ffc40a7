/*
 * Glide transformation that paints the source bitmap through a shader into a same-sized ARGB_8888
 * bitmap, as one rounded rectangle; outWidth and outHeight are not used. getId returns the class
 * name, which tells this transformation apart from others in Glide's cache keys.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Draws the bitmap with rounded corners, keeping its size.
 */
public class RoundTransform extends BitmapTransformation {

    private static final float RADIUS_DP = 4;

    private final float mRadius;

    public RoundTransform(Context context) {
        super(context);
        // The radius is in pixels; e.g. 4dp at density 3 is 12px.
        mRadius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) {
            return null;
        }
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // A bitmap reused from the pool saves an allocation; when none fits, a new one is created.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), mRadius, mRadius, paint);
        return result;
    }

    @Override
    public String getId() {
        return getClass().getName();
    }
}
