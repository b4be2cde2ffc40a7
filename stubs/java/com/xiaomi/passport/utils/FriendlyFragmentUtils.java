// Stand-in for the sign-in SDK's fragment helper: puts a screen into a container.
package com.xiaomi.passport.utils;

import android.app.Fragment;
import android.app.FragmentManager;

public final class FriendlyFragmentUtils {

    private FriendlyFragmentUtils() {
    }

    /** Replaces what the container shows, so a recreated activity does not show a screen twice. */
    public static void addFragment(FragmentManager manager, int containerId, Fragment fragment) {
        manager.beginTransaction().replace(containerId, fragment).commit();
    }
}
