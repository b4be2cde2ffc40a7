/*
 * Holds the custom permission name required to receive push messages.
 */
package com.miui.miuibbs;

public final class Manifest {
    public static final class permission {
        /**
         * 小米推送权限
         */
        public static final String MIPUSH_RECEIVE = "com.miui.enbbs.permission.MIPUSH_RECEIVE";
    }
}
