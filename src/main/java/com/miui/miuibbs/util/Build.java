/*
 * Extends the platform Build so callers read the platform fields and the extra flags from one
 * class. Every flag is a static final computed once, when the class loads, from system properties,
 * DEVICE or MODEL, so later changes to those values go unseen. Device flags compare exact device
 * or model strings. Some flags join a device check with a model test because one device string
 * covers several models.
 */
package com.miui.miuibbs.util;

import android.text.TextUtils;

/**
 * The platform's build fields plus the vendor's system version and device flags. The system
 * version comes from system properties, so setting them plays another device.
 */
public class Build extends android.os.Build {

    /**
     * Subclassing the platform VERSION keeps fields such as SDK_INT and INCREMENTAL reachable
     * through this nested class next to MIUI_INT.
     */
    public static class VERSION extends android.os.Build.VERSION {
        /**
         * The vendor system's version code, 0 on other systems.
         */
        public static final int MIUI_INT = parseInt(SystemProperties.get("ro.miui.ui.version.code"));
    }

    /**
     * Set when the vendor's system version name is present.
     */
    public static final boolean IS_MIUI = !TextUtils.isEmpty(SystemProperties.get("ro.miui.ui.version.name"));

    /**
     * Alpha builds mark their device variant with "_alpha"; development builds carry a plain
     * "X.Y.Z" incremental version, stable ones a "V..." one.
     */
    public static final boolean IS_ALPHA_BUILD = SystemProperties.get("ro.product.mod_device").endsWith("_alpha");
    public static final boolean IS_DEVELOPMENT_VERSION = !IS_ALPHA_BUILD
            && String.valueOf(VERSION.INCREMENTAL).matches("\\d+\\.\\d+\\.\\d+");

    public static final boolean IS_MIONE = isDevice("mione", "mione_plus");
    public static final boolean IS_MI1S = isModel("MI 1S", "MI 1SC");
    public static final boolean IS_MITWO = isDevice("aries", "taurus", "taurus_td");
    public static final boolean IS_MI2A = isDevice("taurus", "taurus_td");
    /**
     * && binds tighter than ||, so this reads as pisces, or cancro with a model starting "MI 3".
     */
    public static final boolean IS_MITHREE = isDevice("pisces") || isDevice("cancro") && modelStartsWith("MI 3");
    public static final boolean IS_MITHREE_TDSCDMA = isDevice("pisces");
    public static final boolean IS_MITHREE_CDMA = IS_MITHREE && isModel("MI 3C");
    /**
     * The device string "cancro" is shared with IS_MITHREE; the model prefix decides which of the
     * two flags is set.
     */
    public static final boolean IS_MIFOUR = isDevice("cancro") && modelStartsWith("MI 4");
    public static final boolean IS_MIFOUR_CDMA = IS_MIFOUR && isModel("MI 4C");
    public static final boolean IS_MIFOUR_LTE_CM = IS_MIFOUR && isModel("MI 4LTE-CM");
    public static final boolean IS_MIFOUR_LTE_CU = IS_MIFOUR && isModel("MI 4LTE-CU");
    public static final boolean IS_MIFOUR_LTE_CT = IS_MIFOUR && isModel("MI 4LTE-CT");
    public static final boolean IS_HONGMI_TWO_S = isDevice("HM2014011");
    /**
     * HM2014011 appears here and in IS_HONGMI_TWO_S, so that device sets both flags.
     */
    public static final boolean IS_HONGMI_TWO = isDevice("HM2013022", "HM2013023", "HM2014011", "HM2014012");
    public static final boolean IS_HONGMI_TWOS_LTE_MTK = isDevice("HM2014501");
    public static final boolean IS_HONGMI_TWOX_CM = isDevice("HM2014812");
    public static final boolean IS_HONGMI_TWOX_CT = isDevice("HM2014821");
    public static final boolean IS_HONGMI_TWOX = isDevice("HM2014811", "HM2014812", "HM2014821");
    public static final boolean IS_HONGMI_THREE = isDevice("lcsh92_wet_jb9", "lcsh92_wet_tdd");
    public static final boolean IS_HONGMI_THREE_LTE = isDevice("dior");

    /**
     * The literal is the receiver of equals, so a null DEVICE gives false and does not throw.
     */
    private static boolean isDevice(String... devices) {
        for (String device : devices) {
            if (device.equals(DEVICE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same pattern as isDevice, matched against MODEL; a null MODEL gives false.
     */
    private static boolean isModel(String... models) {
        for (String model : models) {
            if (model.equals(MODEL)) {
                return true;
            }
        }
        return false;
    }

    private static boolean modelStartsWith(String prefix) {
        // The explicit null check is needed because here MODEL is the receiver.
        return MODEL != null && MODEL.startsWith(prefix);
    }

    /**
     * Any text that is not a decimal int, an unset property included, becomes 0, so class loading
     * never fails on a bad property.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
