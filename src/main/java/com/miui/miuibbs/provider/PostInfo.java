/*
 * Holds a post or reply read from a content-provider cursor and writes it back as ContentValues
 * under the same column keys. The thread column stores the forum info as a JSON string: the cursor
 * constructor parses it with ForumInfo.parseForumInfo, and toContentValues packs it again with
 * ForumInfo.packForumInfo.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonParseException;

import org.json.JSONException;

/**
 * 帖子或者回复的对象
 */
public class PostInfo {
    public static String DATELINE = "dateline";
    public static String MESSAGE = "message";
    public static String UID = "uid";
    public static String THREAD = "thread";

    private String dateline;
    private String message;
    private String uid;

    private ForumInfo thread;

    public ForumInfo getThreadInfo() {
        return this.thread;
    }

    public String getMessage() {
        return this.message;
    }

    public String getDateline() {
        return this.dateline;
    }

    /**
     * The cursor must already point at a row, because each column is looked up by its name in that
     * row.
     */
    public PostInfo(Cursor cursor) {
        this.dateline = cursor.getString(cursor.getColumnIndex(DATELINE));
        this.message = cursor.getString(cursor.getColumnIndex(MESSAGE));
        this.uid = cursor.getString(cursor.getColumnIndex(UID));
        try {
            this.thread = ForumInfo.parseForumInfo(cursor.getString(cursor.getColumnIndex(THREAD)));
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DATELINE, this.dateline);
        contentValues.put(MESSAGE, this.message);
        contentValues.put(UID, this.uid);
        try {
            contentValues.put(THREAD, ForumInfo.packForumInfo(thread));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentValues;
    }

    /**
     * Static, so callers can get the table URI without an instance.
     */
    public static Uri getDbUri() {
        return BbsProvider.sMyPostUri;
    }
}
