/*
 * ImageSpan that keeps a Uri alongside its drawable and reports it as its source, so anything that
 * reads getSource gets the Uri's string form.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;

/**
 * Image span that remembers the Uri of its picture. The Uri is also its source, so Html.toHtml
 * writes it as the img src and the image can be found again after a draft is restored.
 */
public class UriImageSpan extends ImageSpan {

    private Uri mUri;

    /**
     * The picture is read from the Uri when the span is first drawn.
     */
    public UriImageSpan(Context context, Uri uri) {
        super(context, uri);
        // The Uri given to super is also kept here so that getUri and getSource can return it.
        mUri = uri;
    }

    /**
     * The drawable must have its bounds set. The Uri is set afterwards through setUri.
     */
    public UriImageSpan(Drawable drawable) {
        super(drawable);
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    @Override
    public String getSource() {
        // With no Uri set, as after the Drawable constructor until setUri is called, the source is
        // null.
        return mUri == null ? null : mUri.toString();
    }
}
