/*
 * Fetches the forum tree through FileCacheLoader's file cache and parses it with Gson into a
 * ForumNode array.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.util.UriUtil;

import java.io.File;

/**
 * Loads the forum tree (groups, brands, forums) as a JSON array of ForumNode. The response is
 * cached in <cacheDir>/forums_v2, which BbsApplication drops after an app version change.
 */
public class ForumNodeLoader extends FileCacheLoader {

    public ForumNodeLoader(Context context) {
        super(context, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_FORUM_TREE)).toString(),
                new File(context.getCacheDir(), "forums_v2"));
    }

    @Override
    protected Object parseContent(String content) {
        if (content == null) return null;
        try {
            // Malformed JSON gives null, the same result as a null response.
            return new Gson().fromJson(content, ForumNode[].class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
