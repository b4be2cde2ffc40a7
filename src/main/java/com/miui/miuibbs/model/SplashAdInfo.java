/*
 * Pairs one AdData with a display duration, both stored unchanged from the constructor, and turns
 * the ad's title and summary into analytics attributes. DEFAULT_AD_DURATION is only a constant
 * here; the constructor does not fall back to it.
 */
package com.miui.miuibbs.model;

import com.miui.miuibbs.constant.Analytics;

import java.util.HashMap;
import java.util.Map;

public class SplashAdInfo {
    public static final int DEFAULT_AD_DURATION = 5000;
    private AdData data;
    private int duration;

    public SplashAdInfo(AdData data, int duration) {
        this.data = data;
        this.duration = duration;
    }

    public AdData getData() {
        return data;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Returns null when data is null; otherwise a new map holding only the non-null ones of title
     * and summary, so it may be empty.
     */
    public Map<String, String> getAnalyticsAttribute() {
        HashMap<String, String> attributes = null;
        if (data != null) {
            attributes = new HashMap<String, String>();
            if (data.getTitle() != null) {
                attributes.put(Analytics.Attribute.AD_TITLE, data.getTitle());
            }
            if (data.getSummary() != null) {
                attributes.put(Analytics.Attribute.AD_SUMMARY, data.getSummary());
            }
        }
        return attributes;
    }
}
