/*
 * Builds the post-list URL for a topic and checks the shape of the answer: a JSON array passes
 * through as the result, while an object is read as a BizResult failure.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.BizResult;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.util.UriUtil;

import java.util.Map;

/**
 * Loads the head of a topic's post list: the first post and the sticky posts. It sends the same
 * first-page request as ReplyPostLoader (no lastposition, limit 23, reverse=1) and returns the raw
 * JSON array for the caller to parse.
 */
public class FirstPostLoader extends SoapLoader {

    /**
     * May be null, in which case failures are dropped silently and the loader still returns null.
     */
    private ErrorCallback mErrorCallback;

    public FirstPostLoader(Context context, String tid, ErrorCallback errorCallback) {
        super(context, getUri(tid));
        mErrorCallback = errorCallback;
    }

    private static String getUri(String tid) {
        Map<String, String> param = UriUtil.queryBuilder()
                .put("tid", tid)
                .put("limit", String.valueOf(ReplyPostLoader.MAX_STICKY_POST))
                .put("reverse", "1")
                .build();
        return UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_POST_LIST), param).toString();
    }

    /**
     * Called on the loader's background thread. A failure comes back as an {error, desc} object
     * instead of the post array; its desc goes to mErrorCallback and nothing is delivered.
     */
    @Override
    protected Object parseContent(String content) {
        if (content == null) return null;
        // Only the first non-space character is checked; the array itself is not parsed here.
        if (content.trim().startsWith("{")) {
            if (mErrorCallback != null) {
                try {
                    mErrorCallback.onErrorCallback(new Gson().fromJson(content, BizResult.class).getDesc());
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        return content;
    }
}
