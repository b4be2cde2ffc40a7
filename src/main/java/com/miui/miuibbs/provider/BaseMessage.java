/*
 * Base for message types that are stored through a content provider. Each subclass supplies its
 * Uri, its ContentValues, its id and its unread state.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public abstract class BaseMessage {

    public static final int STATUS_READ = 0;
    public static final int STATUS_UNREAD = 1;

    public static final String UNREAD = "new";
    public static final String LOCAL_UNREAD = "local_unread";
    public static final String ID = "id";

    public abstract Uri getDbUri();
    public abstract boolean getUnread();
    public abstract ContentValues toContentValues();
    public abstract String getId();
    public abstract void setId(String id);

    /**
     * Reads from the cursor's current row, so the cursor must already be on a row. If the column
     * name is missing, getColumnIndex returns -1 and the read fails.
     */
    protected String getCursorString(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }
}
