/*
 * Converts between Forum, its JSONObject form and a packed string. The two string keys are shared
 * by the constructor and toJson, so a change to either key breaks reading back values that were
 * packed earlier.
 */
package com.miui.miuibbs.provider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A forum's name and page URL. The packed form uses the same keys as the server JSON, so Gson reads
 * it back too.
 */
public class Forum {
    public static final String NAME = "name";
    public static final String URL = "url";

    private String name;
    private String url;

    public Forum(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public Forum(JSONObject json) {
        // toJson drops null fields, so a missing key reads back as null.
        name = json.optString(NAME, null);
        url = json.optString(URL, null);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Throws JSONException as toJson does; a Forum with both fields set packs to an object with
     * the keys name and url.
     */
    public static String packForum(Forum forum) throws JSONException {
        // Null maps to null in both directions, as for FirstPost.
        return forum == null ? null : forum.toJson().toString();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        json.put(URL, url);
        return json;
    }

    /**
     * Example round trip: a Forum with name "a" and a null url packs to a JSON object holding only
     * name, and parses back with name "a" and url null; a malformed string throws JSONException.
     */
    public static Forum parseForum(String forum) throws JSONException {
        return forum == null ? null : new Forum(new JSONObject(forum));
    }
}
