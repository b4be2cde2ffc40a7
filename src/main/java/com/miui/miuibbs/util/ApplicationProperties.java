/*
 * Looks up one meta-data entry declared on the application and returns it as text, whatever type
 * the manifest gave the value.
 */
package com.miui.miuibbs.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.miui.miuibbs.BbsApplication;

/**
 * Reads values declared as meta-data on the application in the manifest.
 */
public class ApplicationProperties {

    /**
     * A null context uses the application context. Returns null when the key is not declared.
     */
    public static String get(Context context, String key) {
        if (context == null) {
            context = BbsApplication.getContext();
        }
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the application declares no meta-data at all, so it is checked
            // before the lookup.
            Object value = metaData == null ? null : metaData.get(key);
            // Values that are not strings come back through toString, e.g. an integer 5 gives "5".
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only when the app's own package name is not found; the result is the same as
            // for an undeclared key.
            return null;
        }
    }
}
