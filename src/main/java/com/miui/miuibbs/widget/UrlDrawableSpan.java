/*
 * A text span whose image is fetched from a URL by Glide as a bitmap and held in mDrawable. While
 * no bitmap is stored, getDrawable returns the default resource image at its intrinsic size. When
 * the load finishes, the Glide target wraps the bitmap in a BitmapDrawable, scales it to the fixed
 * height mHeight and stores it on the span. The target holds the span only through a
 * SoftReference.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.lang.ref.SoftReference;

public class UrlDrawableSpan extends DynamicDrawableSpan {

    private final Context mContext;
    private Drawable mDrawable;
    private final int mDefaultImageId;
    private final int mHeight;

    public UrlDrawableSpan(Context ctx, int defaultResId) {
        mContext = ctx;
        mDefaultImageId = defaultResId;
        // Every loaded bitmap is scaled to this pixel height; the default image is not.
        mHeight = mContext.getResources().getDimensionPixelSize(com.miui.miuibbs.R.dimen.drawable_span_height);
    }

    public void setDrawableUrl(String url) {
        // An empty or null url clears any loaded image so the default shows. Otherwise the load is
        // asynchronous, and mDrawable keeps its previous value until the bitmap arrives.
        if (TextUtils.isEmpty(url)) {
            mDrawable = null;
            return;
        }
        Glide.with(mContext)
                .load(url)
                .asBitmap()
                .dontAnimate()
                .into(new DrawableSpanViewTarget(this));
    }

    @Override
    public Drawable getDrawable() {
        Drawable ret = null;
        if (mDrawable != null) {
            ret = mDrawable;
        } else {
            try {
                // If the resource cannot be loaded, the exception is only printed and null is
                // returned.
                ret = mContext.getResources().getDrawable(mDefaultImageId);
                ret.setBounds(0, 0, ret.getIntrinsicWidth(),
                        ret.getIntrinsicHeight());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private void setBoundsAlignHeight(Drawable drawable) {
        int height = drawable.getIntrinsicHeight();
        int width = drawable.getIntrinsicWidth();
        // The width is scaled to keep the aspect ratio, multiplying before dividing so integer
        // division loses less. For example, a 200x100 bitmap with mHeight 50 gives 200*50/100 =
        // 100, so bounds become 100x50.
        width = width * mHeight / height;
        height = mHeight;
        drawable.setBounds(0, 0, width, height);
    }

    /** Holds the span softly so that a pending image load does not keep it alive. **/
    private static class DrawableSpanViewTarget<T> extends SimpleTarget<T> {
        private SoftReference<UrlDrawableSpan> mUrlDrawableSpan;

        public DrawableSpanViewTarget(UrlDrawableSpan urlDrawableSpan) {
            mUrlDrawableSpan = new SoftReference<>(urlDrawableSpan);
        }

        @Override
        public void onResourceReady(T resource, GlideAnimation<? super T> glideAnimation) {
            // If the span has already been reclaimed, the loaded bitmap is simply dropped.
            if (mUrlDrawableSpan.get() == null) {
                return;
            }

            if (resource != null) {
                Drawable drawable = new BitmapDrawable(
                        mUrlDrawableSpan.get().mContext.getResources(), (Bitmap) resource);
                mUrlDrawableSpan.get().mDrawable = drawable;
                mUrlDrawableSpan.get().setBoundsAlignHeight(drawable);
            } else {
                mUrlDrawableSpan.get().mDrawable = null;
            }
        }
    }
}
