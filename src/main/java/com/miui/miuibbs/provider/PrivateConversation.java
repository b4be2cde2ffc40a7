/*
 * Represents a private-message conversation row for the table at BbsProvider.sPCUri. It is built
 * from a cursor and turned back into ContentValues with the same column names. The unread flag is
 * kept as the raw "new" string and is only interpreted in getUnread.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

public class PrivateConversation extends BaseMessage {
    public static final String TOUID = "touid";
    public static final String TOUSERNAME = "tousername";
    public static final String LASTAUTHORID = "lastauthorid";
    public static final String LASTAUTHOR = "lastauthor";
    public static final String MESSAGE = "message";
    public static final String DATELINE = "dateline";
    public static final String PMNUM = "pmnum";

    private String id;
    private String touid;
    private String tousername;
    private String lastauthorid;
    private String lastauthor;
    private String message;
    /**
     * The JSON field is named "new", which is a Java keyword, so the Gson annotation maps it onto
     * this field. The database column uses the same literal name.
     */
    @SerializedName("new")
    private String unread;
    private String dateline;
    private String pmnum;

    /**
     * Each field is read through the inherited getCursorString by column name. "id" and "new" are
     * written as literals because no constants exist for them.
     */
    public PrivateConversation(Cursor cursor) {
        this.id = getCursorString(cursor, "id");
        this.touid = getCursorString(cursor, TOUID);
        this.tousername = getCursorString(cursor, TOUSERNAME);
        this.lastauthorid = getCursorString(cursor, LASTAUTHORID);
        this.lastauthor = getCursorString(cursor, LASTAUTHOR);
        this.message = getCursorString(cursor, MESSAGE);
        this.unread = getCursorString(cursor, "new");
        this.dateline = getCursorString(cursor, DATELINE);
        this.pmnum = getCursorString(cursor, PMNUM);
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getTouid() {
        return this.touid;
    }

    public String getTousername() {
        return this.tousername;
    }

    public String getLastauthorid() {
        return this.lastauthorid;
    }

    public String getLastauthor() {
        return this.lastauthor;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public boolean getUnread() {
        return String.valueOf(1).equals(this.unread);
    }

    public String getDateline() {
        return this.dateline;
    }

    public String getPmnum() {
        return this.pmnum;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", this.id);
        values.put(TOUID, this.touid);
        values.put(TOUSERNAME, this.tousername);
        values.put(LASTAUTHORID, this.lastauthorid);
        values.put(LASTAUTHOR, this.lastauthor);
        values.put(MESSAGE, this.message);
        values.put("new", this.unread);
        values.put(DATELINE, this.dateline);
        values.put(PMNUM, this.pmnum);
        return values;
    }

    @Override
    public Uri getDbUri() {
        return BbsProvider.sPCUri;
    }

    /**
     * Takes the raw string form. Passing "1" makes getUnread return true, and any other value
     * makes it return false.
     */
    public void setUnread(String unread) {
        this.unread = unread;
    }
}
