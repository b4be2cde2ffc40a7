/*
 * Wraps a ListView in the pull-to-refresh container of RefreshableViewBase and acts as the list's
 * only scroll listener, passing scroll callbacks on to up to three optional listeners and
 * reporting when scrolling stops at the head or foot of the list. A pull can start only when the
 * first row sits flush at the top. onRefreshBegin then either closes the header shortly when the
 * network is down, or calls the refresh listener after a short delay. Image loading is paused on a
 * fast vertical fling and resumed when scrolling goes idle, and a temporary footer view removes
 * itself after mRefreshMillis.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.UiUtil;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class RefreshListView extends RefreshableViewBase<ListView> implements AbsListView.OnScrollListener {

    private View mRefreshFooter;
    /**
     * Tracks whether mRefreshFooter is attached, so repeated show or hide calls add or remove it
     * at most once.
     */
    private boolean mRefreshFooterAdded;
    private ListView mListView;

    /**
     * Delay in milliseconds before a shown refresh footer is removed automatically. It is 3000
     * unless setRefreshMillis changes it.
     */
    private long mRefreshMillis = 3000;
    private IRefreshView.OnRefreshListener mRefreshListener;
    private OnScrollListener mScrollListener;
    private OnScrollListenerForStatus mScrollListenerForStatus;
    /**
     * Told onScrollFoot or onScrollHead when scrolling settles at either end of the list.
     */
    private OnScrollEdgeListener mListener;

    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.refresh_listview, this);
    }

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setDividerHeight(int dividerHeight) {
        setDividerHeight(R.color.default_refresh_divider_color, dividerHeight);
    }

    public void setDividerHeight(int colorId, int dividerHeight) {
        // A height of zero or less clears the drawable, so nothing is drawn between rows.
        if (dividerHeight <= 0) {
            getRefreshableView().setDivider(null);
        } else {
            getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(colorId)));
        }
        // Set after the drawable, so this explicit height is the one that holds.
        getRefreshableView().setDividerHeight(dividerHeight);
    }

    public void setDividerHeightRes(int resId) {
        // Converts the dimension resource to whole pixels and applies it with the default divider
        // color.
        setDividerHeight(getContext().getResources().getDimensionPixelSize(resId));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // super.onFinishInflate must run first, because it looks up the ListView returned here.
        mListView = getRefreshableView();
        // This widget becomes the list's only OnScrollListener, so outside code registers through
        // setOnScrollListener or setScrollListenerForStatus instead.
        mListView.setOnScrollListener(this);
        // Inflated once without a parent, so show and hide add and remove the same view instance.
        mRefreshFooter = LayoutInflater.from(getContext()).inflate(R.layout.list_refresh_footer, null);
        mGestureDetectorCompat = new GestureDetectorCompat(getContext(), new OnFlingListener(getContext()));
    }

    public void setOnScrollEdgeListener(OnScrollEdgeListener listener) {
        mListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setScrollListenerForStatus(RefreshListView.OnScrollListenerForStatus scrollListenerForStatus) {
        mScrollListenerForStatus = scrollListenerForStatus;
    }

    public void setRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void showRefreshFooter() {
        // While the footer is shown, a second call does nothing and does not schedule another
        // removal.
        if (!mRefreshFooterAdded) {
            mListView.addFooterView(mRefreshFooter);
            mRefreshFooterAdded = true;
            // Removal is timed from the first show. With the default, the footer leaves after 3000
            // ms unless hidden sooner.
            postDelayed(mHideRefreshFooterRunnable, mRefreshMillis);
        }
    }

    public void hideRefreshFooter() {
        if (mRefreshFooterAdded) {
            mListView.removeFooterView(mRefreshFooter);
            mRefreshFooterAdded = false;
        }
    }

    public void setRefreshMillis(long millis) {
        mRefreshMillis = millis;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (null != mScrollListener) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
        if (null != mScrollListenerForStatus) {
            mScrollListenerForStatus.onScrollStateChanged(view, scrollState);
        }
        // Edge events fire only once scrolling has stopped, and only when an edge listener is set.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && null != mListener) {
            // Checked before the head case, so a list whose rows all fit on screen reports
            // onScrollFoot, not onScrollHead. For example, with 20 items and position 19 visible,
            // 19 >= 19 selects the foot.
            if (view.getLastVisiblePosition() >= view.getCount() - 1) {
                mListener.onScrollFoot();
            } else if (view.getFirstVisiblePosition() == 0) {
                mListener.onScrollHead();
            }
        }
        // Resumes image loading that OnFlingListener may have paused, whether or not any listener
        // is set.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            UiUtil.resumeImageLoad(getContext());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (null != mScrollListener) {
            mScrollListener.onScroll();
        }
        // A status listener receives both the argument-free onScroll and the full one on every
        // scroll event.
        if (null != mScrollListenerForStatus) {
            mScrollListenerForStatus.onScroll();
            mScrollListenerForStatus.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private GestureDetectorCompat mGestureDetectorCompat;

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // The detector only watches the event; super still decides whether it is consumed.
        mGestureDetectorCompat.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Allows a pull only when refreshing is enabled and the list is at its very top: it has
        // rows, position 0 is visible, and that row's top edge is at 0. A list scrolled by even
        // one pixel returns false.
        return isRefreshable() && mListView.getChildCount() > 0 && mListView.getFirstVisiblePosition() == 0
                && mListView.getChildAt(0).getTop() == 0;
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // With no connection, no refresh is requested; mCompleteRefresh closes the header after
        // 500 ms.
        if (NetWorkStatusManager.getInstance(getContext()).isNotNetworkConnected()) {
            NetWorkStatusManager.getInstance(getContext()).updateIsNetworkConnectedAndListener();
            postDelayed(mCompleteRefresh, 500);
            // The status is queried again after the update above, and the toast shows only if it
            // still reports no connection.
            if (NetWorkStatusManager.getInstance(getContext()).isNotNetworkConnected()) {
                UiUtil.showToast(getResources().getString(R.string.net_work_error));
            }
        } else {
            // With a connection, doRefreshInBackground runs 200 ms later. This path never ends the
            // refresh itself, so the header stays open until refreshComplete is called.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRefreshListener.doRefreshInBackground();
                }
            }, 200);
        }
    }

    public interface OnScrollListenerForStatus extends OnScrollListener {
        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public interface OnScrollListener {
        void onScrollStateChanged(AbsListView view, int scrollState);

        void onScroll();
    }

    /**
     * Posted by showRefreshFooter and not cancelled by hideRefreshFooter. If it runs after the
     * footer is already gone, the guard in hideRefreshFooter makes it do nothing.
     */
    private Runnable mHideRefreshFooterRunnable = new Runnable() {
        @Override
        public void run() {
            hideRefreshFooter();
        }
    };

    /**
     * Returns null until onFinishInflate has run.
     */
    public ListView getListView() {
        return mListView;
    }

    private class OnFlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum vertical fling speed, compared against GestureDetector's velocity in pixels per
         * second.
         */
        private int mFlingThreshold = getResources().getDimensionPixelOffset(R.dimen.fling_threshold);

        public OnFlingListener(Context context) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Only fast vertical flings pause image loading; horizontal speed is ignored. The next
            // idle scroll state resumes loading.
            if (Math.abs(velocityY) > mFlingThreshold) {
                UiUtil.pauseImageLoad(getContext());
            }

            // Returning false leaves the fling unconsumed.
            return false;
        }
    }
}
