/*
 * Wraps the org.json opt readers so server fields can be read without checks or try blocks.
 */
package com.miui.miuibbs.util;

import org.json.JSONObject;

/**
 * Lenient readers: a missing key gives null or 0 instead of a JSONException.
 */
public class JsonUtil {

    /**
     * Null when the key is missing or JSON null. Numbers, arrays and objects come back as their
     * JSON text.
     */
    public static String getJsonString(JSONObject object, String key) {
        // isNull covers both an absent key and an explicit JSON null; without it, optString would
        // return "" for a missing key.
        return object.isNull(key) ? null : object.optString(key);
    }

    /**
     * Numeric strings are converted; anything else gives 0.
     */
    public static long getJsonLong(JSONObject object, String key) {
        return object.optLong(key);
    }

    public static int getJsonInt(JSONObject object, String key) {
        // Doubles are truncated, e.g. 3.7 gives 3. A missing or non-numeric value gives 0.
        return object.optInt(key);
    }
}
