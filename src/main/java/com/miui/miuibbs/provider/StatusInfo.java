/*
 * Extends BizResult with an on/off type string. The constants name the "type" and "error" keys and
 * their expected values.
 */
package com.miui.miuibbs.provider;

import com.miui.miuibbs.api.BizResult;

public class StatusInfo extends BizResult {
    public static final String TYPE_OFF = "off";
    public static final String TYPE_ON = "on";

    public static final String ERROR = "error";
    public static final String ERROR_0 = "0";
    public static final String ERROR_1 = "1";

    public static final String TYPE = "type";

    private String type;

    public String getType() {
        return type;
    }
}
