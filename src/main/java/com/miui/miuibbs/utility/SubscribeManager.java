/*
 * Keeps push topic subscriptions in default SharedPreferences as one boolean per topic key, syncs
 * them with the server and registers them with MiPush. uploadSubscribesTopics or
 * fetchSubscribeTopics starts a SubscribesAsyncTask, which POSTs the topic list and a timestamp
 * with the account cookies. A parsed reply is written to preferences through
 * saveSubscribeConfigure and then applied to MiPush through registerSubscribe. If the request
 * fails or the reply cannot be parsed, the topics that were sent are registered instead.
 */
package com.miui.miuibbs.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.constant.Analytics;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.LogUtils;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UriUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubscribeManager {
    private static final String TAG = "SubscribeManager";
    public static final String KEY_SUBSCRIBES_ALL = "topic-0";
    public static final String KEY_SUBSCRIBES_UPDATE = "topic-1";
    public static final String KEY_SUBSCRIBES_NEWS = "topic-2";
    public static final String KEY_SUBSCRIBES_CONTEST = "topic-3";
    public static final String KEY_SUBSCRIBES_SCHOOL = "topic-4";
    public static final String KEY_SUBSCRIBES_ALBUM = "topic-5";
    public static final String KEY_SUBSCRIBES_GEEK = "topic-6";
    public static final String KEY_SUBSCRIBES_HARDWARE = "topic-7";
    public static final String KEY_SUBSCRIBES_FEATURE = "topic-8";

    public static final String QUERY_KEY_SUBSCRIBES = "subscribes";
    public static final String QUERY_KEY_TIMESTAMP = "timestamp";

    public static final long TIMESTAMP_DEFAULT_VALUE = 0;

    private static SubscribeManager mInstance;

    /**
     * Holds the application context, so the singleton does not keep an activity alive.
     */
    private Context mContext;

    /**
     * Leaves out the "topic-0" key, so its key set serves as the list of individual topics in
     * every loop below.
     */
    public static final Map<String, Integer> SUBSCRIBES_TITLE = new HashMap<String, Integer>() {{
        put(KEY_SUBSCRIBES_UPDATE, R.string.subscribes_update_title);
        put(KEY_SUBSCRIBES_NEWS, R.string.subscribes_news_title);
        put(KEY_SUBSCRIBES_CONTEST, R.string.subscribes_contest_title);
        put(KEY_SUBSCRIBES_SCHOOL, R.string.subscribes_school_title);
        put(KEY_SUBSCRIBES_ALBUM, R.string.subscribes_album_title);
        put(KEY_SUBSCRIBES_GEEK, R.string.subscribes_geek_title);
        put(KEY_SUBSCRIBES_HARDWARE, R.string.subscribes_hardware_title);
        put(KEY_SUBSCRIBES_FEATURE, R.string.subscribes_feature_title);
    }};

    public static SubscribeManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SubscribeManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private SubscribeManager(Context context) {
        mContext = context;
    }

    /**
     * Collects the individual topics whose flag is true, then appends "topic-0" if its own flag is
     * set. Here an unsaved topic reads as false.
     */
    public List<String> getRegisteredSubscribe() {
        List<String> ret = new LinkedList<>();

        SharedPreferences sp = PreferencesUtil.getDefaultPreferences(mContext);
        for (String item : SUBSCRIBES_TITLE.keySet()) {
            boolean isRegistered = sp.getBoolean(item, false);
            if (isRegistered) {
                ret.add(item);
            }
        }
        if (sp.getBoolean(KEY_SUBSCRIBES_ALL, false)) {
            ret.add(KEY_SUBSCRIBES_ALL);
        }

        return ret;
    }

    public void saveSubscribeConfigure(String[] subscribe) {
        // Every titled topic not in the given array is set to false. A null array therefore clears
        // all of them. "topic-0" is not a titled key, so this method can set it true but never
        // resets it.
        List<String> unSubscribes = new ArrayList<>(SUBSCRIBES_TITLE.keySet());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        if (subscribe != null) {
            for (int i = 0; i < subscribe.length; i++) {
                editor.putBoolean(subscribe[i], true);
                unSubscribes.remove(subscribe[i]);
            }
        }
        for (String item : unSubscribes) {
            editor.putBoolean(item, false);
        }
        editor.apply();
        uploadAnalytics();
    }

    public void updateOneSubscribe(String subscribe) {
        // Only titled topics are accepted. The whole registered list is then uploaded, not just
        // this topic.
        if (SUBSCRIBES_TITLE.keySet().contains(subscribe)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putBoolean(subscribe, true);
            editor.apply();
            uploadSubscribesTopics();
        }
    }

    public boolean isSubscribed(String subscribe) {
        // Unlike getRegisteredSubscribe, a topic with no saved value counts as subscribed here.
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(subscribe, true);
    }

    public void uploadSubscribesTopics() {
        new SubscribesAsyncTask(getRegisteredSubscribe().toArray(new String[]{}), System.currentTimeMillis()).execute();
    }

    public void fetchSubscribeTopics() {
        // Sends only the album topic with timestamp 0 rather than the current time.
        new SubscribesAsyncTask(new String[]{KEY_SUBSCRIBES_ALBUM}, TIMESTAMP_DEFAULT_VALUE).execute();
    }

    private void registerSubscribe(@NonNull String[] registerSubscribe) {
        // A non-empty array that is not exactly ["topic-0"] subscribes "topic-0" plus each listed
        // topic. An empty array, a null array or ["topic-0"] alone unsubscribes "topic-0".
        if (registerSubscribe != null
                && registerSubscribe.length != 0
                && (registerSubscribe.length != 1 || Arrays.binarySearch(registerSubscribe, KEY_SUBSCRIBES_ALL) < 0)) {
            MiPushClient.subscribe(mContext, KEY_SUBSCRIBES_ALL, null);
            for (String item : registerSubscribe) {
                MiPushClient.subscribe(mContext, item, null);
            }
        } else {
            MiPushClient.unsubscribe(mContext, KEY_SUBSCRIBES_ALL, null);
        }

        // Example: ["topic-2"] subscribes topic-0 and topic-2, then unsubscribes topic-1 and
        // topic-3 through topic-8. With a null array this loop is skipped, so the individual
        // topics are left as they were.
        Set<String> tempSubscribes = new HashSet<>(SUBSCRIBES_TITLE.keySet());
        if (registerSubscribe != null) {
            tempSubscribes.removeAll(Arrays.asList(registerSubscribe));
            for (String item : tempSubscribes) {
                MiPushClient.unsubscribe(mContext, item, null);
            }
        }
    }

    private void uploadAnalytics() {
        SharedPreferences sp = PreferencesUtil.getDefaultPreferences(mContext);
        for (String topicName : SUBSCRIBES_TITLE.keySet()) {
            // Logs one event per titled topic, with its saved flag as "true" or "false".
            BBSMiStatInterface.recordStringPropertyEvent(Analytics.Category.SUBSCRIBE, topicName, String.valueOf(sp
                    .getBoolean(topicName, false)));
        }
    }

    /**
     * Target type for Gson parsing of the server reply. Only the subscribes array is used.
     */
    private static class Subscribes {
        private String[] subscribes;
        private String timestamp;

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String[] getSubscribes() {
            return subscribes;
        }

        public void setSubscribes(String[] subscribes) {
            this.subscribes = subscribes;
        }
    }

    private class SubscribesAsyncTask extends AsyncTask<Object, Void, Object> implements
            Response.Listener<String>,
            Response.ErrorListener {
        private Map<String, String> param;
        private String[] mTopicArr;
        /**
         * Resolved once, when the task is created. It also names the request in error reports.
         */
        final String sPath = ApiManager.getInstance().getPath(
                Path.KEY_SYNC_SUBSCRIBES);

        private SubscribesAsyncTask(String[] topicArr, long timeMills) {
            param = new HashMap<>();
            mTopicArr = topicArr;
            // The topics are sent as one comma-separated string, for example "topic-2,topic-5".
            param.put(QUERY_KEY_SUBSCRIBES, StringUtils.join(topicArr, ","));
            param.put(QUERY_KEY_TIMESTAMP, String.valueOf(timeMills));
        }

        @Override
        protected Object doInBackground(Object... params) {
            Map<String, String> cookies = BbsAccountManager.getInstance(mContext).getAccountCookie();
            RequestQueue queue = ((BbsApplication) mContext.getApplicationContext())
                    .getQueue();
            // The background step only queues the request. The task itself is the listener, so the
            // result arrives through onResponse or onErrorResponse.
            queue.add(new CookieRequest(Request.Method.POST,
                    UriUtil.buildUri(sPath).toString(), param, cookies,
                    this, this));
            return null;
        }

        @Override
        public void onResponse(String s) {
            if (s != null) {
                try {
                    Subscribes subscribes = new Gson().fromJson(s, Subscribes.class);
                    // Gson can return null instead of throwing, for example on an empty body. That
                    // case is only reported and changes nothing locally.
                    if (subscribes == null) {
                        LogUtils.errorReport(
                                TAG, sPath,
                                param, null, s);
                    } else {
                        // Saving runs before registering, so preferences and the analytics upload
                        // reflect the server's list. If the server's array is null, every titled
                        // flag is cleared.
                        saveSubscribeConfigure(subscribes.getSubscribes());
                        registerSubscribe(subscribes.getSubscribes());
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                    // On a parse error or a network error, MiPush falls back to the topics this
                    // task sent, and preferences are left untouched.
                    registerSubscribe(mTopicArr);
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            registerSubscribe(mTopicArr);
        }
    }
}
