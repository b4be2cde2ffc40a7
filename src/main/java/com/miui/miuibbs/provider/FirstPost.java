/*
 * Holds a post's image URLs and converts them to and from JSON array text. The JSONArray
 * constructor and toJson copy entries in index order, so a pack then parse returns the same URLs
 * at the same positions. The static helpers map null input to null instead of building an empty
 * post.
 */
package com.miui.miuibbs.provider;

import org.json.JSONArray;
import org.json.JSONException;

public class FirstPost {
    private String[] imgUrls;

    public FirstPost(JSONArray array) throws JSONException {
        imgUrls = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            imgUrls[i] = array.getString(i);
        }
    }

    public String[] getImgUrls() {
        return imgUrls;
    }

    public void setImgUrls(String[] imgUrls) {
        this.imgUrls = imgUrls;
    }

    /**
     * Leaves imgUrls null until setImgUrls is called, and toJson reads that array directly.
     */
    public FirstPost() {
    }

    public static String packFirstPost(FirstPost firstPost) throws JSONException {
        return firstPost == null ? null : firstPost.toJson().toString();
    }

    public JSONArray toJson() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (String imgUrl : imgUrls) {
            jsonArray.put(imgUrl);
        }
        return jsonArray;
    }

    public static FirstPost parseFirstPost(String posts) throws JSONException {
        return posts == null ? null : new FirstPost(new JSONArray(posts));
    }
}
