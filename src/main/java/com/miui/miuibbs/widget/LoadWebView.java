/*
 * A WebView that signals page completion from invalidate: each redraw request made while the
 * content height is above zero calls the callback with the current URL. The callback can therefore
 * fire many times for one page. A callback must be set before content draws, because it is called
 * without checking for null.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LoadWebView extends WebView {

    private LoadCallback mLoadCallback;

    public LoadWebView(Context context) {
        super(context, null, 0);
    }

    public LoadWebView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public LoadWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setWebLoadCallback(LoadCallback callback) {
        mLoadCallback = callback;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // A content height above zero means at least part of the page has been laid out.
        if (getContentHeight() > 0) {
            mLoadCallback.onPageFinished(this, this.getUrl());
        }
    }

    public interface LoadCallback {
        void onPageFinished(WebView view, String url);
    }
}
