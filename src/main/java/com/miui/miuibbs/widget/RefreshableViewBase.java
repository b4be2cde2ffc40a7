/*
 * Base layout for pull-to-refresh widgets. It finds a PtrFrameLayout and a content view of type T
 * in the layout a subclass inflates, then registers itself as that frame's refresh handler and
 * header UI handler. Subclasses override checkCanDoRefresh and onRefreshBegin to decide when a
 * pull may start and what it triggers. They close the header by calling refreshComplete, either
 * directly or through the delayed mCompleteRefresh. The header callbacks keep a rotating progress
 * bar and a text label in step with the pull.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.xiaomi.channel.common.controls.advancedlistviews.RotateProgressBar;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class RefreshableViewBase<T extends View> extends LinearLayout implements PtrUIHandler, PtrHandler, IRefreshView<T> {

    private RotateProgressBar mRotateProgressBar;
    private TextView mHeaderText;
    private T mContentView;
    private PtrFrameLayout mRefreshLayout;

    /**
     * Read by subclass checkCanDoRefresh overrides; the base check returns true regardless.
     */
    private boolean refreshable = true;

    public RefreshableViewBase(Context context) {
        super(context);
    }

    public RefreshableViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshableViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The subclass must have inflated a layout with refresh_view and content_view before this
        // runs. The cast to T is unchecked, so a content view of another type fails only when it
        // is used as T.
        mRefreshLayout = (PtrFrameLayout) findViewById(R.id.refresh_view);
        mContentView = (T) findViewById(R.id.content_view);

        // Turns off the content's own overscroll effect, leaving the pull gesture to the refresh
        // frame.
        mContentView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The header views are looked up inside the frame and must exist there, since the UI
        // callbacks use them without null checks.
        mRotateProgressBar = (RotateProgressBar) mRefreshLayout.findViewById(R.id.pull_header_prog);
        mHeaderText = (TextView) mRefreshLayout.findViewById(R.id.pull_header_txt);

        mRefreshLayout.setPtrHandler(this);
        mRefreshLayout.addPtrUIHandler(this);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return true;
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
    }

    @Override
    public void onUIReset(PtrFrameLayout ptrFrameLayout) {
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout ptrFrameLayout) {
        mHeaderText.setText(R.string.pull_down_refresh);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout ptrFrameLayout) {
        mRotateProgressBar.setIndeterminate(true);
        mHeaderText.setText(R.string.background_loading);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout ptrFrameLayout) {
        mRotateProgressBar.setIndeterminate(false);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout ptrFrameLayout, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // Rotation follows the header offset on every move, even when the label is left unchanged.
        mRotateProgressBar.setRotate(ptrIndicator.getCurrentPosY());

        // The label changes only while a finger is down and before a refresh has begun.
        if (!isUnderTouch || status != PtrFrameLayout.PTR_STATUS_PREPARE) {
            return;
        }
        // The label changes only when the pull crosses the refresh offset. With an offset of 100,
        // a move from 110 to 95 shows the pull-down text and a move from 95 to 105 shows the
        // release text; moves that stay on one side change nothing.
        if (ptrIndicator.getCurrentPosY() < ptrIndicator.getOffsetToRefresh() &&
                ptrIndicator.getLastPosY() >= ptrIndicator.getOffsetToRefresh()) {
            mHeaderText.setText(R.string.pull_down_refresh);
        } else if (ptrIndicator.getCurrentPosY() > ptrIndicator.getOffsetToRefresh() &&
                ptrIndicator.getLastPosY() <= ptrIndicator.getOffsetToRefresh()) {
            mHeaderText.setText(R.string.release_to_refresh);
        }
    }

    private static int REFRESH_TIMEOUT = 1000;

    // ---------------------------------------------------------------------------------------------
    // public ---------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    @Override
    public T getRefreshableView() {
        return mContentView;
    }

    @Override
    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    @Override
    public boolean isRefreshable() {
        return refreshable;
    }

    public void refreshComplete() {
        if (mCompleteRefresh != null) {
            // Cancels any pending delayed completion first, so the frame is not told twice.
            removeCallbacks(mCompleteRefresh);
        }
        mRefreshLayout.refreshComplete();
    }

    /**
     * Protected so subclasses can post it with a delay to close the header later.
     */
    protected Runnable mCompleteRefresh = new Runnable() {
        @Override
        public void run() {
            mRefreshLayout.refreshComplete();
        }
    };

    @Override
    public void onDetachedFromWindow() {
        // Drops a pending completion so it does not run after the view leaves its window.
        if (mCompleteRefresh != null) {
            removeCallbacks(mCompleteRefresh);
        }
        super.onDetachedFromWindow();
    }

    public void disableWhenHorizontalMove() {
        mRefreshLayout.disableWhenHorizontalMove(true);
    }
}
