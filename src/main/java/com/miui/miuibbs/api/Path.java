/*
 * Keys that ApiManager.getPath resolves: the part before the slash picks the properties file by
 * enum prefix, and the part after is the exact property name inside it. Each string must match
 * that file character for character, spellings such as FAVORATE included, or getPath returns null.
 */
package com.miui.miuibbs.api;

public class Path {

    /**
     * These Path1 keys are read from properties/path1.properties.
     */
    public static String KEY_FORUM_LIST = "Path1/FORUM_LIST";
    public static String KEY_FEEDBACK = "Path1/FEEDBACK";
    public static String KEY_FEEDBACK_OPTION = "Path1/FEEDBACK_OPTION";
    public static String KEY_NEW_FEEDBACK = "Path1/NEW_FEEDBACK";
    public static String KEY_TOPIC_TYPE = "Path1/TOPIC_TYPE";
    public static String KEY_POST_LIST = "Path1/POST_LIST";
    public static String KEY_USER_AVATAR = "Path1/USER_AVATAR";
    public static String KEY_REPLY_TOPIC = "Path1/REPLY_TOPIC";
    public static String KEY_NEW_TOPIC = "Path1/NEW_TOPIC";
    public static String KEY_UPLOAD_FILE = "Path1/UPLOAD_FILE";
    public static String KEY_SET_NICKNAME = "Path1/SET_NICKNAME";
    public static String KEY_USER = "Path1/USER";
    /**
     * Private conversation, public message, private message and notification lists each have their
     * own property name.
     */
    public static String KEY_PRIVATE_CONVERSATION_LIST = "Path1/PRIVATE_CONVERSATION_LIST";
    public static String KEY_PUBLIC_MESSAGE_LIST = "Path1/PUBLIC_MESSAGE_LIST";
    public static String KEY_PRIVATE_MESSAGE_LIST = "Path1/PRIVATE_MESSAGE_LIST";
    public static String KEY_NOTIFICATION_LIST = "Path1/NOTIFICATION_LIST";
    public static String KEY_SEND_PRIVATE_MESSAGE = "Path1/SEND_PRIVATE_MESSAGE";
    /**
     * CHECK_INFO and CHECK_IN are separate from the later CHECK_IN_ keys, and each names its own
     * property.
     */
    public static String KEY_CHECK_INFO = "Path1/CHECK_INFO";
    public static String KEY_CHECK_IN = "Path1/CHECK_IN";
    public static String KEY_MARK_NOTIFICATION = "Path1/MARK_NOTIFICATION";
    public static String KEY_MARK_PM = "Path1/MARK_PM";
    public static final String KEY_SET_POST_LIKE = "Path1/SET_POST_LIKE";
    public static final String KEY_DELETE_POST = "Path1/DELETE_POST";
    public static final String KEY_DELETE_TOPIC = "Path1/DELETE_TOPIC";
    public static String KEY_MARK_GROUPPM = "Path1/MARK_GROUPPM";
    public static String KEY_SET_LIKE = "Path1/SET_LIKE";
    public static String KEY_SET_FAVORATE = "Path1/SET_FAVORATE";
    /**
     * GET_LIKE and GET_FAVORATE pair with SET_LIKE and SET_FAVORATE above as four distinct
     * property names.
     */
    public static String KEY_GET_LIKE = "Path1/GET_LIKE";
    public static String KEY_GET_FAVORATE = "Path1/GET_FAVORATE";
    public static String KEY_SYNC_SUBSCRIBES = "Path1/SYNC_SUBSCRIBES";
    public static String KEY_GET_DEVICE = "Path1/GET_DEVICE";
    public static String KEY_FORUM_TREE = "Path1/FORUM_TREE";
    public static String KEY_FORUM_FILTER = "Path1/FORUM_FILTER";
    public static String KEY_APP_CONFIG = "Path1/APP_CONFIG";
    /**
     * From here the Path2 prefix maps keys to properties/path2.properties.
     */
    public static String KEY_VOTE_CHECK = "Path2/VOTE_CHECK";
    public static String KEY_VOTE_JOIN = "Path2/VOTE_JOIN";
    public static String KEY_AD = "Path2/AD";
    public static String KEY_ON_SHARE = "Path2/ON_SHARE";
    public static String KEY_MY_INFO = "Path2/MY_INFO";
    public static String KEY_LOCATION_OPTIONS = "Path2/LOCATION_OPTIONS";
    public static String KEY_UPLOAD_AVATAR = "Path2/UPLOAD_AVATAR";
    public static String KEY_SEARCH = "Path2/SEARCH";
    public static String KEY_SEARCH_HOT = "Path2/SEARCH_HOT";
    public static String KEY_MAJOR_INDEX = "Path2/MAJOR_INDEX";
    /**
     * KEY_FORUM_DISPLAY and FORUM_DISPLAY below hold different names, FORUM_DISPLAY and
     * FORUM_DISPLAY_NATIVE, so they can resolve to different paths.
     */
    public static String KEY_FORUM_DISPLAY = "Path2/FORUM_DISPLAY";
    public static String KEY_MAJOR_FORUM = "Path2/MAJOR_FORUM";
    public static String KEY_DOWNLOADING_PAGE = "Path2/DOWNLOADING_PAGE";
    public static String KEY_TOPIC = "Path2/TOPIC";

    /**
     * The privacy check and agree keys are read from the Path2 file.
     */
    public static final String KEY_PRIVATE_CHECK = "Path2/PRIVATE_CHECK";
    public static final String KEY_PRIVATE_AGREE = "Path2/PRIVATE_AGREE";
    public static final String RECORD_APP_ACTION = "Path2/RECORD_APP_ACTION";
    public static final String FORUM_DISPLAY = "Path2/FORUM_DISPLAY_NATIVE";
    public static final String INDEX_RECOMMEND = "Path2/INDEX_RECOMMEND";
    /**
     * The four check-in keys for status, month info and the two ranks use Path1 even though they
     * sit among Path2 keys.
     */
    public static final String CHECK_IN_STATUS = "Path1/CHECK_IN_STATUS";
    public static final String CHECK_IN_MONTH_INFO = "Path1/CHECK_IN_MONTH_INFO";
    public static final String CHECK_IN_TOTAL_RANK = "Path1/CHECK_IN_TOTAL_RANK";
    public static final String CHECK_IN_TODAY_RANK = "Path1/CHECK_IN_TODAY_RANK";
    /**
     * Question and answer keys for the list, the best answer and the daily credit, all under
     * Path2.
     */
    public static final String Q_AND_A_LIST = "Path2/Q_AND_A_LIST";
    public static final String Q_AND_A_SET_BEST_ANSWER = "Path2/Q_AND_A_SET_BEST_ANSWER";
    public static final String Q_AND_A_GET_DAILY_CREDIT = "Path2/Q_AND_A_GET_DAILY_CREDIT";
    public static final String CREDIT_MARKET = "Path2/CREDIT_MARKET";
    public static final String TAB_LIST = "Path2/TAB_LIST";
    public static final String FORUM_RECOMMEND = "Path2/FORUM_RECOMMEND";
    /**
     * MY_FORUM through MY_LIKE are four separate Path2 property names.
     */
    public static final String MY_FORUM = "Path2/MY_FORUM";
    public static final String MY_POST = "Path2/MY_POST";
    public static final String MY_FAVORITE = "Path2/MY_FAVORITE";
    public static final String MY_LIKE = "Path2/MY_LIKE";
    public static final String IMAGE_SLIDE = "Path2/IMAGE_SLIDE";
    /**
     * GET_MISSIONS, GET_MISSION_INFO and CHANGE_MISSION_STATUS resolve from the Path2 file like
     * the rest of this block.
     */
    public static final String GET_MISSIONS = "Path2/GET_MISSIONS";
    public static final String GET_MISSION_INFO = "Path2/GET_MISSION_INFO";
    public static final String CHANGE_MISSION_STATUS = "Path2/CHANGE_MISSION_STATUS";
    public static final String PRIZE = "Path2/PRIZE";
    /**
     * A new key needs both a constant here and a matching entry in the properties file its prefix
     * selects.
     */
    public static final String REPORT = "Path2/REPORT";

}
