/*
 * Carries one forum entry between three forms: a database row (Cursor and ContentValues), a JSON
 * object, and its fields. The nested Forum is always stored as text, written with Forum.packForum
 * and read back through Gson or JSON. The static helpers map an int type to the matching provider
 * Uri and API path, and the same constants select both.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.api.Path;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumInfo {
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String VIEWS = "views";
    public static final String REPLIES = "replies";
    public static final String LASTPOST = "lastpost";
    public static final String DATELINE = "dateline";
    public static final String URL = "url";
    public static final String ATTACHMENT = "attachment";
    public static final String DISPLAYORDER = "displayOrder";
    public static final String FORUM = "forum";
    public static final String UID = "uid";

    private String id;
    private String title;
    private String views;
    private String replies;
    private String lastpost;
    private String dateline;
    private String url;
    private String attachment;
    private String displayOrder;
    private Forum forum;
    private String uid;
    /**
     * List type codes accepted by getDbUri and getPath; no code 1 is defined, so 1 falls through
     * to null in both.
     */
    public static final int MY_FORUM = 0;
    public static final int MY_LIKE = 2;
    public static final int MY_FAVORITE = 3;

    public Forum getForum() {
        return forum;
    }

    /**
     * Reads each column by name, so the cursor must already be positioned on a row that has every
     * column named by the keys above.
     */
    public ForumInfo(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(ID));
        title = cursor.getString(cursor.getColumnIndex(TITLE));
        views = cursor.getString(cursor.getColumnIndex(VIEWS));
        replies = cursor.getString(cursor.getColumnIndex(REPLIES));
        lastpost = cursor.getString(cursor.getColumnIndex(LASTPOST));
        dateline = cursor.getString(cursor.getColumnIndex(DATELINE));
        url = cursor.getString(cursor.getColumnIndex(URL));
        attachment = cursor.getString(cursor.getColumnIndex(ATTACHMENT));
        displayOrder = cursor.getString(cursor.getColumnIndex(DISPLAYORDER));
        uid = cursor.getString(cursor.getColumnIndex(UID));
        // A malformed forum column is logged and leaves forum null, while the rest of the row is
        // still loaded.
        try {
            forum = new Gson().fromJson(cursor.getString(cursor.getColumnIndex(FORUM)), Forum.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every field, uid included; forum goes in as packed text and is left out only if
     * packing throws.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(ID, id);
        values.put(TITLE, title);
        values.put(VIEWS, views);
        values.put(REPLIES, replies);
        values.put(LASTPOST, lastpost);
        values.put(DATELINE, dateline);
        values.put(URL, url);
        values.put(ATTACHMENT, attachment);
        values.put(DISPLAYORDER, displayOrder);
        values.put(UID, uid);

        try {
            values.put(FORUM, Forum.packForum(forum));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Throws JSONException when the text is not a JSON object or lacks any required key.
     */
    public static ForumInfo parseForumInfo(String forumInfo) throws JSONException {
        return new ForumInfo(new JSONObject(forumInfo));
    }

    /**
     * Every key except uid is required, because getString throws when a key is absent. The JSON
     * form carries no uid, so uid stays null here.
     */
    public ForumInfo(JSONObject json) throws JSONException, JsonSyntaxException {
        id = json.getString(ID);
        title = json.getString(TITLE);
        views = json.getString(VIEWS);
        replies = json.getString(REPLIES);
        lastpost = json.getString(LASTPOST);
        dateline = json.getString(DATELINE);
        url = json.getString(URL);
        attachment = json.getString(ATTACHMENT);
        displayOrder = json.getString(DISPLAYORDER);
        // The forum value is itself a JSON string nested inside this object, and Gson decodes it a
        // second time into a Forum.
        forum = new Gson().fromJson(json.getString(FORUM), Forum.class);
    }

    /**
     * Output matches what the JSON constructor reads, including the nested forum string.
     */
    public static String packForumInfo(ForumInfo info) throws JSONException {
        return info.toJson().toString();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, id);
        json.put(TITLE, title);
        json.put(VIEWS, views);
        json.put(REPLIES, replies);
        json.put(LASTPOST, lastpost);
        json.put(DATELINE, dateline);
        json.put(URL, url);
        json.put(ATTACHMENT, attachment);
        json.put(DISPLAYORDER, displayOrder);
        json.put(FORUM, Forum.packForum(forum));
        return json;
    }

    public String getTitle() {
        return title;
    }

    public String getDateline() {
        return dateline;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns null for any type other than the three list codes, so callers must check before
     * querying.
     */
    public static Uri getDbUri(int type) {
        switch(type) {
            case MY_FORUM:
                return BbsProvider.sMyForumUri;
            case MY_LIKE:
                return BbsProvider.sMyLikeUri;
            case MY_FAVORITE:
                return BbsProvider.sMyFavoriteUri;
        }
        return null;
    }

    public static String getPath(int type) {
        switch(type) {
            case MY_FORUM:
                return Path.MY_FORUM;
            case MY_LIKE:
                return Path.MY_LIKE;
            case MY_FAVORITE:
                return Path.MY_FAVORITE;
        }
        return null;
    }
}
