/*
 * Fetches the feedback option list through FileCacheLoader's file cache and turns it into a map
 * from option id to FeedbackOption, so a form can look options up by id.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.option.FeedbackOption;
import com.miui.miuibbs.util.UriUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads the feedback form's options, a JSON array of option objects, into a map keyed by option
 * id. The response is cached in <cacheDir>/feedback_options.
 */
public class FeedbackOptionLoader extends FileCacheLoader {

    public FeedbackOptionLoader(Context context) {
        super(context, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_FEEDBACK_OPTION)).toString(),
                new File(context.getCacheDir(), "feedback_options"));
    }

    @Override
    protected Object parseContent(String content) {
        if (content == null) return null;
        // An empty array gives an empty map, not null.
        Map<Integer, FeedbackOption> options = new HashMap<Integer, FeedbackOption>();
        try {
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                FeedbackOption option = FeedbackOption.format(array.getJSONObject(i));
                // When two options share an id, only the later one is kept.
                options.put(option.optionid, option);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // One bad element discards the whole map rather than returning a partial one.
            return null;
        }
        return options;
    }
}
