/*
 * Represents one topic in a recommended list and moves it between a database row, a compact JSON
 * form and a draft being sent. The Cursor constructor and toContentValues cover every field, and
 * nested objects are stored as packed text. The JSON pair handles only id and stamp.
 * parseForumRecommendInfo(Context, TopicDraft) builds a placeholder for a topic the user is
 * posting, marked by a "t-" id and a sending status. Equality and hashing use id alone.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.widget.UriImageSpan;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumRecommendInfo {
    public static String ID = "id";
    public static String TITLE = "title";
    public static String REPLY = "reply";
    public static String VIEWS = "views";
    public static String REPLIES = "replies";
    public static String LIKES = "likes";
    public static String VOTERS = "voters";
    public static String LAST_POST = "lastpost";
    public static String URL = "url";
    public static String DATELINE = "dateline";
    public static String ATTACHMENT = "attachment";
    public static String DISPLAY_ORDER = "displayOrder";
    public static String FROM_CLIENT = "fromClient";
    public static String USER = "user";
    public static String FORUM = "forum";
    public static String FIRST_POST = "firstPost";
    public static String STAMP = "stamp";
    public static String AD_TYPE = "adType";
    public static String FID = "fid";
    public static String STATUS = "status";
    public static String TOPIC_DRAFT = "topic_draft";

    /**
     * Status codes for a locally posted topic. The draft builder sets SENDING, and rows read from
     * the database keep whatever float was stored.
     */
    public static final float TOPIC_STATUS_SUCCESS = -3F;
    public static final float TOPIC_STATUS_FAILED = -2F;
    public static final float TOPIC_STATUS_SENDING = -1F;

    private String id;
    private String title;
    private String reply;
    private String views;
    private String replies;
    private String likes;
    private String voters;
    private long lastpost;
    private String url;
    private long dateline;
    private String attachment;
    private String displayOrder;
    private String fromClient;
    private UserInfo user;
    private Forum forum;
    private FirstPost firstPost;
    private Stamp stamp;
    private TopicDraft mTopicDraft;
    private String adType;
    private String fid;
    private float status;

    public ForumRecommendInfo() {

    }

    /**
     * Reads columns by name, so the cursor must be positioned on a row of the table behind
     * getDbUri.
     */
    public ForumRecommendInfo(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(ID));
        title = cursor.getString(cursor.getColumnIndex(TITLE));
        reply = cursor.getString(cursor.getColumnIndex(REPLY));
        views = cursor.getString(cursor.getColumnIndex(VIEWS));
        replies = cursor.getString(cursor.getColumnIndex(REPLIES));
        likes = cursor.getString(cursor.getColumnIndex(LIKES));
        voters = cursor.getString(cursor.getColumnIndex(VOTERS));
        lastpost = cursor.getLong(cursor.getColumnIndex(LAST_POST));
        url = cursor.getString(cursor.getColumnIndex(URL));
        dateline = cursor.getLong(cursor.getColumnIndex(DATELINE));
        attachment = cursor.getString(cursor.getColumnIndex(ATTACHMENT));
        displayOrder = cursor.getString(cursor.getColumnIndex(DISPLAY_ORDER));
        fromClient = cursor.getString(cursor.getColumnIndex(FROM_CLIENT));
        // These parses share one try block. If one throws, the ones after it are skipped; for
        // example, a bad forum column leaves firstPost, stamp and the draft null as well as forum.
        try {
            user = UserInfo.parseUserInfo(cursor.getString(cursor.getColumnIndex(USER)));
            forum = Forum.parseForum(cursor.getString(cursor.getColumnIndex(FORUM)));
            firstPost = FirstPost.parseFirstPost(cursor.getString(cursor.getColumnIndex(FIRST_POST)));
            stamp = Stamp.parseStamp(cursor.getString(cursor.getColumnIndex(STAMP)));
            mTopicDraft = TopicDraft.parseTopicDraft(cursor.getString(cursor.getColumnIndex(TOPIC_DRAFT)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adType = cursor.getString(cursor.getColumnIndex(AD_TYPE));
        fid = cursor.getString(cursor.getColumnIndex(FID));
        status = cursor.getFloat(cursor.getColumnIndex(STATUS));
    }

    /**
     * Only id and stamp are read; every other field keeps its default.
     */
    public ForumRecommendInfo(JSONObject forumRecommendInfo) throws JSONException {
        // optString with a null fallback leaves id null when the key is absent, instead of
        // throwing.
        id = forumRecommendInfo.optString(ID, null);
        try {
            // A missing or bad stamp is logged and leaves stamp null, while the id is kept.
            stamp = Stamp.parseStamp(forumRecommendInfo.getString(STAMP));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a queried account for the user fields and reads the draft's spans, subject and fid.
     * Counters start at "0", reply is empty, and dateline and url stay at their defaults.
     */
    public static ForumRecommendInfo parseForumRecommendInfo(Context context, TopicDraft topicDraft) {
        ForumRecommendInfo info = new ForumRecommendInfo();
        // The id is "t-" followed by the current epoch milliseconds.
        info.setId("t-" + System.currentTimeMillis());
        info.setTitle(topicDraft.getSubject());
        info.setReply("");
        info.setViews("0");
        info.setReplies("0");
        info.setLikes("0");
        info.setVoters(null);
        // lastpost is stored in seconds, so the millisecond clock is divided by 1000; for example,
        // 1500 ms gives 1.
        info.setLastpost(System.currentTimeMillis() / 1000);
        info.setFromClient(Build.MODEL);
        // user
        BbsAccountManager manager = BbsAccountManager.getInstance(context);
        AccountInfo accountInfo = manager.queryAccountInfo();
        // A null account group becomes an empty group name rather than a null Group.
        Group group = new Group(accountInfo.getGroup() == null ? "" : accountInfo.getGroup());
        UserInfo userInfo = new UserInfo(accountInfo.getAvatar(), group, accountInfo.getUid(), accountInfo.getUsername());
        info.setUser(userInfo);
        // firstpost
        List<Object> jsonArray = topicDraft.getSpans();
        // The array is sized to all spans but filled only at image-span positions. Spans [text,
        // image A, image B] give [null, A, B], so the nulls keep each image's original index.
        String[] url = new String[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); i++) {
            Object object = jsonArray.get(i);
            if (object instanceof UriImageSpan) {
                url[i] = ((UriImageSpan) object).getUri().toString();
            }
        }
        FirstPost firstpost = new FirstPost();
        firstpost.setImgUrls(url);
        info.setFirstPost(firstpost);

        info.setFid(topicDraft.getFid());
        info.setStatus(TOPIC_STATUS_SENDING);

        info.setTopicDraft(topicDraft);
        return info;
    }

    /**
     * Only id and stamp are restored; see the JSON constructor.
     */
    public static ForumRecommendInfo parseForumRecommendInfo(String forumRecommendInfo) throws JSONException {
        return new ForumRecommendInfo(new JSONObject(forumRecommendInfo));
    }

    public static String packForumRecommendInfo(ForumRecommendInfo forumRecommendInfo) throws JSONException {
        return forumRecommendInfo.toJson().toString();
    }

    /**
     * Mirrors the JSON constructor, so the compact form round-trips just id and stamp. A stamp
     * that fails to pack is left out, and the id is still kept.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, id);
        try {
            json.put(STAMP, Stamp.packStamp(stamp));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Writes every column the Cursor constructor reads, so a stored row reloads the same fields.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(ID, id);
        values.put(TITLE, title);
        values.put(REPLY, reply);
        values.put(REPLIES, replies);
        values.put(LIKES, likes);
        values.put(VIEWS, views);
        values.put(VOTERS, voters);

        values.put(LAST_POST, lastpost);
        values.put(URL, url);
        values.put(DATELINE, dateline);
        values.put(ATTACHMENT, attachment);
        values.put(DISPLAY_ORDER, displayOrder);
        values.put(FROM_CLIENT, fromClient);

        // As on read, one packing failure skips every nested column after it in this block.
        try {
            values.put(USER, UserInfo.packUser(user));
            values.put(FORUM, Forum.packForum(forum));
            values.put(FIRST_POST, FirstPost.packFirstPost(firstPost));
            values.put(STAMP, Stamp.packStamp(stamp));
            // A missing draft is written as an explicit null column, so the stored draft is
            // cleared.
            values.put(TOPIC_DRAFT, mTopicDraft == null ? null : TopicDraft.packTopicDraft(mTopicDraft));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put(AD_TYPE, adType);
        values.put(FID, fid);
        // The float status holds the negative draft codes or any other value already on the row.
        values.put(STATUS, status);
        return values;
    }

    public static Uri getDbUri() {
        return BbsProvider.sForumRecommendUri;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(String displayOrder) {
        this.displayOrder = displayOrder;
    }

    public FirstPost getFirstPost() {
        return firstPost;
    }

    public void setFirstPost(FirstPost firstPost) {
        this.firstPost = firstPost;
    }

    public Forum getForum() {
        return forum;
    }

    public void setForum(Forum forum) {
        this.forum = forum;
    }

    public String getFromClient() {
        return fromClient;
    }

    public void setFromClient(String fromClient) {
        this.fromClient = fromClient;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getLastpost() {
        return lastpost;
    }

    public void setLastpost(long lastpost) {
        this.lastpost = lastpost;
    }

    public String getReplies() {
        return replies;
    }

    public void setReplies(String replies) {
        this.replies = replies;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public Stamp getStamp() {
        return stamp;
    }

    public void setStamp(Stamp stamp) {
        this.stamp = stamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getVoters() {
        return voters;
    }

    public void setVoters(String voters) {
        this.voters = voters;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public float getStatus() {
        return status;
    }

    public void setStatus(float status) {
        this.status = status;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    /**
     * Two infos are equal whenever their ids match, even if other fields differ, so a local copy
     * and an updated copy with the same id count as one item.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ForumRecommendInfo that = (ForumRecommendInfo) o;

        if (id.equals(that.id)) {
            return true;
        }

        return false;
    }

    /**
     * Hashes only id, matching equals, so this type works as a key in hash-based collections.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public TopicDraft getTopicDraft() {
        return mTopicDraft;
    }

    public void setTopicDraft(TopicDraft topicDraft) {
        this.mTopicDraft = topicDraft;
    }
}
