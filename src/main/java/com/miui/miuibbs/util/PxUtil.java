/*
 * Converts between screen pixels and density-independent (dp) or scale-independent (sp) units
 * using the context's display metrics, and reports the screen size and the widest a message input
 * may be.
 */
package com.miui.miuibbs.util;

import android.content.Context;

import com.miui.miuibbs.R;

public class PxUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getEditTextMaxWidth(Context context){
        // Subtracts the padding dimension twice, once for each side; for example, a 1080 px screen
        // with 24 px padding gives 1032.
        return getScreenWidth(context) - context.getResources().getDimensionPixelOffset(R.dimen.message_input_area_padding_vertical) * 2;
    }

    public static int px2dp(Context context, float pxValue) {
        float tScale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer; for
        // example, 100 px at density 3.0 gives 33.33, which becomes 33, while 101 px gives 33.67,
        // which becomes 34.
        return (int) (pxValue / tScale + 0.5f);
    };

    public static int dp2px(Context context, float dpValue) {
        float tScale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * tScale + 0.5f);
    };

    public static int px2sp(Context context, float pxValue) {
        // scaledDensity includes the user's font-size setting, so sp results follow that
        // preference while dp results do not.
        float tFontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / tFontScale + 0.5f);
    };
    public static int sp2px(Context context, float spValue) {
        float tFontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * tFontScale + 0.5f);
    };
}
