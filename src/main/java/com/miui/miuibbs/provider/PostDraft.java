/*
 * A post draft in progress: an optional subject, message text that may carry image spans, and the
 * order in which pictures were attached, passed between components as a Parcelable. formatMessage
 * swaps each span in the message for an attachment tag built from upload ids. getSpans and
 * adjustOrderForPictureSpan list the image spans in the stored picture order. Parcel writing and
 * reading must keep the same order: subject, message, then picture list.
 */
package com.miui.miuibbs.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.utility.TextUtil;
import com.miui.miuibbs.widget.UriImageSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PostDraft implements Parcelable {

    public static final Parcelable.Creator<PostDraft> CREATOR = new Parcelable.Creator<PostDraft>() {
        public PostDraft createFromParcel(Parcel in) {
            return new PostDraft(in);
        }

        public PostDraft[] newArray(int size) {
            return new PostDraft[size];
        }
    };
    public static final String PLACEHOLDER = "";
    /**
     * Compared against SDK_INT to decide whether formatMessage sorts spans by position.
     */
    private static final int VERSION_N = 24;  // Build.VERSION_CODES.N
    private String mSubject;
    private CharSequence mMessage;

    private ArrayList<String> mPictureOrders;

    /**
     * Reads fields in writeToParcel's order. The list is created first because readStringList
     * fills an existing list.
     */
    protected PostDraft(Parcel in) {
        mSubject = in.readString();
        mMessage = TextUtil.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        mPictureOrders = new ArrayList<>();
        in.readStringList(mPictureOrders);
    }

    /**
     * message must be non-null, since formatMessage, equals and hashCode call methods on it.
     */
    public PostDraft(@Nullable String subject, @NonNull CharSequence message) {
        mSubject = subject;
        mMessage = message;
        mPictureOrders = new ArrayList<>();
    }

    /**
     * Leaves the message and picture list null, so setMessage must be called before formatMessage,
     * equals or hashCode.
     */
    public PostDraft() {

    }

    /**
     * 将id或name替换成attachment
     *
     * @param uids 图片的id或name列表
     * @return 格式化的字符串
     */
    public String formatMessage(List<String> uids) {

        String toSend;

        // With no ids, or with a message that is not a SpannableString, the plain text is returned
        // and any spans are dropped.
        if (uids == null || uids.isEmpty()) {
            toSend = mMessage.toString();
        } else {

            StringBuilder message = new StringBuilder(mMessage.toString());

            if (mMessage instanceof SpannableString) {

                final SpannableString content = (SpannableString) mMessage;
                Object[] spans = content.getSpans(0, content.length(), Object.class);

                // Sorted by start position only on API 24 and above; below that, spans keep the
                // order getSpans returns. uids.get(i) is paired with spans[i], so the ids must
                // follow that order.
                if (Build.VERSION.SDK_INT >= VERSION_N) {
                    Arrays.sort(spans, new Comparator<Object>() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return content.getSpanStart(lhs) - content.getSpanStart(rhs);
                        }
                    });
                }

                // if attach size not equals the number of image span
                if (spans == null || spans.length != uids.size()) {
                    return message.toString();
                }

                // offset tracks how far earlier replacements have shifted later text. For example,
                // a 5-character span at 0..5 replaced by a 12-character tag makes offset 7, so a
                // span at 10..15 is edited at 17..22. This only works if spans are in ascending
                // start order.
                int offset = 0;

                if (spans.length != 0) {

                    for (int i = 0; i < spans.length; i++) {
                        Object span = spans[i];

                        int start = content.getSpanStart(span);
                        int end = content.getSpanEnd(span);

                        // get special image span attach uid or name
                        String type = FormatUtil.formateAttachment(uids.get(i));
                        // A null tag becomes empty, so the span's text is simply removed.
                        if (type == null) {
                            type = "";
                        }
                        message.delete(start + offset, end + offset);
                        message.insert(start + offset, type);
                        offset += type.length() - (end - start);
                    }
                }
            }
            toSend = message.toString();
        }

        return toSend;
    }

    /**
     * 遍历当前内容找到所有 {@link com.miui.miuibbs.widget.UriImageSpan 图片}
     */
    public List<Object> getSpans() {

        // Returns an empty list when the message has no spans or is not a SpannableString.
        List<Object> spans = new ArrayList<>();

        if (mMessage instanceof SpannableString) {

            SpannableString content = (SpannableString) mMessage;
            Object[] sp = content.getSpans(0, content.length(), Object.class);

            if (sp != null && sp.length > 0) {
                spans = Arrays.asList(sp);
            }
        }

        return adjustOrderForPictureSpan(spans);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSubject);
        TextUtil.writeToParcel(mMessage, dest, 1);
        dest.writeStringList(mPictureOrders);
    }

    @Nullable
    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public CharSequence getMessage() {
        return mMessage;
    }

    public void setMessage(CharSequence message) {
        this.mMessage = message;
    }

    public void setPictureOrders(ArrayList<String> pictureOrder) {
        mPictureOrders = pictureOrder;
    }

    public List<String> getPictureOrders() {
        return mPictureOrders;
    }

    /**
     * For each stored path in order, picks the first UriImageSpan whose URI string equals it,
     * ignoring case. Non-image spans and unmatched images are dropped, and a repeated path adds
     * the same span twice. If nothing matches, or there is no order list, the input list is
     * returned unchanged.
     */
    public List<Object> adjustOrderForPictureSpan(List<Object> spans) {

        if (mPictureOrders != null) {
            List<Object> newSpans = new ArrayList<>();
            int tSpanSize = spans.size();
            int tOrderSize = mPictureOrders.size();
            for (int i = 0; i < tOrderSize; i++) {
                String tPath = mPictureOrders.get(i);
                for (int j = 0; j < tSpanSize; j++) {
                    Object tObj = spans.get(j);
                    if (tObj instanceof UriImageSpan) {
                        Uri tUri = ((UriImageSpan) tObj).getUri();
                        String tAbsolutePath = tUri.toString();
                        if (tAbsolutePath.equalsIgnoreCase(tPath)) {
                            newSpans.add(tObj);
                            break;
                        }
                    }
                }
            }
            if (!newSpans.isEmpty()) {
                spans = newSpans;
            }
        }

        return spans;
    }

    @Override
    public boolean equals(Object to) {
        if (this == to) return true;
        if (to == null || getClass() != to.getClass()) return false;

        PostDraft tThat = (PostDraft) to;

        // The picture order is ignored, so two drafts with the same text but different picture
        // order are equal.
        return TextUtils.equals(mSubject, tThat.mSubject) && mMessage.equals(tThat.mMessage);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with a null subject hashing to 0, so equal drafts
        // share a hash.
        int tResult = mSubject == null ? 0 : mSubject.hashCode();
        tResult = 31 * tResult + mMessage.hashCode();
        return tResult;
    }
}
