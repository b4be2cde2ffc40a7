/*
 * Image-typed option that parses the same JSON fields as FeedbackOption; FeedbackOption.format
 * builds it for type "image".
 */
package com.miui.miuibbs.provider.option;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackImageOption extends FeedbackOption {
    public FeedbackImageOption(JSONObject json) throws JSONException {
        super(json);
    }
}
