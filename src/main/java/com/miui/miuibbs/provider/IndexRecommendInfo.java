/*
 * Holds one recommended item for the index page and moves it between a database row and
 * ContentValues. The public name constants are the column keys in both directions: the Cursor
 * constructor reads by them and toContentValues writes by them, so a row written here reads back
 * only while both sides use the same names. The thread column is the one exception to plain
 * strings, holding a nested ForumRecommendInfo packed to text and parsed back with that class's
 * JSON helpers. getDbUri names the provider URI these values belong to.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;

public class IndexRecommendInfo {
    /**
     * These names serve as Cursor column names and as ContentValues keys alike, so changing one
     * value changes both the read path and the write path.
     */
    public static String ID = "id";
    public static String NAME = "name";
    public static String THREAD = "thread";
    public static String AUTHORNAME = "authorName";
    public static String URL = "url";
    public static String SUMMARY = "summary";
    public static String IMAGE = "image";
    public static String TYPE = "type";
    public static String DISPLAYORDER = "displayorder";
    public static String REPLIES = "replies";
    public static String VIEWS = "views";
    public static String LIKES = "likes";
    public static String AD_TYPE = "adType";

    private String id;
    private String name;
    /**
     * Held parsed in memory but stored as packed text in the THREAD column; null when that column
     * is empty or its text fails to parse.
     */
    private ForumRecommendInfo thread;
    private String authorName;

    private String url;
    private String summary;
    private String image;
    private String type;
    private String displayorder;
    private String replies;
    private String views;
    private String likes;
    private String adType;

    public IndexRecommendInfo() {
    }

    /**
     * The cursor must already sit on a row and carry every column named by the constants above,
     * since each field is read by column name.
     */
    public IndexRecommendInfo(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(ID));
        name = cursor.getString(cursor.getColumnIndex(NAME));
        // An empty or null THREAD column gives a null thread. A JSONException while parsing is
        // printed and swallowed, so thread stays null while the remaining columns still load.
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(THREAD)))) {
            try {
                thread = ForumRecommendInfo.parseForumRecommendInfo(cursor.getString(cursor
                        .getColumnIndex(THREAD)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            thread = null;
        }
        authorName = cursor.getString(cursor.getColumnIndex(AUTHORNAME));
        url = cursor.getString(cursor.getColumnIndex(URL));
        summary = cursor.getString(cursor.getColumnIndex(SUMMARY));
        image = cursor.getString(cursor.getColumnIndex(IMAGE));
        type = cursor.getString(cursor.getColumnIndex(TYPE));
        displayorder = cursor.getString(cursor.getColumnIndex(DISPLAYORDER));
        replies = cursor.getString(cursor.getColumnIndex(REPLIES));
        views = cursor.getString(cursor.getColumnIndex(VIEWS));
        likes = cursor.getString(cursor.getColumnIndex(LIKES));
        adType = cursor.getString(cursor.getColumnIndex(AD_TYPE));
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getDisplayorder() {
        return displayorder;
    }

    public void setDisplayorder(String displayorder) {
        this.displayorder = displayorder;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getReplies() {
        return replies;
    }

    public void setReplies(String replies) {
        this.replies = replies;
    }

    public ForumRecommendInfo getThread() {
        return thread;
    }

    public void setThread(ForumRecommendInfo thread) {
        this.thread = thread;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    /**
     * Builds one value per column constant, mirroring the Cursor constructor.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(ID, id);
        values.put(NAME, name);
        try {
            // A null thread is written as null, clearing the column. If packing throws, the THREAD
            // key is left out of the values entirely rather than set.
            values.put(THREAD, thread == null ? null : ForumRecommendInfo.packForumRecommendInfo(thread));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put(AUTHORNAME, authorName);

        values.put(URL, url);
        values.put(SUMMARY, summary);
        values.put(IMAGE, image);
        values.put(TYPE, type);
        values.put(DISPLAYORDER, displayorder);
        values.put(REPLIES, replies);
        values.put(VIEWS, views);
        values.put(LIKES, likes);
        values.put(AD_TYPE, adType);
        return values;
    }

    /**
     * Static, so callers can reach the target URI without an instance.
     */
    public static Uri getDbUri() {
        return BbsProvider.sIndexRecommendUri;
    }
}
