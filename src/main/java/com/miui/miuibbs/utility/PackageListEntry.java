/*
 * Wraps entries for a package list, with two shared sentinel entries, LIVE_TALK and MI_SIM, whose
 * object is null. Each getter checks the sentinels by identity first and otherwise treats object
 * as a PackageInfo, taking the title, icon and fid from it.
 */
package com.miui.miuibbs.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.Feedback;

import java.util.ArrayList;
import java.util.Collection;

public class PackageListEntry {
    /**
     * The sentinels are recognised only by reference, so a fresh entry built with null is not one
     * of them.
     */
    public static PackageListEntry LIVE_TALK = new PackageListEntry(null);
    public static PackageListEntry MI_SIM = new PackageListEntry(null);

    public final Object object;

    public PackageListEntry(Object o) {
        object = o;
    }

    public static ArrayList<PackageListEntry> asList(final Collection<?> c) {
        if (c == null) {
            return null;
        }

        ArrayList<PackageListEntry> list = new ArrayList<>();
        for (Object o : c) {
            list.add(new PackageListEntry(o));
        }
        return list;
    }

    public CharSequence getTitle(Context context) {
        if (this == LIVE_TALK) {
            return context.getString(R.string.sub_feedback_livetalk);
        }
        else if (this == MI_SIM) {
            return context.getString(R.string.sub_feedback_mi_sim);
        }
        else {
            // Any non-sentinel entry must wrap a PackageInfo: another type fails the cast, and a
            // null object fails when applicationInfo is read.
            ApplicationInfo ai = ((PackageInfo) object).applicationInfo;
            if ("com.android.systemui".equals(ai.packageName)) {
                return context.getString(R.string.sub_feedback_systemui);
            }

            // systemui and keyguard get app string titles instead of their package labels; every
            // other package uses its own label.
            if ("com.android.keyguard".equals(ai.packageName)) {
                return context.getString(R.string.sub_feedback_screenlock);
            }

            return ai.loadLabel(context.getPackageManager());
        }
    }

    public Drawable getDrawable(Context context) {
        Resources res = context.getResources();
        if (this == LIVE_TALK) {
            return res.getDrawable(R.drawable.live_talk);
        }
        else if (this == MI_SIM) {
            return res.getDrawable(R.drawable.mi_sim);
        }
        else {
            ApplicationInfo ai = ((PackageInfo) object).applicationInfo;
            // Only keyguard swaps in a bundled drawable, so systemui still shows its installed app
            // icon.
            if ("com.android.keyguard".equals(ai.packageName)) {
                return res.getDrawable(R.drawable.screen_lock);
            }

            return ai.loadIcon(context.getPackageManager());
        }
    }

    public String getFid() {
        if (this == LIVE_TALK) {
            return Feedback.FID_FEEDBACK_LIVETALK;
        }
        else if (this == MI_SIM) {
            return "638";
        }
        else {
            // For real packages the fid is looked up by package name through
            // Feedback.getIdForPackage.
            return Feedback.getIdForPackage(((PackageInfo) object).packageName);
        }
    }
}
