/*
 * Requests the post list for one topic and pid, then picks out the post whose pid matches, or
 * passes the server's error to the callback.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.BizResult;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.util.UriUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one post of a topic from the post list (tid and pid), as a Post.
 */
public class PostLoader extends SoapLoader {

    private ErrorCallback mErrorCallback;
    /**
     * Kept to pick the wanted post out of the array, since the answer may hold more than that one
     * post.
     */
    private final String mPid;

    public PostLoader(Context context, String tid, String pid, ErrorCallback errorCallback) {
        super(context, getUri(tid, pid));
        mErrorCallback = errorCallback;
        mPid = pid;
    }

    private static String getUri(String tid, String pid) {
        Map<String, String> param = UriUtil.queryBuilder()
                .put("tid", tid)
                .put("pid", pid)
                .build();
        return UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_POST_LIST), param).toString();
    }

    /**
     * Called on the loader's background thread. The answer is a JSON array of posts and the one
     * with the requested pid is returned. A failure comes back as an {error, desc} object, whose
     * desc goes to mErrorCallback.
     */
    @Override
    protected Object parseContent(String content) {
        if (content == null) return null;
        try {
            if (content.trim().startsWith("{")) {
                if (mErrorCallback != null) {
                    // A Gson failure here is caught below, so the callback is skipped and null is
                    // returned.
                    mErrorCallback.onErrorCallback(new Gson().fromJson(content, BizResult.class).getDesc());
                }
                return null;
            }
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // optString turns a numeric pid into text, so an element with pid 42 matches the
                // string "42"; an element without a pid gives an empty string and never matches a
                // non-empty mPid.
                if (mPid.equals(json.optString(Post.PID))) {
                    return new Post(json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        // A missing matching post and any parse failure both give null.
        return null;
    }
}
