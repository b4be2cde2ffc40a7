/*
 * Wraps a single device Forum reference that can be replaced after construction.
 */
package com.miui.miuibbs.provider;

public class ForumConfig {
    private Forum deviceForum;

    public ForumConfig(Forum deviceForum) {
        this.deviceForum = deviceForum;
    }

    public Forum getDeviceForum() {
        return deviceForum;
    }

    public void setDeviceForum(Forum deviceForum) {
        this.deviceForum = deviceForum;
    }
}
