/*
 * Holds string constants used as Intent extra keys and action names, plus integer request codes
 * for activity results, so that the code that sends a value and the code that reads it agree on
 * the exact text. Only the request codes are derived, each as an offset from one private base. The
 * string value, not the field name, is what travels inside an Intent or Bundle, so editing a value
 * breaks any reader or filter still using the old text.
 */
package com.miui.miuibbs.utility;

public class IntentExtra {

    /**
     * These two keys use camelCase values, unlike most snake_case keys further down; a reader must
     * match the exact text.
     */
    public static final String EXTRA_FEEDBACK_ID = "feedbackId";
    public static final String EXTRA_LAST_POSITION = "lastPosition";

    public static final String SAVED_LISTVIEW_TAG = "savedListView";

    /**
     * The favorite target keys also use camelCase values; only the value text matters when reading
     * them back.
     */
    public static final String EXTRA_FAVORITE_MATCH_COMPONENT = "matchComponent";
    public static final String EXTRA_FAVORITE_TARGET_URL = "targetUrl";
    public static final String EXTRA_FAVORITE_TARGET_DATA = "targetData";
    public static final String EXTRA_FAVORITE_TARGET_TITLE = "targetTitle";
    public static final String EXTRA_FAVORITE_TARGET_IMAGE = "targetImage";

    /**
     * A platform action string from Android's telephony provider, kept as the full literal so it
     * compares equal to the system broadcast.
     */
    public static final String ACTION_SECRET_CODE = "android.provider.Telephony.SECRET_CODE";

    public static final String EXTRA_MISSION_ID = "mission_id";

    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_PATH_POSTFIX = "path_postfix";
    public static final String EXTRA_DB_URI = "db_uri";
    public static final String EXTRA_COME_FROM = "come_from";
    public static final String EXTRA_REVERSE = "reverse";

    public static final String EXTRA_SHOW_ADV = "show_ad_activity";
    public static final String EXTRA_GIF_IMAGE_URL = "gif_image_url";
    /**
     * These actions are bare names without a package prefix, unlike the miui.intent.action
     * strings, so an intent filter or equals check must use exactly these values.
     */
    public static final String ACTION_UPDATE_PUBLIC_MESSAGE = "update_public_message";
    public static final String ACTION_REFETCH_PUBLIC_MESSAGE = "refetch_public_message";
    public static final String ACTION_FETCH_PUBLIC_MESSAGE = "fetch_public_message";
    public static final String ACTION_UPDATE_PRIVATE_CONVERSATION = "update_private_conversation";
    public static final String ACTION_REFETCH_PRIVATE_CONVERSATION = "refetch_private_conversation";
    public static final String ACTION_FETCH_PRIVATE_CONVERSATION = "fetch_private_conversation";
    public static final String ACTION_UPDATE_NOTIFICATION = "update_notification";
    public static final String ACTION_REFETCH_NOTIFICATION = "refetch_notification";
    public static final String ACTION_FETCH_NOTIFICATION = "fetch_notification";
    public static final String ACTION_QUERY_CHECK_STATUS = "query_check_status";
    public static final String ACTION_FETCH_CHECK_RANK = "fetch_check_rank";
    public static final String ACTION_FETCH_Q_AND_A_ASK = "fetch_q_and_a_ask";

    public static final String ACTION_FETCH_INDEX_RECOMMEND = "fetch_index_recommend";
    public static final String ACTION_FETCH_FORUM_RECOMMEND = "fetch_forum_recommend";
    public static final String ACTION_FETCH_INDEX_SLIDE = "fetch_index_slide";
    public static final String ACTION_FETCH_FORUM_DISPLAY = "fetch_forum_display";
    public static final String ACTION_FETCH_MY_FORUM = "fetch_my_forum";
    public static final String ACTION_FETCH_MY_POST = "fetch_my_post";
    public static final String ACTION_FETCH_TAB_LIST = "fetch_tab_list";
    /**
     * PushManager.scheduleTask sets this as the action of the broadcast intent it sends to
     * BbsReceiver for its daily alarm.
     */
    public static final String ACTION_SCHEDULE_TASK = "schedule_task";
    public static final String ACTION_SYNC_SERVICE_CALLBACK = "miui.intent.action.SYNC_SERVICE_CALLBACK";

    public static final String EXTRA_FORUM_PARAMS = "forum_params";
    public static final String EXTRA_TOPIC_PARAMS = "topic_params";
    public static final String EXTRA_FEEDBACK_OPTION = "feedback_option";
    public static final String EXTRA_FEEDBACK_FORUM = "feedback_forum";
    public static final String EXTRA_FEEDBACK_FORUM_TYPEID = "feedback_forum_typeid";
    public static final String EXTRA_MESSENGER = "messenger";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_TIMES = "times";
    public static final String EXTRA_PID = "pid";
    public static final String EXTRA_TID = "tid";
    public static final String EXTRA_DATELINE = "dateline";
    public static final String EXTRA_AUTHOR = "author";
    public static final String EXTRA_SPECIAL = "special";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TYPEID = "typeid";
    public static final String EXTRA_TOPIC_DRAFT = "topic_draft";
    public static final String EXTRA_FEEDBACK_DRAFT = "feedback_draft";
    public static final String EXTRA_IMAGE_POSITION = "image_position";
    public static final String EXTRA_POST_POSITION = "post_position";
    public static final String EXTRA_Q_AND_A_TYPE = "q_and_a_type";
    public static final String EXTRA_ANSWER = "answer";
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_LIMIT = "limit";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_ATTACH_URIS = "attach_uris";
    public static final String EXTRA_COMPOSE_FEEDBACK_PARAMS = "compose_feedback_params";
    public static final String EXTRA_IMAGE_LIST = "image_list";
    public static final String EXTRA_FORUM = "forum";
    public static final String EXTRA_FORUMS = "forums";
    public static final String EXTRA_FILENAME = "filename";
    public static final String EXTRA_NEED_BUGREPORT = "need_bugreport";
    public static final String EXTRA_MID = "mid";
    public static final String EXTRA_NOTIFY_TYPE = "notify_type";
    public static final String EXTRA_LAST_POST = "last_post";
    /**
     * The stored key text is "private_conversion_id", which does not spell the field name; always
     * read it through this constant rather than retyping the string.
     */
    public static final String EXTRA_PRIVATE_CONVERSATION_ID = "private_conversion_id";
    /**
     * The value "extra_pkgname" does not follow the field-name pattern used elsewhere; use the
     * constant.
     */
    public static final String EXTRA_PACKAGE_NAME = "extra_pkgname";
    /**
     * NEED_REQUEST and FORCE_SHOW_ADV have no EXTRA_ prefix in their names but are plain key
     * strings like the rest.
     */
    public static final String NEED_REQUEST = "need_request";
    public static final String FORCE_SHOW_ADV = "force_show_adv";
    public static final String EXTRA_PAGE = "page";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_REFRESH = "refresh";
    public static final String EXTRA_LOGIN_TYPE = "login_type";
    public static final String EXTRA_UID = "uid";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_FID = "fid";
    public static final String EXTRA_TAB_LIST_TYPE = "tab_list_type";

    public static final String ACTION_DUMP_BUGREPORT_TIMEOUT = "dump_bugreport_timeout";
    public static final String ACTION_BUGREPORT_COMPLETE = "miui.intent.action.BUGREPORT_COMPLETE";

    public static final String ACTION_MANAGE_APP_PERMISSION = "miui.intent.action.APP_PERM_EDITOR";

    // favorite
    public static final String PACKAGE_FAVORITE = "com.miui.personalassistant";
    /**
     * The favorite permission and action are full names under another package's namespace, so they
     * must match what that package declares and can't be renamed from here.
     */
    public static final String PERMISSION_FAVORITE = "com.miui.personalassistant.permission.FAVORITE";
    public static final String ACTION_FAVORITE = "com.miui.personalassistant.action.FAVORITE";

    public static final String EXTRA_CHECK = "check";

    /**
     * Every request code is this base plus a fixed offset, so changing the base shifts all codes
     * together while keeping them distinct.
     */
    private static final int REQUEST_BASE = 16;

    /**
     * The resulting values are REQUEST_LOGIN 16, REQUEST_PICK_IMAGE 17, REQUEST_TAKE_PHOTO 18,
     * REQUEST_CHECK_IN 19, REQUEST_COMPOSE_TOPIC 20, REQUEST_SETIING_ACCOUNT 21 and
     * VIEW_IMAGE_LIST 22; a new code should take the next unused offset, 7, so two results never
     * share one code.
     */
    public static final int REQUEST_LOGIN = REQUEST_BASE + 0;
    public static final int REQUEST_PICK_IMAGE = REQUEST_BASE + 1;
    public static final int REQUEST_TAKE_PHOTO = REQUEST_BASE + 2;
    public static final int REQUEST_CHECK_IN = REQUEST_BASE + 3;
    public static final int REQUEST_COMPOSE_TOPIC = REQUEST_BASE + 4;
    public static final int REQUEST_SETIING_ACCOUNT = REQUEST_BASE + 5;
    /**
     * VIEW_IMAGE_LIST has no REQUEST_ prefix but comes from the same sequence as the codes above.
     */
    public static final int VIEW_IMAGE_LIST = REQUEST_BASE + 6;
}
