/*
 * Reads window and screen measurements for layout code. The real display height and the status bar
 * height are obtained through reflection, and a failed lookup is logged and reported as 0 or -1
 * instead of thrown. getBottomStatusHeight subtracts PxUtil's usable screen height from the real
 * display height to get the space taken by bars below the content.
 */
package com.miui.miuibbs.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class ViewUtils {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_TOP = 2;
    public static final int DIRECTION_RIGHT = 3;
    public static final int DIRECTION_BOTTOM = 4;
    /**
     * Check if layout is RTL
     */
    public static boolean isLayoutRtl(View view) {
            return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static int getRealDisplayHeight(Context mContext) {
        int dpi = 0;
        WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Class c;
        try {
            c = Class.forName("android.view.Display");
            // getRealMetrics fills displayMetrics with the full display size; if the lookup or
            // call fails, dpi keeps 0.
            Method method = c.getMethod("getRealMetrics",DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            dpi = displayMetrics.heightPixels;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return dpi;

    }

    /**
     * If getRealDisplayHeight fails and returns 0, this result is zero or negative.
     */
    public static int getBottomStatusHeight(Context mContext) {
        int totalHeight = getRealDisplayHeight(mContext);
        int contentHeight = PxUtil.getScreenHeight(mContext);
        return totalHeight-contentHeight;
    }

    public static int getTitleHeight(Activity mActivity) {
        // Top of the content view inside the window; it reads 0 until that view has been laid out.
        return mActivity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
    }

    public static int getStatusHeight(Context mContext) {
        int statusHeight = -1;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            // The internal dimen id is read from a static field and turned into pixels for this
            // context; any failure leaves the result at -1.
            int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusHeight = mContext.getResources().getDimensionPixelSize(height);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }
}
