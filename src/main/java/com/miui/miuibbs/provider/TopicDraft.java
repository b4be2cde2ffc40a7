/*
 * Extends PostDraft with fid, a type ID and a source flag, and moves drafts between a Parcel, a
 * JSON string and an editable form. packTopicDraft and parseTopicDraft convert a draft to and from
 * JSON text. restoreTopicDraft then rebuilds the message from its HTML text so that its spans can
 * be edited again.
 */
package com.miui.miuibbs.provider;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;

import com.miui.miuibbs.widget.ComposeEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicDraft extends PostDraft {

    /**
     * Values for mFrom. The two public subject-and-message constructors leave mFrom at 0, which
     * matches neither value, until setFrom is called.
     */
    public static final int FROM_SAVE_DRAFT = 1;
    public static final int FROM_SEND_FAILED = FROM_SAVE_DRAFT + 1;

    private static final String FID = "fid";
    private static final String TYPE_ID = "type_id";
    private static final String SUBJECT = "subject";
    private static final String MESSAGE = "message";
    private static final String FROM = "from";
    public static final Parcelable.Creator<TopicDraft> CREATOR = new Parcelable.Creator<TopicDraft>() {
        @Override
        public TopicDraft createFromParcel(Parcel in) {
            return new TopicDraft(in);
        }

        @Override
        public TopicDraft[] newArray(int size) {
            return new TopicDraft[size];
        }
    };
    private String mFid;
    private String mTypeId;
    // 草稿来源：FROM_SAVE_DRAFT 或 FROM_SEND_FAILED
    private int mFrom;

    /**
     * Reads fields in the same order writeToParcel writes them: the PostDraft fields first, then
     * fid, the type ID and the source flag. Both methods must change together.
     */
    protected TopicDraft(Parcel in) {
        super(in);
        mFid = in.readString();
        mTypeId = in.readString();
        mFrom = in.readInt();
    }

    public TopicDraft(@Nullable String subject, @NonNull
                      CharSequence message, String fid) {
        super(subject, message);
        mFid = fid;
    }

    public TopicDraft(@Nullable String subject, @NonNull
                      CharSequence message, @NonNull
                              String fid, @NonNull
                              String typeId) {
        super(subject, message);
        mFid = fid;
        mTypeId = typeId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mFid);
        dest.writeString(mTypeId);
        dest.writeInt(mFrom);
    }

    public String getFid() {
        return mFid;
    }

    public void setFid(String fid) {
        mFid = fid;
    }

    public String getTypeId() {
        return mTypeId;
    }

    public void setTypeId(String typeId) {
        mTypeId = typeId;
    }

    /**
     * getString and getInt throw JSONException when a key is missing. toJson writes a null type ID
     * as an empty string, so this read does not fail on that key.
     */
    public TopicDraft(JSONObject json) throws JSONException {
        mFid = json.getString(FID);
        mTypeId = json.getString(TYPE_ID);
        setSubject(json.getString(SUBJECT));
        setMessage(json.getString(MESSAGE));
        mFrom = json.getInt(FROM);
    }

    public static String packTopicDraft(TopicDraft topicDraft) throws JSONException {
        // A null draft packs to an empty string instead of JSON text.
        return topicDraft == null ? "" : topicDraft.toJson().toString();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(FID, mFid);
        json.put(TYPE_ID, mTypeId == null ? "" : mTypeId);
        json.put(SUBJECT, getSubject());
        json.put(MESSAGE, getMessage());
        json.put(FROM, mFrom);
        return json;
    }

    public static TopicDraft parseTopicDraft(String draft) throws JSONException {
        // Only a null string yields null. Any other text must parse as a JSON object with all five
        // keys, or JSONException is thrown.
        return draft == null ? null : new TopicDraft(new JSONObject(draft));
    }

    /**
     * Copies the draft, then replaces the copy's message with the Editable obtained by parsing the
     * old message as HTML. The type ID is turned from null into an empty string, and the source
     * flag is copied because the constructor leaves mFrom at 0.
     */
    public static TopicDraft restoreTopicDraft(Context context, TopicDraft topicDraft) {
        TopicDraft tNewDraft = new TopicDraft(topicDraft.getSubject(),
                topicDraft.getMessage(), topicDraft.getFid(), topicDraft.getTypeId());
        Spanned tSpanned = Html.fromHtml(topicDraft.getMessage().toString()); // 解析从JSon恢复出来的Html
        ComposeEditText cetText = new ComposeEditText(context);
        cetText.setSpanned(tSpanned); // 把要编辑的文字填入EditText来填充Span
        tNewDraft.setMessage(cetText.getText()); // 让TopicDraft获取带有Span的Editable
        tNewDraft.setTypeId(topicDraft.getTypeId() == null ? "" : topicDraft.getTypeId());
        tNewDraft.setFrom(topicDraft.getFrom());
        return tNewDraft;
    }

    @Override
    public boolean equals(Object to) {
        if (this == to) return true;
        if (to == null || getClass() != to.getClass()) return false;
        TopicDraft tThat = (TopicDraft) to;
        // fid, subject and message must match. The type ID is compared only when this draft has
        // one, so a null type ID on this side matches any type ID.
        return mFid.equals(tThat.mFid)
                && !(mTypeId != null && !mTypeId.equals(tThat.mTypeId))
                && getSubject().equals(tThat.getSubject())
                && getMessage().equals(tThat.getMessage());
    }

    @Override
    public int hashCode() {
        // Uses only fid and subject, which equals requires to match, so equal drafts always hash
        // alike.
        int tResult = mFid.hashCode();
        tResult = 31 * tResult + getSubject().hashCode();
        return tResult;
    }

    public int getFrom() {
        return mFrom;
    }

    public void setFrom(int from) {
        mFrom = from;
    }
}
