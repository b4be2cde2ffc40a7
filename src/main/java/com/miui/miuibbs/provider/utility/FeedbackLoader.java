/*
 * Builds the feedback URL for one topic id and parses the answer into a Feedback built from its
 * options object.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.Feedback;
import com.miui.miuibbs.util.UriUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the answers of a feedback topic. The response's "options" object maps option ids to the
 * chosen values.
 */
public class FeedbackLoader extends SoapLoader {

    public FeedbackLoader(Context context, String tid) {
        super(context, getUri(tid));
    }

    private static String getUri(String tid) {
        // The tid is the only query parameter added to the feedback path.
        Map<String, String> param = UriUtil.queryBuilder()
                .put("tid", tid)
                .build();
        return UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_FEEDBACK), param).toString();
    }

    @Override
    protected Object parseContent(String content) {
        if (content == null) return null;
        try {
            // Text that is not a JSON object, or that lacks the options key, throws JSONException
            // and yields null, the same result as a null response.
            return new Feedback(new JSONObject(content).getJSONObject(Feedback.OPTIONS));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
