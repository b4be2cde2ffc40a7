/*
 * Draws a caller-set number over the image's top right corner, inside the padding, after the image
 * itself. setNum stores the text and asks for a redraw, and onDraw skips the number while it is
 * empty.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An image button that draws a number (e.g. the reply count) at its top right corner.
 */
public class NumberImageView extends ImageView {

    private static final float TEXT_SIZE_SP = 10;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mNum;

    public NumberImageView(Context context) {
        this(context, null);
    }

    public NumberImageView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public NumberImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The size follows the user's font scale; e.g. 10sp at a scaled density of 2 is 20px.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        // Right alignment makes the x passed to drawText the text's right end, so longer numbers
        // grow to the left.
        mPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * An empty or null number draws nothing.
     */
    public void setNum(String num) {
        mNum = num;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so that the number stays on top of it.
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(mNum)) {
            // Baseline one text height below the top padding, right-aligned to the right padding.
            canvas.drawText(mNum, getWidth() - getPaddingRight(),
                    getPaddingTop() - mPaint.ascent(), mPaint);
        }
    }
}
