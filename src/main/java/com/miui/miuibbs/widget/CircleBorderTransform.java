/*
 * A Glide transformation that reuses CircleTransform.circleCrop and then strokes a ring on the
 * returned bitmap. The ring's width is converted from dp to pixels once, in the constructor, using
 * the display density.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Like {@link CircleTransform}, with a white ring drawn along the edge of the circle.
 */
public class CircleBorderTransform extends BitmapTransformation {

    private static final float BORDER_WIDTH_DP = 2;

    private final float mBorderWidth;

    public CircleBorderTransform(Context context) {
        super(context);
        // E.g. a density of 3.0 gives a 6-pixel ring.
        mBorderWidth = BORDER_WIDTH_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used: the circle keeps the source's shorter side.
        Bitmap result = CircleTransform.circleCrop(pool, toTransform);
        if (result == null) {
            return null;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(mBorderWidth);
        // The result is square, so half its width is both the centre coordinate and the radius.
        // With r 50 and a 6-pixel border, the path sits at 47, and the ring spans 44 to 50, inside
        // the bitmap.
        float r = result.getWidth() / 2f;
        // The stroke is centred on its path, so the radius is pulled in by half the width.
        new Canvas(result).drawCircle(r, r, r - mBorderWidth / 2, paint);
        return result;
    }

    @Override
    public String getId() {
        // The id is the class name alone, so every instance counts as the same transformation to
        // Glide's cache.
        return getClass().getName();
    }
}
