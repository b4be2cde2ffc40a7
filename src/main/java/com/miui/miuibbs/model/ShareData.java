/*
 * Has no setters and no constructor arguments, so its fields come only from the deserialized JSON,
 * and any key missing there reads back as null. The description is read through getDesctiption.
 */
package com.miui.miuibbs.model;

/**
 * What a web page asks to share through the JS bridge, filled by Gson.
 */
public class ShareData {
    private String url;
    private String title;
    private String imageUrl;
    private String description;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDesctiption() {
        return description;
    }
}
