/*
 * Base activity that wraps the context with Calligraphy when not on MIUI, applies the navigation
 * style once attached to a window, and records page start and end under getTag().
 */
package com.miui.miuibbs.activity;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.util.CompatUtils;
import com.miui.miuibbs.utility.Util;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity基类，在非MIUI系统上为子Activity配置全局字体Calligraphy，并统计页面访问
 */
public abstract class FullScreenActivity extends AppCompatActivity implements ITag {
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        CompatUtils.initNavigationStyle(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(!Build.IS_MIUI ? CalligraphyContextWrapper.wrap(newBase) : newBase);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the CTA prompt is still required no statistics are recorded, and onPause applies
        // the same check so start and end stay paired.
        if (Util.needCtaPrompt(this)) {
            return;
        }
        BBSMiStatInterface.recordPageStart(this, getTag());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Util.needCtaPrompt(this)) {
            return;
        }

        BBSMiStatInterface.recordPageEnd();
    }
}
