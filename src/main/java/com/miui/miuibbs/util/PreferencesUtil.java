/*
 * Wraps three SharedPreferences stores: the app's default preferences for int, long and boolean
 * values, a private "info" file for strings, and a private "draft" file holding one feedback draft
 * and one topic draft as JSON strings. Writes go through Editor.apply, so they update memory at
 * once and reach disk in the background. putStringList and getStringList keep a list as numbered
 * keys under a caller's prefix, in whatever store the caller passes. The class is never
 * instantiated and keeps no state beyond these files.
 */
package com.miui.miuibbs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miui.miuibbs.provider.FeedbackDraft;
import com.miui.miuibbs.provider.TopicDraft;

import org.json.JSONException;

import java.util.ArrayList;

public class PreferencesUtil {
    /**
     * Names of the private preference files; each is a separate store from the default
     * preferences.
     */
    public static final String PREFERENCES_DRAFT = "draft";
    public static final String PREFERENCES_INFO = "info";

    /**
     * Keys for callers to pass in; no method here refers to them, so which store each one belongs
     * in is up to the caller.
     */
    public static final String KEY_ACCOUNT_INFO = "account_info";
    public static final String KEY_ENABLE_THREAD_LIST_AD = "enable_thread_list_ad";
    public static final String KEY_ENABLE_THREAD_AD = "enable_thread_ad";
    public static final String KEY_CHECK_IN_TIME = "check_in_time";
    public static final String KEY_SEARCH_RECORD = "search_record";
    public static final String KEY_INIT_SUBSCRIBE = "init_subscribe_switch";
    public static final String KEY_INSTALLED_VERSION = "installed_version";
    public static final String KEY_BACK_TOP_HINT_FORUM = "back_top_hint_forum";
    public static final String KEY_BACK_TOP_HINT_FORUMVIEW = "back_top_hint_forumview";
    public static final String KEY_BACK_TOP_HINT_RECOMMEND = "back_top_hint_recommend";
    public static final String KEY_BACK_TOP_HINT_TOPIC = "back_top_hint_topic";
    public static final String KEY_MY_DEVICE_INFO = "my_device_info";
    public static final String KEY_CTA_NO_PROMPT = "cta_no_prompt";
    public static final String KEY_IMEI_MD5 = "imei_md5";

    private PreferencesUtil() {
    }

    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getInfoPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_INFO, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDraftPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_DRAFT, Context.MODE_PRIVATE);
    }

    /**
     * Stores the draft's JSON under feedback_draft, replacing any earlier draft; feedbackDraft
     * must not be null, since toJson is called on it.
     */
    public static void saveFeedbackDraft(Context context, FeedbackDraft feedbackDraft) {
        SharedPreferences sp = getDraftPreferences(context);
        sp.edit().putString("feedback_draft", feedbackDraft.toJson()).apply();
    }

    /**
     * Returns null when nothing is stored; otherwise returns whatever FeedbackDraft.fromJson makes
     * of the stored string.
     */
    public static FeedbackDraft restoreFeedbackDraft(Context context) {
        SharedPreferences sp = getDraftPreferences(context);
        String draftJson = sp.getString("feedback_draft", null);
        if (draftJson != null) {
           return FeedbackDraft.fromJson(draftJson);
        } else {
            return null;
        }
    }

    public static void clearFeedbackDraft(Context context) {
        SharedPreferences sp = getDraftPreferences(context);
        sp.edit().remove("feedback_draft").apply();
    }

    /**
     * Checks only that the key exists, not that its JSON can be parsed.
     */
    public static boolean hasFeedbackDraft(Context context) {
        SharedPreferences sp = getDraftPreferences(context);
        return sp.contains("feedback_draft");
    }

    /**
     * Only one topic draft is kept, as TopicDraft's JSON; each save overwrites it.
     */
    public static void saveTopicDraft(Context context, TopicDraft topicDraft) {
        // If packing throws JSONException, nothing is written and the previously stored draft
        // stays.
        try {
            getDraftPreferences(context).edit()
                    .putString("topic_draft", TopicDraft.packTopicDraft(topicDraft)).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no draft is stored or it cannot be parsed.
     */
    public static TopicDraft restoreTopicDraft(Context context) {
        try {
            return TopicDraft.parseTopicDraft(getDraftPreferences(context).getString("topic_draft", null));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void clearTopicDraft(Context context) {
        getDraftPreferences(context).edit().remove("topic_draft").apply();
    }

    /**
     * True when the stored topic draft is one whose sending failed.
     */
    public static boolean hasFailedTopicDraft(Context context) {
        // Parses the stored draft on each call, so a draft that fails to parse counts as no failed
        // draft.
        TopicDraft draft = restoreTopicDraft(context);
        return draft != null && draft.getFrom() == TopicDraft.FROM_SEND_FAILED;
    }

    /**
     * As above, for a draft in forum fid only.
     */
    public static boolean hasFailedTopicDraft(Context context, String fid) {
        // fid is compared with equals, so a failed draft from another forum gives false; the
        // stored draft's fid must be non-null.
        TopicDraft draft = restoreTopicDraft(context);
        return draft != null && draft.getFrom() == TopicDraft.FROM_SEND_FAILED
                && draft.getFid().equals(fid);
    }

    /**
     * Stores list as keyPrefix0, keyPrefix1 and so on, then removes keys left over from a longer
     * old list, all in one apply. For example, an old list of 3 and a new list of 1 writes
     * keyPrefix0 and removes keyPrefix1 and keyPrefix2. A null list changes nothing, and an empty
     * list clears every old entry. Since putString with null removes a key, a null element ends
     * the list at that point when it is read back.
     */
    public static void putStringList(SharedPreferences sp, ArrayList<String> list,
                                     String keyPrefix) {
        if (list == null) {
            return;
        }
        ArrayList<String> oldList = getStringList(sp, keyPrefix);
        int newSize = list.size();
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 0; i < newSize; i++) {
            editor.putString(keyPrefix + String.valueOf(i), list.get(i));
        }

        int oldSize = oldList.size();
        for (int i = newSize; i < oldSize; i++) {
            editor.remove(keyPrefix + String.valueOf(i));
        }
        editor.apply();
    }

    /**
     * Reads keyPrefix0, keyPrefix1 and so on until the first missing key, so entries after a gap
     * are never returned; with no entries the result is an empty list, never null.
     */
    public static ArrayList<String> getStringList(SharedPreferences sp, String keyPrefix) {
        ArrayList<String> list = new ArrayList<>();
        int index = 0;
        String k = keyPrefix + String.valueOf(index);
        String tmp = sp.getString(k, null);
        while (tmp != null) {
            list.add(tmp);
            index++;
            k = keyPrefix + String.valueOf(index);
            tmp = sp.getString(k, null);
        }
        return list;
    }

    /**
     * A null value removes the key, as SharedPreferences does for putString with null.
     */
    public static void putInfoString(Context context, String key, String value) {
        SharedPreferences sp = getInfoPreferences(context);
        sp.edit().putString(key, value).apply();
    }

    /**
     * Returns null when the key was never set.
     */
    public static String getInfoString(Context context, String key) {
        SharedPreferences sp = getInfoPreferences(context);
        return sp.getString(key, null);
    }

    /**
     * The int, long and boolean helpers use the default preferences, not the "info" file.
     */
    public static void putLong(Context context, String key, long o) {
        SharedPreferences.Editor e = getDefaultPreferences(context).edit();
        e.putLong(key, o);
        e.apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getDefaultPreferences(context).getLong(key, defaultValue);
    }

    public static void putInt(Context context, String key, int o) {
        SharedPreferences.Editor e = getDefaultPreferences(context).edit();
        e.putInt(key, o);
        e.apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getDefaultPreferences(context).getInt(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean o) {
        SharedPreferences.Editor e = getDefaultPreferences(context).edit();
        e.putBoolean(key, o);
        e.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getDefaultPreferences(context).getBoolean(key, defaultValue);
    }
}
