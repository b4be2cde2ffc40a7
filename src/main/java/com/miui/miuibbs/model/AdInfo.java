/*
 * Wrapper whose only content is one AdData, read through getData.
 */
package com.miui.miuibbs.model;

public class AdInfo {
    private AdData data;

    public AdData getData() {
        return data;
    }
}
