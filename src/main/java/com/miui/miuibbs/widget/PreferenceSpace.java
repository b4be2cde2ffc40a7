/*
 * A preference row with no behaviour of its own that paints its bound view with the
 * background_holo_light color. The two-argument constructor supplies preferenceSpaceStyle as the
 * default style attribute, and the one-argument constructor passes through it.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.miui.miuibbs.R;

public class PreferenceSpace extends Preference {
    public PreferenceSpace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PreferenceSpace(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceSpaceStyle);
    }

    public PreferenceSpace(Context context) {
        this(context, null);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The color is applied after the base binding, so it replaces any background set by the
        // style.
        view.setBackgroundColor(view.getContext().getResources().getColor(R.color.background_holo_light));
    }
}
