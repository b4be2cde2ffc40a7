/*
 * Holds one tab row and moves it between a database Cursor and ContentValues under the same four
 * column names, so a row written through toContentValues reads back through the Cursor
 * constructor. getDbUri gives the provider Uri where such rows are stored.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * One navigation tab (name, icon and link), filled by Gson and stored at sTabListUri. TYPE tells
 * which tab list a row belongs to.
 */
public class TabInfo {
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String ICON = "icon";

    private String type;
    private String name;
    private String url;
    private String icon;

    /**
     * The cursor must already be on a row and contain all four columns; getColumnIndex returns -1
     * for a missing column, which makes getString fail.
     */
    public TabInfo(Cursor cursor) {
        type = cursor.getString(cursor.getColumnIndex(TYPE));
        name = cursor.getString(cursor.getColumnIndex(NAME));
        url = cursor.getString(cursor.getColumnIndex(URL));
        icon = cursor.getString(cursor.getColumnIndex(ICON));
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Every field is put, nulls included, so an insert stores NULL rather than leaving the column
     * out.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(TYPE, type);
        values.put(NAME, name);
        values.put(URL, url);
        values.put(ICON, icon);
        return values;
    }

    public static Uri getDbUri() {
        return BbsProvider.sTabListUri;
    }
}
