package com.miui.miuibbs;

/**
 * Shared bundle keys, view modes and navigation of the forum view screen.
 */
public interface ForumViewController {
    public static final String VIEW_MODE = "view_mode";
    public static final String PARAMS = "params";

    void showTopic(String tid);

    void showPost(String tid, String pid);

    void viewForum(String fid);

    public enum ViewMode {
        TOPIC_LIST, LINK_VIEW, TOPIC_VIEW
    }
}
