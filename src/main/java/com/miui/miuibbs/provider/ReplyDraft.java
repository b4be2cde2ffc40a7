/*
 * A PostDraft that also records the thread and post it replies to, and is passed between
 * components as a Parcelable. The parcel constructor and writeToParcel must use the same order:
 * parent fields first, then tid, then pid.
 */
package com.miui.miuibbs.provider;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 回复草稿
 */
public class ReplyDraft extends PostDraft {

    /**
     * Required by the Parcelable contract, so that Android can rebuild drafts, and arrays of
     * drafts, from a parcel.
     */
    public static final Parcelable.Creator<ReplyDraft> CREATOR = new Parcelable.Creator<ReplyDraft>() {
        @Override
        public ReplyDraft createFromParcel(Parcel in) {
            return new ReplyDraft(in);
        }

        @Override
        public ReplyDraft[] newArray(int size) {
            return new ReplyDraft[size];
        }
    };

    private String mTid; // 要回复的主题ID
    private String mPid; // 要回复的帖子ID

    protected ReplyDraft(Parcel in) {
        super(in);
        // Read after super(in), in the same order that writeToParcel writes them. Swapping these
        // two reads would swap tid and pid.
        mTid = in.readString();
        mPid = in.readString();
    }

    /**
     * Leaves tid and pid null until the setters fill them.
     */
    public ReplyDraft(@Nullable String subject, @NonNull CharSequence message) {
        super(subject, message);
    }

    public ReplyDraft(@Nullable String subject, @NonNull CharSequence message, String tid, String pid) {
        super(subject, message);
        this.mTid = tid;
        this.mPid = pid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mTid);
        dest.writeString(mPid);
    }

    public String getTid() {
        return mTid;
    }

    public void setTid(String tid) {
        this.mTid = tid;
    }

    public String getPid() {
        return mPid;
    }

    public void setPid(String pid) {
        this.mPid = pid;
    }
}
