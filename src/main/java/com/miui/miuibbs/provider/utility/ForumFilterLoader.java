/*
 * Builds the forum-filter URL from a forum id and parses the answer with Gson into a
 * ForumFilterInfo array.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.ForumFilterInfo;
import com.miui.miuibbs.util.UriUtil;

import java.util.Map;

/**
 * Loads the filters a forum offers, a JSON array of ForumFilterInfo.
 */
public class ForumFilterLoader extends SoapLoader {

    public ForumFilterLoader(Context context, String fid) {
        super(context, getUri(fid));
    }

    private static String getUri(String fid) {
        Map<String, String> param = UriUtil.queryBuilder()
                .put("fid", fid)
                .build();
        return UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_FORUM_FILTER), param).toString();
    }

    @Override
    protected Object parseContent(String content) {
        if (content == null) return null;
        try {
            // Gson maps each array element onto ForumFilterInfo fields by name; text that is not
            // such an array throws JsonParseException and gives null, so a failed parse and a null
            // response look the same to the caller.
            return new Gson().fromJson(content, ForumFilterInfo[].class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
