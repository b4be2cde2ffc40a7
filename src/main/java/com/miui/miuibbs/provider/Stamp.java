/*
 * Converts a topic stamp between a JSONObject with a single name key and its packed string form;
 * packStamp and parseStamp are inverses, so a stamp written by one reads back through the other.
 */
package com.miui.miuibbs.provider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stamp shown on a topic, stored as a JSON object with its name.
 */
public class Stamp {
    public static final String NAME = "name";

    private String name;

    public Stamp(JSONObject json) {
        // toJson drops a null name, so a missing key reads back as null.
        name = json.optString(NAME, null);
    }

    public String getName() {
        return name;
    }

    public static String packStamp(Stamp stamp) throws JSONException {
        // Null maps to null in both directions, as for FirstPost.
        return stamp == null ? null : stamp.toJson().toString();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        return json;
    }

    public static Stamp parseStamp(String stamp) throws JSONException {
        // Malformed text throws JSONException rather than returning null.
        return stamp == null ? null : new Stamp(new JSONObject(stamp));
    }
}
