/*
 * Holds the string constants for ad requests: a REST path, query keys, and values naming where an
 * ad is placed. It also holds two request timeouts in milliseconds. The nested classes only group
 * names and hold no state.
 */
package com.miui.miuibbs.constant;

public class AdConstant {
    public class Path {
        public static final String ADVERTISING = "/restful/advertising";
    }

    public class Key {
        public static final String SELECT = "select";
        public static final String AD_FID = "availableForums.id";
        public static final String AD_TID = "availableThreads.id";
        public static final String TYPE = "type";
        public static final String RANDOM = "random";
        public static final String LIMIT = "limit";
        public static final String CLIENT_INFO = "clientInfo";
        public static final String AVAILABLE = "available";
    }

    public class Param {
        public static final String SELECTION_DATA = "data";
        public static final String SELECTION_DRURATION = "duration";
        public static final String AD_TYPE_SPLASH = "splash";
        public static final String AD_TYPE_TAB1 = "tab1";
        public static final String AD_TYPE_TAB1_1 = "tab1-1";
        public static final String AD_TYPE_TAB2 = "tab2";
        public static final String AD_TYPE_FORUM = "forum";
        public static final String AD_TYPE_THREAD = "thread";
        public static final String AD_TYPE_THREAD_GOOD = "threadGood";
        public static final String AD_TYPE_TAB1_BANNER = "tab1-banner";
    }

    /**
     * The value is in milliseconds, so 2 * 1000 gives the splash ad request a two-second limit,
     * and the switch request below gets one second.
     */
    public static final int SPLASH_AD_REQ_TIMEOUT = 2 * 1000;
    public static final int SWITCH_AD_REQ_TIMEOUT = 1 * 1000;
}
