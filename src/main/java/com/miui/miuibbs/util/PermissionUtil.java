/*
 * Checks a runtime permission and requests it only when it is missing, sending the answer to an
 * activity or to a fragment. The boolean return tells the caller to wait for the result callback
 * (true) or to go ahead now (false).
 */
package com.miui.miuibbs.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    public static boolean checkPermission(Context context, String permission) {
        // On platforms without runtime permissions, install-time grants report as granted.
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when the permission was missing and a request went out; the result then
     * arrives in the activity's onRequestPermissionsResult under requestCode.
     */
    public static boolean checkAndRequestPermission(Activity activity, String permission,
                                                    int requestCode) {
        if (checkPermission(activity, permission)) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return true;
    }

    /**
     * As above, but the result arrives in the fragment's onRequestPermissionsResult.
     */
    public static boolean checkAndRequestPermission(Fragment fragment, String permission,
                                                    int requestCode) {
        // The check runs against the host activity, so the fragment must be attached when this is
        // called.
        if (checkPermission(fragment.getActivity(), permission)) {
            return false;
        }
        // Requesting through the fragment, not its activity, is what sends the callback to the
        // fragment under requestCode.
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return true;
    }
}
