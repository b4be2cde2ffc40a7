/*
 * Holds the event names used for usage statistics, grouped as attribute names, event keys and
 * event categories. Callers pair a Category with a Key when they record a count or a calculated
 * event, as ForumFragment does with FORUM and ROLL. The fields are static but not final, so any
 * code can reassign one, and every later event would then use the new name.
 */
package com.miui.miuibbs.constant;

public class Analytics {
    public static class Attribute {
        public static String AD_TITLE = "ad_title";
        public static String AD_SUMMARY = "ad_summary";
    }

    public static class Key {
        public static String CHECK_IN_BUTTON_CLICK = "click_check_in";
        public static String CHECK_IN_POP_BUTTON_CLICK = "click_pop_url";
        public static String AD_VIEW_DURATION = "ad_view_duration";
        public static String AD_VIEW = "ad_view";
        public static String AD_CLICK = "click_ad";
        public static String AD_IGNORE = "ad_ignore";
        public static String AD_TIMEOUT = "ad_timeout";
        public static String VIEW_RECOMMEND = "view_recommend";
        public static String CLICK_RECOMMEND = "click_recommend";
        public static String REFRESH = "refresh";
        public static String CLICK_LEFT_ICON = "click_lefticon";
        public static String CLICK_RIGHT_ICON = "click_righticon";
        /**
         * ForumFragment also uses this as a prefix with a row index appended, so an upward scroll
         * past index 4 is recorded as view5.
         */
        public static String VIEW = "view";
        /**
         * ForumFragment appends "_0" and the tapped position to this key, so position 3 on the tab
         * grid becomes click_03 and position 12 becomes click_012.
         */
        public static String CLICK = "click";
        public static String RESIDENCE_TIME = "residence_time";
        public static String ROLL = "roll";
        public static String SLIDE = "slide";
        /**
         * Paired with FORUM for the time spent on the forum screen, sent as whole seconds.
         */
        public static String TIME = "time";
        public static String CLICK_POST = "click_post";
        public static String CLICK_FORUM = "click_froum";
        public static String CLICK_POST_COMFIRM = "click_post_confirm";
        public static String CLICK_SECTION = "click_section";
        public static String CLICK_MORE = "click_more";
        public static String CLICK_SCREEN = "click_screen";
        public static String FEATURED = "Featured";
        public static String LASTEST = "lastest";
        public static String REWARDING = "Rewarding";
        public static String POST_CLICK = "postclick";
    }

    /**
     * Categories name the screen area an event comes from: the forum screen uses FORUM for the
     * page as a whole, NAVIGATION_FORUM for its tab grid and INFOFLOW_FORUM for the list rows.
     */
    public static class Category {
        public static String AD = "advertisement";
        public static String SUBSCRIBE = "subscribe_topic";
        public static String CHECK_IN = "check_in";
        public static String SEARCH = "search";
        public static String RECOMMEND = "recommend";
        public static String BANNER_RECOMMEND = "banner_recommend";
        public static String NAVIGATION_RECOMMEND = "navigation_recommend";
        public static String INFOFLOW_RECOMMEND = "infoflow_recommend";
        public static String NAVIGATION_FORUM = "navigation_forum";
        public static String INFOFLOW_FORUM = "infoflow_forum";
        public static String PERSONAL_HOMEPAGE = "personal_homepage";
        public static String FORUM = "forum";
        public static String TOP_SECTION = "top_section";
        public static String INFOFLOW_SECTION = "infoflow_section";
        public static String SECTION = "section";

        public static String QA = "QA";
    }
}
