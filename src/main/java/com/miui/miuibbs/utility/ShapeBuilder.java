/*
 * Builds a GradientDrawable from a drawable resource, which must be a GradientDrawable or the cast
 * fails, and sets fill and stroke colours given as colour resource ids. mutate gives this builder
 * its own state, so recolouring doesn't change other drawables loaded from the same resource, and
 * create returns that same instance, which later setter calls still change.
 */
package com.miui.miuibbs.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;

public class ShapeBuilder {

    private Context mContext;
    private GradientDrawable mDrawable;

    public ShapeBuilder(Context context, int resid) {
        mContext = context.getApplicationContext();
        mDrawable = (GradientDrawable) ContextCompat.getDrawable(mContext, resid).mutate();
    }

    public ShapeBuilder setSolidColor(int colorRes) {
        mDrawable.setColor(ContextCompat.getColor(mContext, colorRes));
        return this;
    }

    public ShapeBuilder setStrokeColor(int stroke, int colorRes) {
        mDrawable.setStroke(stroke, ContextCompat.getColor(mContext, colorRes));
        return this;
    }

    public Drawable create() {
        return mDrawable;
    }
}
