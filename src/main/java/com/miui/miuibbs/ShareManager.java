/*
 * Counts how many packages from a fixed preferred list are installed on the device.
 */
package com.miui.miuibbs;

import android.content.Context;

import com.miui.miuibbs.utility.Util;

import java.util.ArrayList;

public class ShareManager {
    public static ArrayList<String> sPreferredPackages = new ArrayList<String>() {
        {
            add("com.tencent.mm");
            add("com.sina.weibo");
        }
    };

    /**
     * Adds one for each listed package found, so the result ranges from zero to the list size.
     */
    public static int getPreferredSize(Context context) {
        int size = 0;
        for (String pkg : sPreferredPackages)
            if (Util.hasPackage(context, pkg))
                ++size;
        return size;
    }
}
