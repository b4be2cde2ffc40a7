/*
 * A value preference row that also shows a user avatar. loadAvatar records the uid and loads at
 * once if the row's image view is bound. onBindView finds the image view again on each bind and
 * reloads the recorded uid, so an avatar requested before the row is shown appears once it is
 * bound.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.UiUtil;

import miui.widget.ValuePreference;

public class ImageValuePreference extends ValuePreference {
    private ImageView mImageView;
    private String mUid;

    public ImageValuePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageValuePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.imageValuePreferenceStyle);
    }

    public ImageValuePreference(Context context) {
        this(context, null);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mImageView = (ImageView) view.findViewById(R.id.Image_right);
        if (mUid != null) {
            // Rebinds load without forcing a refresh, leaving any forced refresh to explicit
            // loadAvatar calls.
            loadAvatar(mUid, false);
        }
    }
    
    public void loadAvatar(String uid, boolean refresh) {
        mUid = uid;
        if (mImageView != null) {
            UiUtil.loadUserAvater(mImageView, uid, refresh);
        }
    }
    
    public void cancelLoadAvatar() {
        // Before the first bind there is no image view, so there is nothing to cancel.
        if (mImageView != null) {
            UiUtil.cancelImageLoad(mImageView);
        }
    }
}
