/*
 * Image view whose only addition is setDefaultImageResId, a named way to show a drawable resource
 * before the real thumbnail is set.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for an attachment thumbnail. It shows a default image until the thumbnail is set.
 */
public class ThumbnailView extends ImageView {

    public ThumbnailView(Context context) {
        super(context);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImageResId(int resId) {
        // Any image set afterwards replaces this one.
        setImageResource(resId);
    }
}
