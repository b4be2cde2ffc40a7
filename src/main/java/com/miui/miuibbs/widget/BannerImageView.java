/*
 * Builds a banner page in code as a FrameLayout. The picture fills the frame, and the ad hint text
 * sits above it at the top right, hidden by default. The fields are public so the owner can load
 * the picture and toggle the hint directly.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.miuibbs.R;

/**
 * One banner page: the picture filling the page, and an "ad" mark in its top right corner that
 * the owner shows only for ad banners.
 */
public class BannerImageView extends FrameLayout {

    public ImageView imageView;
    public TextView tvAdHint;

    public BannerImageView(Context context) {
        super(context);
        imageView = new ImageView(context);
        // CENTER_CROP fills the page without distortion and cuts off whatever overflows.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tvAdHint = new TextView(context);
        tvAdHint.setText(R.string.ad_hint);
        tvAdHint.setVisibility(GONE);
        // Added after the picture, so the hint draws on top of it.
        addView(tvAdHint, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }
}
