/*
 * Carries a CharSequence with picture spans across a Parcel. writeToParcel flattens it, and
 * CHAR_SEQUENCE_CREATOR rebuilds it as a SpannableString. Both sides share one record layout: the
 * text, a span count, then for each span a kind flag, the source string, the start and the end. A
 * change on one side must be made on the other as well. Rebuilt spans are created with the
 * application context.
 */
package com.miui.miuibbs.utility;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.widget.UriImageSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcels a message with its picture spans. Only the text and the image spans that have a source
 * travel; a UriImageSpan comes back as a UriImageSpan on the same Uri and any other ImageSpan as
 * an ImageSpan with the same source, both over the same range.
 */
public class TextUtil {

    public static final Parcelable.Creator<CharSequence> CHAR_SEQUENCE_CREATOR =
            new Parcelable.Creator<CharSequence>() {
                @Override
                public CharSequence createFromParcel(Parcel in) {
                    // A null string is the marker writeToParcel writes for null text, and no span
                    // data follows it.
                    String text = in.readString();
                    if (text == null) {
                        return null;
                    }
                    SpannableString result = new SpannableString(text);
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        // 1 marks a UriImageSpan and 0 a plain ImageSpan, as writeToParcel encodes
                        // them.
                        boolean isUriSpan = in.readInt() != 0;
                        // Sources were filtered to non-null on write, so parse always receives a
                        // string.
                        Uri source = Uri.parse(in.readString());
                        int start = in.readInt();
                        int end = in.readInt();
                        ImageSpan span = isUriSpan
                                ? new UriImageSpan(BbsApplication.getContext(), source)
                                : new ImageSpan(BbsApplication.getContext(), source);
                        // Span flags are not parcelled, so every span comes back as
                        // exclusive-exclusive.
                        result.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    return result;
                }

                @Override
                public CharSequence[] newArray(int size) {
                    return new CharSequence[size];
                }
            };

    /**
     * Writes the text, then each image span as its kind, source, start and end.
     */
    public static void writeToParcel(CharSequence text, Parcel dest, int flags) {
        if (text == null) {
            dest.writeString(null);
            return;
        }
        // Only the plain characters are written, so spans other than image spans, such as styles,
        // are dropped.
        dest.writeString(text.toString());
        List<ImageSpan> spans = new ArrayList<>();
        if (text instanceof Spanned) {
            for (ImageSpan span : ((Spanned) text).getSpans(0, text.length(), ImageSpan.class)) {
                // Spans without a source cannot be rebuilt, so they are left out before counting.
                // This keeps the count equal to the number of records written.
                if (span.getSource() != null) {
                    spans.add(span);
                }
            }
        }
        // The count goes before the records, so the reader knows how many to read.
        dest.writeInt(spans.size());
        for (ImageSpan span : spans) {
            dest.writeInt(span instanceof UriImageSpan ? 1 : 0);
            dest.writeString(span.getSource());
            // The cast holds because the list is empty unless the text is Spanned.
            dest.writeInt(((Spanned) text).getSpanStart(span));
            dest.writeInt(((Spanned) text).getSpanEnd(span));
        }
    }
}
