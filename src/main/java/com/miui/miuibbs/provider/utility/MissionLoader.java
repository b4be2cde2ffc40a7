/*
 * Fetches the missions path with no query parameters, unwraps the BaseResponse envelope with Gson
 * and converts its data into a MissionInfo array.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.MissionInfo;
import com.miui.miuibbs.util.UriUtil;

/**
 * Loads the user's missions. The answer is {error, data} with data a MissionInfo array, as for a
 * single mission.
 */
public class MissionLoader extends SoapLoader {

    public MissionLoader(Context context) {
        super(context, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.GET_MISSIONS)).toString());
    }

    @Override
    protected Object parseContent(String content) {
        if (content == null) return null;
        Gson gson = new Gson();
        try {
            BaseResponse element = gson.fromJson(content, BaseResponse.class);
            // When isSuccess is false, the data is ignored and null is returned, the same as for a
            // parse failure, so the caller cannot tell the two apart.
            if (element.isSuccess()) {
                return gson.fromJson(element.data, MissionInfo[].class);
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
