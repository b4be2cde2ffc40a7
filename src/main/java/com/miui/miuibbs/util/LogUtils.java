package com.miui.miuibbs.util;

import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;

import java.util.Map;

/**
 * Format log here.
 */
public class LogUtils {

    private static final String TAG = "LogUtils";

    /**
     * @param errorStr   tag of the error log
     * @param path       API name which request to server
     * @param params     Post/Get params to server
     * @param cookies    Cookies of the request, only their names are logged
     * @param response   Response from server
     */
    public static void errorReport(String errorStr, String path, Map params, Map cookies, String response) {
        // Parts are joined in a fixed order, API, params, cookies, response, and null parts are
        // left out.
        StringBuilder tDetailBuilder = new StringBuilder();
        if (path != null) {
            tDetailBuilder.append("API: " + path + ", ");
        }
        if (params != null) {
            tDetailBuilder.append("params:" + params.toString() + ", ");
        }
        if (cookies != null) {
            // Only cookie names are logged, never their values. Params are logged in full.
            tDetailBuilder.append("cookies:" + cookies.keySet().toString() + ", ");
        }
        if (response != null) {
            tDetailBuilder.append("Response:" + response);
        }
        try {
            BuglyLog.e(errorStr, tDetailBuilder.toString());
        } catch (Exception e) {
            // A reporting failure is logged locally and swallowed, so the caller never sees it.
            Log.d(TAG, "LogUtil.BuglyLog error: " + e.toString());
        }
    }

}
