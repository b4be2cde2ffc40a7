/*
 * App record whose package key maps to packageName, since package is a Java keyword; only ex and
 * downloadUrl have getters.
 */
package com.miui.miuibbs.model;

import com.google.gson.annotations.SerializedName;

public class AppInfo {
    public static final String START_APP_FLAGS = "startAppFlags";
    @SerializedName("package")
    private String packageName;

    private String ex;
    private String name;
    private String downloadUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getEx() {
        return ex;
    }
}
