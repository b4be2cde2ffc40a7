/*
 * Places children left to right in rows, wrapping to a new row when a child would pass the right
 * padding, with configurable horizontal and vertical gaps. onMeasure measures each child at its
 * own desired size, then computes every child's position and the row count, and derives the
 * container height from them. onLayout reuses the positions cached by the measure pass. A child's
 * top is computed from its own height, while the container height uses the first child's height,
 * so rows line up only when all children share one height.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.miui.miuibbs.R;

public class HorizontalFallWaterLayout extends SimpleListView {
    private class ChildPosition {
        public ChildPosition(int left, int right, int top, int bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        public int left;
        public int right;
        public int top;
        public int bottom;
    }

    /**
     * Fallback gap in pixels when the horizontal or vertical gap attribute is not set.
     */
    private static final int DEFAULT_PADDING_VALUE = 99;
    /**
     * Filled during measurement and reused by onLayout, so its length must still match the child
     * count at layout time.
     */
    private ChildPosition childrenPosition[];
    private int childPaddingLeft;
    private int childPaddingTop;
    /**
     * Spec size of the width, used both as the measured width and as the wrap limit.
     */
    private int maxWidth;
    /**
     * Number of rows used by the last position pass; starts at 1 even with no children.
     */
    private int row;

    public HorizontalFallWaterLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public HorizontalFallWaterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HorizontalFallWaterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }
    
    private void init(AttributeSet attrs, int defStyleAttr) {
        TypedArray horizontalFallWaterLayout = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.HorizontalFallWaterLayout, defStyleAttr, 0);
        // Attribute index 0 is the horizontal gap between children and index 1 is the vertical gap
        // between rows.
        childPaddingLeft = horizontalFallWaterLayout.getDimensionPixelOffset(0, DEFAULT_PADDING_VALUE);
        childPaddingTop = horizontalFallWaterLayout.getDimensionPixelOffset(1, DEFAULT_PADDING_VALUE);
        horizontalFallWaterLayout.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        maxWidth = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            View childView = getChildAt(index);
            // Both specs are 0, that is UNSPECIFIED mode with size 0, so each child takes its own
            // desired size regardless of the container width.
            childView.measure(0, 0);
        }

        setMeasuredDimension(maxWidth, getContainerHeight());
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Normally onMeasure has already filled the array; this only covers a layout pass with no
        // prior measure.
        if (childrenPosition == null) {
            calculateChildViewPosition();
        }
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).layout(childrenPosition[index].left, childrenPosition[index].top, childrenPosition[index].right,
                    childrenPosition[index].bottom);
        }
    }

    private int getContainerHeight() {
        calculateChildViewPosition();
        int height = 0;

        if (getChildCount() != 0)
            height = getChildAt(0).getMeasuredHeight();
        // Example: padding 10 top and bottom, 2 rows, child height 40, vertical gap 8 gives 10 +
        // 80 + 8 + 10 = 108. With no children, row stays 1 and height 0, leaving only the padding.
        return getPaddingTop() + row * height + childPaddingTop * (row - 1) + getPaddingBottom();
    }

    // Lays children out left to right, wrapping to a new row when the right padding would be exceeded.
    private void calculateChildViewPosition() {
        int childCount = getChildCount();
        childrenPosition = new ChildPosition[childCount];
        int childLeft = 0;
        int childTop = 0;
        int childRight = 0;
        int childBottom = 0;
        row = 1;

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            int width = childView.getMeasuredWidth();
            int height = childView.getMeasuredHeight();
            if (i == 0) {
                childLeft = getPaddingLeft();
            } else {
                // Each child after the first starts one horizontal gap to the right of the
                // previous child's right edge, which after a wrap is the right edge on the new
                // row.
                childLeft = childRight + childPaddingLeft;
            }
            childRight = childLeft + width;
            // Example: row 3, padding top 10, gap 8, height 40 gives 10 + 16 + 80 = 106.
            childTop = getPaddingTop() + childPaddingTop * (row - 1) + (row - 1) * height;
            childBottom = childTop + height;
            // Example: maxWidth 300, padding right 10, a 100-wide child starting at 200 ends at
            // 300, and 310 > 300, so it moves to the left padding of the next row.
            if (childRight + getPaddingRight() > maxWidth) {
                row++;
                childLeft = getPaddingLeft();
                childRight = childLeft + width;
                childTop = getPaddingTop() + childPaddingTop * (row - 1) + (row - 1) * height;
                childBottom = childTop + height;
            }
            childrenPosition[i] = new ChildPosition(childLeft, childRight, childTop, childBottom);
        }

    }

}
