/*
 * Loads one topic by id. The reply is an envelope whose data part is turned into a Topic when the
 * envelope reports success. On a business failure, an optional ErrorCallback receives the server's
 * description instead.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.BizResult;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.util.UriUtil;

import java.util.Map;

public class TopicLoader extends SoapLoader {

    private ErrorCallback mErrorCallback;

    public TopicLoader(Context context, String tid) {
        this(context, tid, null);
    }

    public TopicLoader(Context context, String tid, ErrorCallback errorCallback) {
        super(context, getUri(tid));
        mErrorCallback = errorCallback;

    }

    /**
     * The URL carries only the tid query parameter.
     */
    private static String getUri(String tid) {
        Map<String, String> param = UriUtil.queryBuilder()
                .put("tid", tid)
                .build();
        return UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_TOPIC), param).toString();
    }

    @Override
    protected Object parseContent(String content) {
        if (content == null) return null;

        Gson gson = new Gson();
        try {
            // The whole body is first read as a BaseResponse envelope.
            BaseResponse element = gson.fromJson(content, BaseResponse.class);

            if (element.isSuccess()) {
                // Only the envelope's data part is mapped to Topic.
                return gson.fromJson(element.data, Topic.class);

            } else if (mErrorCallback != null) {
                // Reparses the full body as BizResult to get its description. This runs inside
                // parseContent, so the callback is called on the loader's background thread.
                mErrorCallback.onErrorCallback(gson.fromJson(content, BizResult.class).getDesc());
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        // Null on business failure, on a JSON error, or on null content.
        return null;
    }

}
