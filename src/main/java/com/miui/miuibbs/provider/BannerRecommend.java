/*
 * Holds one banner item parsed from JSON, with its image, link and display order, and sorts in
 * ascending display order.
 */
package com.miui.miuibbs.provider;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class BannerRecommend implements Comparable<BannerRecommend> {

    public static final String IMAGE = "image";
    public static final String URL = "url";
    public static final String DISPLAY_ORDER = "displayorder";

    public final String image;
    public final String url;
    public final int displayorder;

    /**
     * Throws JSONException if any key is missing; displayorder may be a JSON number or a numeric
     * string, and a non-integer value throws NumberFormatException.
     */
    public BannerRecommend(JSONObject jsonObject) throws JSONException {
        image = jsonObject.getString(IMAGE);
        url = jsonObject.getString(URL);
        displayorder = Integer.valueOf(jsonObject.getString(DISPLAY_ORDER));
    }

    @Override
    public int compareTo(BannerRecommend another) {

        // Ascending order: 2 compared with 5 gives -3, so order 2 sorts first.
        return displayorder - another.displayorder;
    }
}
