/*
 * Loads the app configuration and keeps it in a static field shared by the singleton.
 * updateAppConfig sends an asynchronous Volley GET; a parsed response becomes the current config
 * and is saved to preferences when its version is newer than the stored one. A null parse, bad
 * JSON or a network error falls back to the JSON saved in preferences and then to built-in
 * defaults. getAppConfig can be called before any response arrives, because a null cache makes it
 * read preferences or defaults.
 */
package com.miui.miuibbs.utility;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.AdConfig;
import com.miui.miuibbs.provider.AppConfig;
import com.miui.miuibbs.provider.Forum;
import com.miui.miuibbs.provider.ForumConfig;
import com.miui.miuibbs.provider.ThreadConfig;
import com.miui.miuibbs.provider.UrlConfig;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.LogUtils;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.UriUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class ConfigManager {

    private static final String TAG = "ConfigManager";

    /**
     * sAppConfig is static and stays null until a server response or a fallback fills it.
     */
    private static ConfigManager sInstance;
    private Context mContext;
    private static AppConfig sAppConfig;

    private ConfigManager(Context context) {
        mContext = context;
    }

    public static ConfigManager getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context of the first caller, so the singleton never holds an
            // Activity.
            sInstance = new ConfigManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private void initAppConfigFromSever() {
        // The shared request queue comes from BbsApplication, so the application context must be
        // that class.
        RequestQueue tQueue = ((BbsApplication) mContext.getApplicationContext()).getQueue();
        // The request URL is the app-config path with a fixed /202 segment appended.
        final String tPath = ApiManager.getInstance().getPath(Path.KEY_APP_CONFIG)
                + "/202";
        CookieRequest tRequest = new CookieRequest(Request.Method.GET, UriUtil.buildUri(tPath)
                .toString(), null, null, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Gson tGson = new Gson();
                    sAppConfig = tGson.fromJson(response, AppConfig.class);
                    // A response that Gson parses to null, such as an empty body, falls back to
                    // stored config.
                    if (sAppConfig == null) {
                        initConfigFromLocal();
                        return;
                    }
                    int tLocalVersion = PreferencesUtil.getInt(mContext,
                            "app_config_version",
                            0);

                    // The parsed config is used in memory whatever its version but is persisted
                    // only when newer: stored 3 and server 5 saves version 5 and the JSON, while
                    // server 3 saves nothing.
                    if (tLocalVersion < sAppConfig.getVersion()) {
                        PreferencesUtil.putInt(mContext,
                                "app_config_version",
                                sAppConfig.getVersion());
                        saveAppConfig(new Gson().toJson(sAppConfig));
                    }
                } catch (JsonSyntaxException e) {
                    // On bad JSON the stored config is loaded, the exception goes to the crash
                    // reporter, and the URL and raw response are logged.
                    initConfigFromLocal();
                    CrashReport.postCatchedException(e);
                    LogUtils.errorReport(TAG, UriUtil.buildUri(tPath)
                            .toString(), null, null, response);
                }
            }
        }, new Response.ErrorListener() {
            
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors also fall back to stored config.
                initConfigFromLocal();               
            }
        });
        tQueue.add(tRequest);
    }

    private void initConfigFromLocal() {
        String tAppConfigStr = PreferencesUtil.getInfoString(mContext,
                "app_config");
        try {
            sAppConfig = new Gson().fromJson(tAppConfigStr, AppConfig.class);
            // Gson returns null for a missing or empty stored value, which switches to the
            // built-in defaults.
            if (sAppConfig == null) {
                initDefaultConfig();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    private void initDefaultConfig() {
        sAppConfig = getAppConfigFromDefault();
    }

    private void saveAppConfig(String appConfig) {
        PreferencesUtil.putInfoString(mContext, "app_config", appConfig);
    }

    public AppConfig getAppConfig() {
        // When nothing is cached this reads preferences or defaults on every call without storing
        // the result.
        return sAppConfig == null ? getAppConfigFromPreference() : sAppConfig;
    }

    public void updateAppConfig() {
        initAppConfigFromSever();
    }

    /**
     * Unlike initConfigFromLocal, a JsonSyntaxException here is not caught and reaches the caller
     * of getAppConfig.
     */
    private AppConfig getAppConfigFromPreference() throws JsonSyntaxException {
        String tAppConfigStr = PreferencesUtil.getInfoString(mContext,
                "app_config");
        AppConfig tAppConfig = new Gson().fromJson(tAppConfigStr, AppConfig.class);
        if (tAppConfig == null) {
            tAppConfig = getAppConfigFromDefault();
        }
        return tAppConfig;
    }

    /**
     * Built-in config: forum chosen by Util.isEnglishChannel, subjects of 5 to 25 characters, a
     * fixed GIF auto-play limit, a fixed list of deep-link package names and version 202.
     */
    private AppConfig getAppConfigFromDefault() {
        AdConfig tAdConfig = AdConfig.getDefaultAdConfig();
        String tForumName;
        String tForumURL;
        if(Util.isEnglishChannel()){
            tForumURL = "http://en.miui.com/forum-10-1.html";
            tForumName = "Off-topic";
        }else{
            tForumURL = "http://www.miui.com/forum-39-1.html";
            tForumName = "极客播报";
        }
        Forum tForum = new Forum(tForumName,tForumURL);
        ForumConfig tForumConfig = new ForumConfig(tForum);
        int tMaxSubjectLength = 25;
        int tMinSubjectLength = 5;
        long tGifAutoPlayLimit = 524288L;
        ThreadConfig tThreadConfig = new ThreadConfig(null, tGifAutoPlayLimit,
                tMaxSubjectLength, tMinSubjectLength, new int[]{
                        5, 10, 20, 30, 40, 50, 70, 100
                });
        // Double-brace initialization creates an anonymous ArrayList subclass filled in its
        // instance initializer.
        List<String> tDeepLinkList = new ArrayList<String>() {
            {
                add("com.miui.enbbs");
                add("com.android.thememanager");
                add("com.xiaomi.market");
                add("com.miui.securityadd");
                add("com.xiaomi.pass");
                add("com.xiaomi.gamecenter");
                add("com.miui.tsmclient");
                add("com.sina.weibo");
            }
        };
        UrlConfig tUrlConfig = new UrlConfig(tDeepLinkList);
        return new AppConfig(tAdConfig, tForumConfig, tThreadConfig, tUrlConfig,
                202);
    }
}
