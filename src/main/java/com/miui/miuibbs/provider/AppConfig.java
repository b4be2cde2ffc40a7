/*
 * Groups the app's settings into one object: the ad, forum, thread and URL configs plus a version
 * number and a last-update time. The constructor fills everything except the last-update time, and
 * each part can then be swapped through its setter.
 */
package com.miui.miuibbs.provider;

public class AppConfig {

    private AdConfig adConfig;
    private ForumConfig forumConfig;
    /**
     * The constructor does not set this, so it reads 0 until setLastUpdate is called.
     */
    private long mLastUpdate;
    private ThreadConfig threadConfig;
    private UrlConfig urlConfig;
    private int version;

    /**
     * Each argument is stored as given, with no null check, so any of the getters can return null.
     */
    public AppConfig(AdConfig adConfig, ForumConfig forumConfig,
            ThreadConfig threadConfig, UrlConfig urlConfig, int version) {
        this.adConfig = adConfig;
        this.forumConfig = forumConfig;
        this.threadConfig = threadConfig;
        this.urlConfig = urlConfig;
        this.version = version;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public ForumConfig getForumConfig() {
        return forumConfig;
    }

    public void setForumConfig(ForumConfig forumConfig) {
        this.forumConfig = forumConfig;
    }

    public long getLastUpdate() {
        return mLastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.mLastUpdate = lastUpdate;
    }

    public ThreadConfig getThreadConfig() {
        return threadConfig;
    }

    public void setThreadConfig(ThreadConfig threadConfig) {
        this.threadConfig = threadConfig;
    }

    public UrlConfig getUrlConfig() {
        return urlConfig;
    }

    public void setUrlConfig(UrlConfig urlConfig) {
        this.urlConfig = urlConfig;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
