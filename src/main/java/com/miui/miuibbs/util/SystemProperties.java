/*
 * Gives app code one entry point for system properties; Build reads its flags through it.
 */
package com.miui.miuibbs.util;

/**
 * Reads system properties through the platform's hidden SystemProperties class.
 */
public class SystemProperties {

    /**
     * Returns "" when the property is not set.
     */
    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }
}
