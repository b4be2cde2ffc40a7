/*
 * Request payload for a new question. It adds forum id, client tag, feedback id, special type and
 * reward price to the subject and message from PostDraft. It is Parcelable so it can travel in an
 * Intent extra to SyncService.
 */
package com.miui.miuibbs.business.qanda.askquestion;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.miui.miuibbs.provider.PostDraft;

public class AskQuestionRequestParams extends PostDraft implements Parcelable {
    public String fid;
    public String fromClient;
    public String feedbackId;
    public String special;
    public String rewardprice;

    protected AskQuestionRequestParams(@Nullable String subject, @NonNull CharSequence message) {
        super(subject, message);
    }

    /**
     * Reads must match writeToParcel's order: the PostDraft fields first, then these five strings
     * in the same sequence.
     */
    protected AskQuestionRequestParams(Parcel in) {
        super(in);
        fid = in.readString();
        fromClient = in.readString();
        feedbackId = in.readString();
        special = in.readString();
        rewardprice = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(fid);
        dest.writeString(fromClient);
        dest.writeString(feedbackId);
        dest.writeString(special);
        dest.writeString(rewardprice);
    }

    /**
     * Required by Parcelable to rebuild the object from the Intent extra; it delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<AskQuestionRequestParams> CREATOR = new Parcelable.Creator<AskQuestionRequestParams>() {
        @Override
        public AskQuestionRequestParams createFromParcel(Parcel in) {
            return new AskQuestionRequestParams(in);
        }

        @Override
        public AskQuestionRequestParams[] newArray(int size) {
            return new AskQuestionRequestParams[size];
        }
    };
}
