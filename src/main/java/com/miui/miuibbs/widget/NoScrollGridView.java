/*
 * Measures with a huge AT_MOST height so the grid takes the height of all its rows and an outer
 * scroller does the scrolling. It also forwards visibility changes, of itself or of any ancestor,
 * to an optional listener as either shown or hidden.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * GridView that is as tall as all its rows, for use inside another scrolling view. It tells a
 * listener when it (or an ancestor) becomes visible or hidden.
 */
public class NoScrollGridView extends GridView {

    private OnVisibilityListener mVisibilityListener;

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec can carry, so every row is measured.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Only the height spec is replaced; the parent's width spec is kept.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    public void setVisibilityListener(OnVisibilityListener listener) {
        mVisibilityListener = listener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only some owners set a listener.
        if (mVisibilityListener != null) {
            // INVISIBLE and GONE both count as hidden. changedView may be an ancestor, so this can
            // fire even when the grid's own visibility did not change.
            if (visibility == VISIBLE) {
                mVisibilityListener.onViewVisiable();
            } else {
                mVisibilityListener.onViewInvisiable();
            }
        }
    }

    public interface OnVisibilityListener {
        void onViewVisiable();

        void onViewInvisiable();
    }
}
