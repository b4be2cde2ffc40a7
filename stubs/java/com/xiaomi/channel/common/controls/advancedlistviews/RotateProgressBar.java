// Stand-in for the chat SDK's pull-to-refresh spinner: a ProgressBar that spins on its own while
// indeterminate, and otherwise shows its spinner image still, turned by an angle that follows the
// pull distance given to setRotate.
package com.xiaomi.channel.common.controls.advancedlistviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class RotateProgressBar extends ProgressBar {

    /** Degrees turned per pixel pulled. */
    private static final float DEGREES_PER_PIXEL = 1.5f;

    private float mRotateDegrees;

    public RotateProgressBar(Context context) {
        super(context);
    }

    public RotateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Turns the spinner to follow a pull of the given distance in pixels. */
    public void setRotate(float distance) {
        float degrees = (distance * DEGREES_PER_PIXEL) % 360f;
        if (degrees != mRotateDegrees) {
            mRotateDegrees = degrees;
            invalidate();
        }
    }

    public float getRotateDegrees() {
        return mRotateDegrees;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (isIndeterminate()) {
            super.onDraw(canvas);
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        int save = canvas.save();
        canvas.rotate(mRotateDegrees, (left + right) / 2f, (top + bottom) / 2f);
        Drawable spinner = getIndeterminateDrawable();
        if (spinner != null) {
            // Show the still spinner image, turned by the pull.
            spinner.setBounds(left, top, right, bottom);
            spinner.draw(canvas);
        } else {
            super.onDraw(canvas);
        }
        canvas.restoreToCount(save);
    }
}
