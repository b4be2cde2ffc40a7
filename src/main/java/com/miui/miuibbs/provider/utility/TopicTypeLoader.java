/*
 * Loads the topic types of one forum by id through FileCacheLoader. It gives that loader the
 * request URL and a per-forum cache file. parseContent turns the cached JSON object into an
 * unmodifiable list with one TopicType per key.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.option.TopicType;
import com.miui.miuibbs.util.UriUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicTypeLoader extends FileCacheLoader {

    public TopicTypeLoader(Context context, String fid) {
        super(context, getUri(fid), getCache(context, fid));
    }

    private static String getUri(String fid) {
        Map<String, String> param = UriUtil.queryBuilder()
                .put("fid", fid)
                .build();
        return UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_TOPIC_TYPE), param).toString();
    }

    private static File getCache(Context context, String fid) {
        // The cache path is <cacheDir>/forum/<fid>/topictypes, so each forum has its own file.
        File dir = new File(context.getCacheDir().toString() + File.separator + "forum" + File.separator + fid);
        // Makes sure the directory exists before the file is used; the return value is ignored.
        dir.mkdirs();

        return new File(dir, "topictypes");
    }

    @Override
    protected Object parseContent(String content) {
        if (content == null) return null;
        List<TopicType> list = new ArrayList<TopicType>();
        JSONObject object = null;
        try {
            object = new JSONObject(content);
            // Each key and its string value become one TopicType; for example {"1":"A","2":"B"}
            // gives two entries, in the key order JSONObject returns.
            Iterator<String> it = object.keys();
            while (it.hasNext()) {
                String key = it.next();
                list.add(new TopicType(key, object.getString(key)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Content that is not a JSON object yields an empty list.
        return Collections.unmodifiableList(list);
    }

}
