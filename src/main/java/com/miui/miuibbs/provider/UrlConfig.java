/*
 * Holds a list of deep-link strings. The constructor and setter store the given list reference as
 * is, and the getter returns that same list.
 */
package com.miui.miuibbs.provider;

import java.util.List;

public class UrlConfig {

    private List<String> deepLinkList;

    public UrlConfig(List<String> deepLinkList) {
        this.deepLinkList = deepLinkList;
    }

    public List<String> getDeepLinkList() {
        return deepLinkList;
    }

    public void setDeepLinkList(List<String> deepLinkList) {
        this.deepLinkList = deepLinkList;
    }
}
