/*
 * Small helpers for platform-version differences and for finding the Activity behind a view.
 */
package com.miui.miuibbs.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

public class CompatUtils {

    /**
     * Where the platform can draw dark navigation buttons, the navigation bar is made white with
     * dark buttons.
     */
    public static void initNavigationStyle(Activity activity) {
        // The light navigation bar flag exists only from API 26 (O); on earlier versions this
        // method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Window window = activity.getWindow();
            window.setNavigationBarColor(Color.WHITE);
            View decor = window.getDecorView();
            // OR-ing with the current value keeps any system UI flags the decor already has.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * The activity the view's context wraps, or null when there is none.
     */
    public static Activity getActivity(View view) {
        Context context = view.getContext();
        // A view's context can be a chain of wrappers, such as a theme wrapper around an Activity.
        // Each base context is unwrapped until an Activity appears or a context is no wrapper at
        // all, e.g. the application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isActivityDestroyed(Activity activity) {
        // Activity.isDestroyed needs API 17 or later.
        return activity.isDestroyed();
    }
}
