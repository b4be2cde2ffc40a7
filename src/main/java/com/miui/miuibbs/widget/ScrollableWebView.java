/*
 * Lets scroll capability be overridden per direction and reports every scroll offset change.
 * setScrollable stores an answer for a direction key. canScrollHorizontally and
 * canScrollVertically map the platform's sign convention onto those keys and use a stored answer
 * when there is one, otherwise the WebView's own. onScrollChanged passes the new and old offsets
 * to the callback after the WebView has handled them.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.webkit.WebView;

import com.miui.miuibbs.util.ViewUtils;

/**
 * WebView that reports scroll changes to a callback, and whose page can state through the JS
 * bridge whether it scrolls in a direction (directions 1 and 3 are horizontal, 2 and 4 vertical).
 * A stated direction overrides what the WebView itself would answer, so a page with its own
 * horizontal carousel can keep pull-to-refresh and parent pagers from taking the gesture.
 */
public class ScrollableWebView extends WebView {

    private OnScrollChangedCallback mOnScrollChangedCallback;
    /**
     * Keyed by the ViewUtils direction constants; a key that is absent means there is no override.
     */
    private final SparseBooleanArray mScrollable = new SparseBooleanArray();

    public ScrollableWebView(Context context) {
        super(context);
    }

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mOnScrollChangedCallback = callback;
    }

    public void setScrollable(int direction, boolean scrollable) {
        mScrollable.put(direction, scrollable);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // A negative direction asks about scrolling left, and zero or positive about scrolling
        // right. Example: after setScrollable(DIRECTION_LEFT, false), canScrollHorizontally(-1) is
        // false whatever the page itself could do.
        int key = direction < 0 ? ViewUtils.DIRECTION_LEFT : ViewUtils.DIRECTION_RIGHT;
        // indexOfKey separates a stored false from an absent key, because get returns false for
        // both.
        if (mScrollable.indexOfKey(key) >= 0) {
            return mScrollable.get(key);
        }
        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        int key = direction < 0 ? ViewUtils.DIRECTION_TOP : ViewUtils.DIRECTION_BOTTOM;
        if (mScrollable.indexOfKey(key) >= 0) {
            return mScrollable.get(key);
        }
        return super.canScrollVertically(direction);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t, int oldl, int oldt);
    }
}
