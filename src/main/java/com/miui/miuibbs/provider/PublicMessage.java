/*
 * Represents a public message row for the table at BbsProvider.sPMUri. It is read from a cursor
 * and written back as ContentValues with the same column names. The unread flag and dateline are
 * kept as raw strings and only interpreted when read: getUnread compares the flag against "1", and
 * getFormatedDateline converts seconds to milliseconds before formatting.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.miui.miuibbs.util.FormatUtil;

public class PublicMessage extends BaseMessage {
    public static final String MESSAGE = "message";
    public static final String DATELINE = "dateline";
    public static final String AUTHOR = "author";
    public static final String AUTHOR_ID = "author_id";

    private String id;
    private String message;
    @SerializedName("new")
    private String unread;
    private String dateline;
    private String author;
    private String authorid;

    /**
     * Uses the inherited getCursorString for every column. "id" and "new" are literal column names
     * that toContentValues also uses.
     */
    public PublicMessage(Cursor cursor) {
        this.id = getCursorString(cursor, "id");
        this.message = getCursorString(cursor, MESSAGE);
        this.unread = getCursorString(cursor, "new");
        this.dateline = getCursorString(cursor, DATELINE);
        this.author = getCursorString(cursor, AUTHOR);
        this.authorid = getCursorString(cursor, AUTHOR_ID);
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public boolean getUnread() {
        // Only the exact string "1" counts as unread. Null or "0" give false.
        return String.valueOf(1).equals(this.unread);
    }

    public String getFormatedDateline(Context context) {
        // Parses the dateline string as seconds and multiplies it by 1000, so "120" becomes 120000
        // ms before relative formatting.
        return FormatUtil.formateRelativeTime(context, FormatUtil.parseLong(dateline) * 1000);
    }

    public String getAuthor() {
        return this.author;
    }

    public String getAuthorid() {
        return this.authorid;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", this.id);
        values.put(MESSAGE, this.message);
        values.put("new", this.unread);
        values.put(DATELINE, this.dateline);
        values.put(AUTHOR, this.author);
        values.put(AUTHOR_ID, this.authorid);
        return values;
    }

    @Override
    public Uri getDbUri() {
        return BbsProvider.sPMUri;
    }
}
