/*
 * Holds one entry of a Q&A list, filled by Gson from the server's JSON array. It can also be built
 * from a Cursor row and written back with toContentValues under the same column names, with user
 * and recommendAnswer kept as JSON text in their own columns. The helper methods forward to
 * recommendAnswer and treat a missing one as not an ad, not title-only and having an empty first
 * image URL. Two entries are equal when their ids are equal.
 */
package com.miui.miuibbs.business.qanda.qandalist;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.miui.miuibbs.provider.UserInfo;

import org.json.JSONException;

public class QAndAInfoResult {

    /**
     * Values of specialType; the list screen compares only against JAMP_TO_Q_AND_A_DETAIL.
     */
    public static final String JAMP_TO_NORMAL_DETAIL = "0";
    public static final String JAMP_TO_Q_AND_A_DETAIL = "1";
    public static final String JAMP_TO_NETWORK = "2";

    /**
     * These names serve as both the cursor column names and the ContentValues keys.
     */
    public static final String ID = "id";
    public static final String PID = "pid";
    public static final String TITLE = "title";
    public static final String REPLIES = "replies";
    public static final String VIEWS = "views";
    public static final String USER = "user";
    public static final String URL = "url";
    public static final String DATELINE = "dateline";
    public static final String RECOMMEND_ANSWER = "recommendAnswer";
    public static final String SPECIAL_TYPE = "specialType";
    public static final String REWARD_PRICE = "rewardprice";

    public String id;
    public String pid;
    public String title;
    public String views;
    public String replies;
    public UserInfo user;
    public String url;
    public String dateline;
    public RecommendAnswer recommendAnswer;
    public String specialType;
    public int rewardprice;

    public QAndAInfoResult(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(ID));
        pid = cursor.getString(cursor.getColumnIndex(PID));
        title = cursor.getString(cursor.getColumnIndex(TITLE));
        views = cursor.getString(cursor.getColumnIndex(VIEWS));
        replies = cursor.getString(cursor.getColumnIndex(REPLIES));
        url = cursor.getString(cursor.getColumnIndex(URL));
        dateline = cursor.getString(cursor.getColumnIndex(DATELINE));

        // Both parses share one try, so if parseUserInfo throws a JSONException, recommendAnswer
        // is left null. Gson's own parse errors are not JSONException and are not caught here.
        try {
            user = UserInfo.parseUserInfo(cursor.getString(cursor.getColumnIndex(USER)));
            recommendAnswer = new Gson().fromJson(cursor
                    .getString(cursor.getColumnIndex(RECOMMEND_ANSWER)), RecommendAnswer.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Read outside the try, so these two columns are read even when the JSON columns fail.
        specialType = cursor.getString(cursor.getColumnIndex(SPECIAL_TYPE));
        rewardprice = cursor.getInt(cursor.getColumnIndex(REWARD_PRICE));
    }

    public ContentValues toContentValues() {
        ContentValues tContentValues = new ContentValues();
        tContentValues.put(ID, id);
        tContentValues.put(PID, pid);
        tContentValues.put(TITLE, title);
        tContentValues.put(REPLIES, replies);
        tContentValues.put(VIEWS, views);
        tContentValues.put(URL, url);
        tContentValues.put(DATELINE, dateline);

        // A JSONException from packUser skips the recommendAnswer column as well. Gson writes a
        // null recommendAnswer as the text "null".
        try {
            tContentValues.put(USER, UserInfo.packUser(user));
            tContentValues.put(RECOMMEND_ANSWER, new Gson().toJson(recommendAnswer));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tContentValues.put(SPECIAL_TYPE, specialType);
        tContentValues.put(REWARD_PRICE, rewardprice);
        return tContentValues;
    }

    /*
     * 推荐回答是否为广告类型
     */
    public boolean isAdType() {
        return recommendAnswer != null && recommendAnswer.isAdType();
    }

    /**
     * True only when a recommended answer exists and its type is empty.
     */
    public boolean isOnlyTitle () {
        return recommendAnswer != null && recommendAnswer.isOnlyTitle();
    }

    /*
     * 获取推荐回答的第一张图片url，没有则返回空串
     */
    public String getFirstImageUrl() {
        return recommendAnswer != null ? recommendAnswer.getFirstImageUrl() : "";
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QAndAInfoResult that = (QAndAInfoResult) o;
        // Compares only the ids, so two entries with the same id are equal even if every other
        // field differs; id must not be null here.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
