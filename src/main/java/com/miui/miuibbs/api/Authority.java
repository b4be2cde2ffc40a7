/*
 * Two host name constants, one for API calls and one for the site.
 */
package com.miui.miuibbs.api;

public class Authority {

    public static final String API = "api.en.vendor.example";
    public static final String MIUI = "en.vendor.example";

}
