/*
 * Read-only once Gson has set title and url; ForumStickyAdapter shows the title, one per row.
 */
package com.miui.miuibbs.provider;

/**
 * One sticky topic of a forum page (SectionInfo.sticky), filled by Gson.
 */
public class ForumStickyInfo {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
