/*
 * Holds one index slide, an image and a link, and converts it to and from a database row under the
 * IMAGE and URL column names.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class IndexSlideInfo {
    public static String IMAGE = "image";
    public static String URL = "url";
    public static String IS_AD = "isAd";
    private String url;
    private String image;
    /**
     * isAd is neither read from the Cursor nor written to ContentValues, so it lives only in
     * memory and a slide read back from the database has isAd false.
     */
    private boolean isAd;

    public IndexSlideInfo() {

    }

    public IndexSlideInfo(Cursor cursor) {
        image = cursor.getString(cursor.getColumnIndex(IMAGE));
        url = cursor.getString(cursor.getColumnIndex(URL));
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isAd() {
        return isAd;
    }

    public void setAd(boolean isAd) {
        this.isAd = isAd;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(IMAGE, image);
        values.put(URL, url);
        return values;
    }

    public static Uri getDbUri() {
        return BbsProvider.sIndexSlideUri;
    }
}
