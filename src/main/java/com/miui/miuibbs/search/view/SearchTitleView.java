/*
 * Builds a heading row in code, as a horizontal layout with a title TextView and an ImageView. The
 * title takes all the spare width, and the icon stays hidden until an icon resource is set.
 * Callers set the title and the icon by resource id and attach a click listener to the icon alone.
 */
package com.miui.miuibbs.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Heading row of a search section: the title on the left and an optional icon (e.g. "refresh")
 * on the right. The icon shows only once setIcon has been called.
 */
public class SearchTitleView extends LinearLayout {

    private TextView mTitle;
    private ImageView mIcon;

    public SearchTitleView(Context context) {
        this(context, null);
    }

    public SearchTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTitle = new TextView(context);
        // Width 0 with weight 1 gives the title all the width the icon leaves. This keeps the icon
        // at the right edge, and a long title cannot push it out of the row.
        addView(mTitle, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mIcon = new ImageView(context);
        // GONE rather than INVISIBLE, so a row without an icon gives the title the full width.
        mIcon.setVisibility(GONE);
        addView(mIcon, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setIcon(int resId) {
        mIcon.setImageResource(resId);
        mIcon.setVisibility(VISIBLE);
    }

    public void setOnIconClickListener(OnClickListener listener) {
        // A listener attached before setIcon is kept, but a GONE view takes no clicks, so it fires
        // only once the icon is shown.
        mIcon.setOnClickListener(listener);
    }
}
