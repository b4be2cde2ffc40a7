/*
 * Plain data for one About row: title resource, right icon (the arrow by default), target URL, and
 * whether the full-width separator is drawn.
 */
package com.miui.miuibbs.business.about;

import com.miui.miuibbs.R;

public class AboutListItem {

    public int mNameResId;
    public int mRightIconResId = R.drawable.arrow_right;
    public String mJumpUrl;
    public boolean mIsLongLine = false;

    public AboutListItem() {
    }

    public AboutListItem(int nameResId, int rightIconResId, String jumpUrl, boolean isLongLine) {
        mNameResId = nameResId;
        mRightIconResId = rightIconResId;
        mJumpUrl = jumpUrl;
        mIsLongLine = isLongLine;
    }
}
