/*
 * Wraps each activity's base context with Calligraphy except on MIUI builds, and reports page
 * start and end to MiStat, naming the page with the subclass's getTag().
 */
package com.miui.miuibbs.activity;

import android.app.Activity;
import android.content.Context;

import com.miui.miuibbs.util.Build;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends Activity implements ITag {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Build.IS_MIUI ? newBase : CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MiStatInterface.recordPageStart(this, getTag());
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }
}
