package com.miui.miuibbs;

/**
 * Shared bundle keys and view modes for the forum view screen.
 */
public interface ForumViewController {
    public static final String VIEW_MODE = "view_mode";
    public static final String PARAMS = "params";

    public enum ViewMode {
        TOPIC_LIST, LINK_VIEW, TOPIC_VIEW
    }
}
