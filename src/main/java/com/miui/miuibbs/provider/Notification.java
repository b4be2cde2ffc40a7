/*
 * A notification message (its kind, author, note text and time) that is filled from a Cursor row
 * and written back to ContentValues under the same column names. It overrides BaseMessage's id,
 * unread, ContentValues and URI methods. The unread state is kept as the raw string stored under
 * the key "new", which the Gson annotation also maps from the JSON field, and getUnread turns that
 * string into a boolean.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.miui.miuibbs.util.FormatUtil;

public class Notification extends BaseMessage {

    public static final String TYPE_AT = "at";
    public static final String TYPE_POST = "post";
    public static final String TYPE_PCOMMENT = "pcomment";
    public static final String TYPE_REWARD = "reward";

    public static final String TYPE_USER = "user";
    public static final String TYPE_SYSTEM = "system";
    public static final String TYPE_TASK = "task";
    public static final String CATEGORY_PERSONAL = "category_personal";
    public static final String CATEGORY_SYSTEM = "category_system";

    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String NOTE = "note";
    public static final String AUTHORID = "authorid";
    public static final String AUTHOR = "author";
    public static final String DATELINE = "dateline";

    private String id;
    private String type;
    // unread/read
    @SerializedName("new")
    private String unread;
    private String authorid;
    private String author;
    private String note;
    private String dateline;

    public Notification(Cursor cursor) {
        id = getCursorString(cursor, ID);
        type = getCursorString(cursor, TYPE);
        unread = getCursorString(cursor, "new");
        authorid = getCursorString(cursor, AUTHORID);
        author = getCursorString(cursor, AUTHOR);
        note = getCursorString(cursor, NOTE);
        dateline = getCursorString(cursor, DATELINE);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean getUnread() {
        // Only the exact string "1" counts as unread; null, "0" or any other text gives false.
        return String.valueOf(1).equals(unread);
    }

    public String getAuthorid() {
        return authorid;
    }

    public String getAuthor() {
        return author;
    }

    public String getNote() {
        return note;
    }

    /**
     * For example, a stored dateline of "1500000000" becomes 1500000000000 ms before it is turned
     * into relative time text.
     */
    public String getFormatedDateline(Context context) {
        // Server dateline is a unix timestamp in seconds, java expects milliseconds
        return FormatUtil.formateRelativeTime(context,
                FormatUtil.parseLong(dateline) * 1000);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(ID, id);
        values.put(TYPE, type);
        values.put("new", unread);
        values.put(AUTHORID, authorid);
        values.put(AUTHOR, author);
        values.put(NOTE, note);
        values.put(DATELINE, dateline);
        return values;
    }

    @Override
    public Uri getDbUri() {
        // Static provider URI shared by every notification row.
        return BbsProvider.sNotifyUri;
    }
}
