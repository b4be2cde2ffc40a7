/*
 * A reply in a thread, built from server JSON, from a stored Cursor row, or empty, and written
 * back to ContentValues. The column constants double as JSON keys, Cursor columns and
 * ContentValues keys. The message body travels as a list of Segment values packed to and from a
 * string, and the nested comment block travels as Gson JSON. Several string flags use "1" for
 * true, tested through IS_LIKE in the is... methods. itemType and hasBottomLine are list display
 * state that every constructor sets to the same defaults and that is never stored.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Post {

    public static final int DEFAULT_LIMIT = 10;

    /**
     * Read only by the Cursor constructor; the JSON constructors set id to -1 and toContentValues
     * does not write it.
     */
    public static final String ID = "_id";
    public static final String GROUP_ID = "groupid";
    public static final String POSITION = "position";
    public static final String PID = "pid";
    public static final String TID = "tid";
    public static final String FIRST = "first";
    public static final String AUTHOR = "author";
    public static final String AUTHOR_ID = "authorid";
    public static final String SUBJECT = "subject";
    public static final String DATELINE = "dateline";
    public static final String MESSAGE = "message";
    public static final String STICKY = "sticky";
    public static final String GROUP_TITLE = "grouptitle";
    public static final String FROM_CLIENT = "fromClient";
    public static final String CAN_DELETE = "canDelete";
    public static final String HOT = "hot";
    public static final String CAN_REWARD = "canReward";
    public static final String BEST_ANSWER = "bestanswer";
    public static final String LIKES = "likes";
    public static final String IS_LIKED = "isliked";
    public static final String COMMENT = "comment";
    public static final String TYPE = "type";
    public static final String REASON = "reason";
    // 用此字段判断是否已点赞,0未点赞，1已点赞
    public static final String IS_NOT_LIKE = "0";
    /**
     * Besides isliked, this "1" is also the true value for bestanswer, canReward and first.
     */
    public static final String IS_LIKE = "1";
    public static final long INVALID_POSITON = -1;
    public static final long FIRST_POSITION = 1;
    public static final int MESSAGE_MIN_LENGTH = 3;

    /**
     * Every constructor sets ITEM_TYPE_NORMAL; the title and empty types must be assigned by
     * callers.
     */
    public static final int ITEM_TYPE_NORMAL = 0;
    public static final int ITEM_TYPE_HOT_TITLE = 1;
    public static final int ITEM_TYPE_ALL_TITLE = 2;
    public static final int ITEM_TYPE_NO_COMMEND = 3;

    public long id;
    // 楼层
    public long position;
    public String pid;
    public String tid;
    // 为1为楼主
    public String first;
    public String author;
    public String authorid;
    public String subject;
    /**
     * Milliseconds: the JSON constructors multiply server seconds by 1000, and the Cursor
     * constructor reads the stored value unchanged, so the database holds ms.
     */
    public long dateline;
    public List<Segment> msgSegments;
    public boolean sticky;
    public String groupid;
    public String grouptitle;
    public String fromClient;
    // 1自己回复的,2论坛管理员
    public String canDelete;
    public int hot;
    // 1帖子可以打赏，0不可以
    public String canReward;
    // 最佳答案 字段bestanswer，1是最佳答案
    private String bestanswer;
    public int likes;
    public String isliked;
    // 楼中楼评论
    public Post.SubComment comment;
    // 列表项类型
    public int itemType;
    // 是否在底部显示横线
    public boolean hasBottomLine;

    /**
     * Every key except sticky is required: org.json getString and getInt throw JSONException when
     * a key is missing or getInt cannot read a number. For sticky, any positive number gives true,
     * and a NumberFormatException while parsing it gives false.
     */
    public Post(JSONObject json) throws JSONException, JsonSyntaxException {
        this.itemType = ITEM_TYPE_NORMAL;
        this.hasBottomLine = true;
        this.id = -1;
        this.pid = json.getString(PID);
        this.tid = json.getString(TID);
        this.first = json.getString(FIRST);
        this.author = json.getString(AUTHOR);
        this.authorid = json.getString(AUTHOR_ID);
        this.subject = json.getString(SUBJECT);
        // For example, "1500000000" seconds becomes 1500000000000 ms.
        this.dateline = FormatUtil.parseLong(json.getString(DATELINE)) * 1000;// sql
                                                                       // use
                                                                       // ms
        msgSegments = Segment.parseSegment(json.getString(MESSAGE));
        this.position = FormatUtil.parseLong(json.getString(POSITION));
        try {
            this.sticky = FormatUtil.parseLong(json.optString(STICKY)) > 0 ? true
                    : false;
        } catch (NumberFormatException nfe) {
            this.sticky = false;
        }

        this.groupid = json.getString(GROUP_ID);
        this.grouptitle = json.getString(GROUP_TITLE);
        this.fromClient = json.getString(FROM_CLIENT);
        this.canDelete = json.getString(CAN_DELETE);
        this.hot = json.getInt(HOT);
        this.canReward = json.getString(CAN_REWARD);
        this.bestanswer = json.getString(BEST_ANSWER);
        this.likes = json.getInt(LIKES);
        this.isliked = json.getString(IS_LIKED);
        // A nested comment that is not valid JSON throws JsonSyntaxException, which goes to the
        // caller as declared.
        this.comment = new Gson().fromJson(json.getString(COMMENT),
                SubComment.class);

    }

    /**
     * isOldPost is never read; it only selects this overload. hot, canReward, bestanswer and
     * comment stay at their defaults. likes, isliked, sticky and canDelete share one try block, so
     * the first failure skips the rest; for example, a missing likes key also leaves isliked,
     * sticky and canDelete unset.
     */
    public Post(JSONObject json, boolean isOldPost) throws JSONException {
        this.itemType = ITEM_TYPE_NORMAL;
        this.hasBottomLine = true;
        this.id = -1;
        this.pid = json.getString(PID);
        this.tid = json.getString(TID);
        this.first = json.getString(FIRST);
        this.author = json.getString(AUTHOR);
        this.authorid = json.getString(AUTHOR_ID);
        this.subject = json.getString(SUBJECT);
        this.dateline = FormatUtil.parseLong(json.getString(DATELINE)) * 1000;
        msgSegments = Segment.parseSegment(json.getString(MESSAGE));
        this.position = FormatUtil.parseLong(json.getString(POSITION));
        try {
            this.likes = json.getInt(LIKES);
            this.isliked = json.getString(IS_LIKED);
            this.sticky = FormatUtil.parseLong(json.optString(STICKY)) > 0 ? true
                    : false;
            this.canDelete = json.getString(CAN_DELETE);
        } catch (NumberFormatException nfe) {
            this.sticky = false;
        } catch (Exception e) {
            // optional fields, may be absent
        }
        // These three sit outside the try block, so a missing key still throws JSONException to
        // the caller.
        this.groupid = json.getString(GROUP_ID);
        this.grouptitle = json.getString(GROUP_TITLE);
        this.fromClient = json.getString(FROM_CLIENT);
    }

    public Post() {
        this.itemType = ITEM_TYPE_NORMAL;
        this.hasBottomLine = true;
    }

    /**
     * Of these reads, only Segment.parseSegment declares JSONException. When it throws, every
     * field after the message (position onward) keeps its default. first is neither read here nor
     * written by toContentValues, so isFirst is false after a database round trip.
     */
    public Post(Cursor cursor) {
        this.itemType = ITEM_TYPE_NORMAL;
        this.hasBottomLine = true;
        try {
            this.id = cursor.getLong(cursor.getColumnIndex(ID));
            this.pid = cursor.getString(cursor.getColumnIndex(PID));
            this.tid = cursor.getString(cursor.getColumnIndex(TID));
            this.author = cursor.getString(cursor.getColumnIndex(AUTHOR));
            this.authorid = cursor.getString(cursor.getColumnIndex(AUTHOR_ID));
            this.subject = cursor.getString(cursor.getColumnIndex(SUBJECT));
            this.dateline = cursor.getLong(cursor.getColumnIndex(DATELINE));
            msgSegments = Segment.parseSegment(cursor.getString(cursor
                    .getColumnIndex(MESSAGE)));
            this.position = cursor.getLong(cursor.getColumnIndex(POSITION));
            // Matches the 1/0 integer that toContentValues writes.
            this.sticky = cursor.getInt(cursor.getColumnIndex(STICKY)) == 1 ? true
                    : false;
            this.groupid = cursor.getString(cursor.getColumnIndex(GROUP_ID));
            this.grouptitle = cursor.getString(cursor
                    .getColumnIndex(GROUP_TITLE));
            this.fromClient = cursor.getString(cursor
                    .getColumnIndex(FROM_CLIENT));
            this.canDelete = cursor.getString(cursor.getColumnIndex(CAN_DELETE));
            this.hot = cursor.getInt(cursor.getColumnIndex(HOT));
            this.canReward = cursor.getString(cursor
                    .getColumnIndex(CAN_REWARD));
            this.bestanswer = cursor.getString(cursor
                    .getColumnIndex(BEST_ANSWER));
            this.likes = cursor.getInt(cursor.getColumnIndex(LIKES));
            this.isliked = cursor.getString(cursor.getColumnIndex(IS_LIKED));
            this.comment = new Gson().fromJson(
                    cursor.getString(cursor.getColumnIndex(COMMENT)),
                    SubComment.class);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when packSegment throws, so callers must check for it. id, first, itemType and
     * hasBottomLine are not written.
     */
    public ContentValues toContentValues() {
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put(PID, pid);
            values.put(TID, tid);
            values.put(AUTHOR, author);
            values.put(AUTHOR_ID, authorid);
            values.put(SUBJECT, subject);
            values.put(DATELINE, dateline);
            values.put(MESSAGE, Segment.packSegment(msgSegments));
            values.put(POSITION, position);
            values.put(STICKY, this.sticky ? 1 : 0);
            values.put(GROUP_ID, groupid);
            values.put(GROUP_TITLE, grouptitle);
            values.put(FROM_CLIENT, fromClient);
            values.put(CAN_DELETE, canDelete);
            values.put(HOT, hot);
            values.put(CAN_REWARD, canReward);
            values.put(BEST_ANSWER, bestanswer);
            values.put(LIKES, likes);
            values.put(IS_LIKED, isliked);
            // Gson writes a null comment as the JSON text null, which fromJson reads back as null.
            values.put(COMMENT, new Gson().toJson(comment));

        } catch (JSONException e) {
            e.printStackTrace();
            values = null;
        }

        return values;
    }

    public boolean isBestAnswer() {
        return IS_LIKE.equals(bestanswer);
    }

    public boolean isLiked() {
        return IS_LIKE.equals(isliked);
    }

    public boolean isHot() {
        // hot is an int; only the value 1 counts.
        return 1 == hot;
    }

    public boolean isCanReward() {
        return IS_LIKE.equals(canReward);
    }

    public void setBestAnswer(String answer) {
        bestanswer = answer;
    }

    public boolean isFirst() {
        return IS_LIKE.equals(first);
    }

    public boolean isSticky() {
        return sticky;
    }

    /**
     * Per the canDelete field comment, "1" is the user's own reply and "2" is forum moderation;
     * both allow deletion, while isDeleteByAuthor accepts only "1".
     */
    public boolean canBeDeleted() {
        return "1".equals(canDelete) || "2".equals(canDelete);
    }

    public boolean isDeleteByAuthor() {
        return "1".equals(canDelete);
    }

    /**
     * Gson target for the COMMENT JSON. Its field names must match the JSON keys, because no
     * SerializedName annotations are used.
     */
    public static class SubComment {
        public int count;
        public ArrayList<SubCommentItem> list;

    }

    public static class SubCommentItem {
        public String author;
        public String message;
        public String id;
        public String authorid;

        public String dateline;
        public String replyUsername;
        public String replyUid;
    }

    public String getPid() {
        return pid;
    }

    /**
     * Falls back to Object identity, so two Posts with the same pid are not equal.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
}
