package com.miui.miuibbs.provider.option;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackTextOption extends FeedbackOption {
    public FeedbackTextOption(JSONObject json) throws JSONException {
        super(json);
    }
}
