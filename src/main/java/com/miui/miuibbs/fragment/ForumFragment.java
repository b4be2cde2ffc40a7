/*
 * Shows the forum screen: a grid of forum tabs, placed as the header of a pull-to-refresh list of
 * recommended threads, both filled from content-provider cursors. onActivityCreated starts two
 * cursor loaders and asks SyncService for the tabs and for a fresh recommendation fetch with
 * last_post 0. Pull-to-refresh and the empty-state view repeat that pair of requests. Reaching the
 * list foot asks for more using the last-post value the application reports after each load, and
 * mIsLoadFinished gates those requests. Scroll callbacks record view statistics, track ad rows and
 * show a back-to-top hint.
 */
package com.miui.miuibbs.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.constant.Analytics;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.ForumRecommendInfo;
import com.miui.miuibbs.provider.TabInfo;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AdView;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.NoScrollGridView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.RefreshListView;
import com.miui.miuibbs.widget.TabActionBar;

/**
 * Must be hosted by a BbsActivity, because onCreateView casts its activity to that type for the
 * back-to-top hint, the status hints and the action bar.
 */
public class ForumFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids only need to differ within this fragment's LoaderManager; onCreateLoader returns
     * null for any other id.
     */
    private static final int TAB_LIST_LOADER_ID = 3;
    private static final int FORUM_RECOMMEND_LOADER_ID = 4;
    public static final String TAG = ForumFragment.class.getSimpleName();

    /**
     * Sent as the tab_list_type extra of the tab fetch and also used as the TYPE filter in the tab
     * loader query, so both sides name the same set of tabs.
     */
    public static final String FORUM_TYPE = "forum_tab";

    private RelativeLayout mEmptyLayout;
    /**
     * Starts true so that the first recommendation load also ends the list's refresh state;
     * refresh and empty-view taps set it again.
     */
    private boolean mIsRefresh = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_forum, container, false);
        // Inflated without a parent so it can be handed to addHeaderView below; the tab grid
        // inside it then scrolls as the list's first row.
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.fragment_forum_head, null);
        mContext = getActivity();

        gvTabListView = (NoScrollGridView) parent.findViewById(R.id.tab_list);
        mTabAdapter = new TabAdapter(mContext);
        gvTabListView.setAdapter(mTabAdapter);

        gvTabListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Null items are ignored; otherwise the cursor at that position is wrapped as a
                // TabInfo and its URL is opened, and the event key carries the position, as in
                // click_03.
                if (parent.getAdapter().getItem(position) == null) {
                } else {
                    BBSMiStatInterface.recordCountEvent(Analytics.Category.NAVIGATION_FORUM,
                            Analytics.Key.CLICK + "_0" + position);

                    TabInfo tabInfo = new TabInfo((Cursor) parent.getAdapter().getItem(position));
                    ActionUtil.viewUrl(mContext, tabInfo.getUrl());
                }
            }
        });

        mRecommendListView = (RefreshListView) root.findViewById(R.id.recommend_list);
        mEmptyLayout = (RelativeLayout) root.findViewById(R.id.list_empty);
        // Tapping the empty view repeats the full refresh: the tabs, and a recommendation fetch
        // that restarts from last_post 0.
        mEmptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsRefresh = true;
                fetchTabList();
                refetchForumRecommend();
            }
        });
        mForumListAdapter = new ForumListAdapter(mContext);

        mOnVisibilityListener = new NoScrollGridView.OnVisibilityListener() {
            @Override
            public void onViewVisiable() {
                // The isAdded check keeps the grid from taking focus once the fragment has been
                // detached.
                if (ForumFragment.this.isAdded()) {
                    gvTabListView.requestFocus();
                }
            }

            @Override
            public void onViewInvisiable() {

            }
        };
        gvTabListView.setVisibilityListener(mOnVisibilityListener);

        // FOCUS_AFTER_DESCENDANTS lets the header grid take focus before the list itself does.
        mRecommendListView.getRefreshableView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mRecommendListView.getRefreshableView().addHeaderView(parent);
        mRecommendListView.getRefreshableView().setAdapter(mForumListAdapter);
        mRecommendListView.setDividerHeight(0);
        mRecommendListView.getRefreshableView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The list's header wrapper returns null data for the header row, so this
                        // check skips taps on the tab grid; only positions 0 to 9 are counted.
                        if (parent.getAdapter().getItem(position) == null) {
                        } else {

                            if (position < 10) {
                                BBSMiStatInterface.recordCountEvent(Analytics.Category.INFOFLOW_FORUM,
                                        Analytics.Key.CLICK + "_0" + position);
                            }

                            ForumRecommendInfo info = new ForumRecommendInfo((Cursor) parent.getAdapter().getItem(position));
                            ActionUtil.viewUrl(mContext, info.getUrl());
                        }
                    }
                });

        final BbsActivity activity = (BbsActivity) mContext;
        final View hint = activity.getBackTopHint();
        final Animation animation = UiUtil.getBackTopHintAnimation(activity, hint, "back_top_hint_forum");
        mRecommendListView.setScrollListenerForStatus(new RefreshListView.OnScrollListenerForStatus() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Each row is cast to ViewGroup and its first child is tested, so every row
                // layout, the header included, must be a ViewGroup or this throws
                // ClassCastException.
                for (int i = 0; i < visibleItemCount; i++) {
                    View childView = ((ViewGroup) view.getChildAt(i)).getChildAt(0);
                    if (childView instanceof AdView) {
                        // The preference is read on every scroll callback for each visible ad row,
                        // and it defaults to true when unset.
                        boolean adEnabled = PreferencesUtil.getDefaultPreferences(mContext).getBoolean("enable_thread_ad", true);
                        // the build-language check is always false here, so no ad is tracked on scroll
                        if (adEnabled && !Util.isEnglishChannel()) {
                            Rect viewRect = new Rect();
                            view.getGlobalVisibleRect(viewRect);
                            ((AdView) childView).track(viewRect);
                        }
                    }
                }
            }

            @Override
            public void onScroll() {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Positions are captured when a touch scroll begins and compared when scrolling
                // settles, so a fling that ends idle is measured from where the finger first
                // moved.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                        int currentLastVisibleItem = view.getLastVisiblePosition();

                        // For example, with last visible 4 at touch and 7 at idle, the loop runs i
                        // = 4, 5, 6 and records view5, view6 and view7, because (+i + 1) is added
                        // as a number before it is joined to the string. Only indexes below 11 are
                        // recorded.
                        if (currentLastVisibleItem > mCurrentLastVisibleItem) {
                            BBSMiStatInterface.recordCountEvent(Analytics.Category.FORUM, Analytics.Key.ROLL);
                            //上滑
                            for (int i = mCurrentLastVisibleItem; i < currentLastVisibleItem; i++) {
                                if (i < 11) {
                                    BBSMiStatInterface.recordCountEvent(Analytics.Category.INFOFLOW_FORUM,
                                            Analytics.Key.VIEW + ( + i + 1));
                                }
                            }

                            // The hint and its animation appear only while the back_top_hint_forum
                            // preference is false; the same key was passed to UiUtil when the
                            // animation was built.
                            if (!PreferencesUtil.getBoolean(mContext, "back_top_hint_forum", false)) {
                                hint.setVisibility(View.VISIBLE);
                                hint.startAnimation(animation);
                            }


                        } else if (view.getFirstVisiblePosition() == 0) {
                            //下滑
                            BBSMiStatInterface.recordCountEvent(Analytics.Category.NAVIGATION_FORUM,Analytics.Key.VIEW);
                            // Reached only once the list has settled back at the top: if the first
                            // visible position was 3 at touch and is now 0, then i = 0, 1, 2
                            // records view0, view1 and view2.
                            int currentFirstVisibleItem = view.getFirstVisiblePosition();
                            for (int i = currentFirstVisibleItem; i < mCurrentFirstVisibleItem; i++) {
                                if (i < 11) {
                                    BBSMiStatInterface.recordCountEvent(Analytics.Category.INFOFLOW_FORUM,
                                            Analytics.Key.VIEW + i);
                                }
                            }
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mCurrentLastVisibleItem = view.getLastVisiblePosition();
                        mCurrentFirstVisibleItem = view.getFirstVisiblePosition();
                        break;
                }
            }
        });

        mRecommendListView.setRefreshable(true);
        // Sets mIsRefresh so that the coming recommendation load calls refreshComplete. It then
        // picks one status hint: the network hint when offline, otherwise the draft hint when a
        // topic draft has failed, otherwise no hint.
        mRecommendListView.setRefreshListener(new IRefreshView.OnRefreshListener() {
            @Override
            public void doRefreshInBackground() {
                BBSMiStatInterface.recordCountEvent(Analytics.Category.FORUM, Analytics.Key.REFRESH);
                mIsRefresh = true;

                fetchTabList();
                refetchForumRecommend();

                if (NetWorkStatusManager.getInstance(mContext).isNotNetworkConnected()) {
                    activity.showNetWorkHint();
                } else if (PreferencesUtil.hasFailedTopicDraft(mContext)) {
                    activity.showTopicDraftHint();
                    activity.setHintOnClickListener(null);
                    activity.setDraftClick();
                } else {
                    activity.hideHintNoAnimation();
                }
            }
        });

        mRecommendListView.setOnScrollEdgeListener(new OnScrollEdgeListener() {
            @Override
            public void onScrollHead() {
            }

            @Override
            public void onScrollFoot() {
                // More rows are requested only after the previous recommendation load has arrived.
                // If a load is still pending but the network is up, the flag is forced true, so
                // the next time the list reaches its foot it asks again instead of staying
                // blocked.
                if (mIsLoadFinished) {
                    if (((ListView) mRecommendListView.getRefreshableView()).getAdapter().getCount() > 0) {
                        mRecommendListView.showRefreshFooter();
                    }

                    // handle load more
                    fetchForumRecommend();
                } else if (NetWorkStatusManager.getInstance(mContext).isNetworkConnected()) {
                    mIsLoadFinished = true;
                }
            }
        });

        TabActionBar actionBar = activity.getTabActionBar();
        actionBar.setAnotherViewCanScrollTop(mRecommendListView.getRefreshableView());

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both loaders are set up before any fetch is requested; initLoader reuses an existing
        // loader with the same id, for example after a configuration change.
        getLoaderManager().initLoader(TAB_LIST_LOADER_ID, null, this);
        getLoaderManager().initLoader(FORUM_RECOMMEND_LOADER_ID, null, this);

        fetchTabList();
        refetchForumRecommend();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the view-time window that onPause closes.
        mForumStartViewTime = System.currentTimeMillis();

        BBSMiStatInterface.recordCountEvent(Analytics.Category.FORUM, Analytics.Key.VIEW);
        BBSMiStatInterface.recordPageStart(getActivity(), TAG);
    }

    private void refetchForumRecommend() {
        // Starts over: the paging value returns to 0, the refresh extra is true, and the cleared
        // flag blocks foot-triggered paging until the loader delivers again.
        mIsLoadFinished = false;
        mLastPost = 0;

        Intent inte = new Intent(mContext, SyncService.class);
        inte.setAction("fetch_forum_recommend");
        inte.putExtra("last_post", mLastPost);
        inte.putExtra("refresh", true);
        mContext.startService(inte);
    }

    private void fetchForumRecommend() {
        // Continues from mLastPost, which onLoadFinished last copied from the application; unlike
        // refetchForumRecommend, it leaves mLastPost unchanged and sends refresh false.
        mIsLoadFinished = false;

        Intent inte = new Intent(mContext, SyncService.class);
        inte.setAction("fetch_forum_recommend");
        inte.putExtra("last_post", mLastPost);
        inte.putExtra("refresh", false);
        mContext.startService(inte);
    }

    private void fetchTabList() {
        Intent inte = new Intent(mContext, SyncService.class);
        inte.setAction("fetch_tab_list");
        inte.putExtra("tab_list_type", FORUM_TYPE);
        mContext.startService(inte);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case TAB_LIST_LOADER_ID:
                loader =
                        new CursorLoader(mContext, BbsProvider.sTabListUri, null, TabInfo.TYPE + "=?",
                                new String[]{FORUM_TYPE}, null);
                break;
            case FORUM_RECOMMEND_LOADER_ID:
                // The recommendation query has no filter and sorts by STATUS in ascending order.
                loader = new CursorLoader(mContext, BbsProvider.sForumRecommendUri, null, null, null, ForumRecommendInfo.STATUS
                        + " ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case TAB_LIST_LOADER_ID:
                // The tab cursor can only hide the empty view; a null or empty tab result leaves
                // the view as the recommendation branch set it.
                mTabAdapter.swapCursor(data);
                if (data == null || data.getCount() == 0) {
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                }

                break;
            case FORUM_RECOMMEND_LOADER_ID:
                // Marks the load as arrived, which re-enables foot-triggered paging, and takes the
                // next paging value from the application object, not from the cursor.
                mIsLoadFinished = true;
                mForumListAdapter.swapCursor(data);
                BbsApplication application = (BbsApplication) mContext.getApplicationContext();
                mLastPost = application.getForumLastPost();

                if (mIsRefresh) {
                    mRecommendListView.refreshComplete();
                }
                mRecommendListView.hideRefreshFooter();

                // The empty view is shown only when there are no recommendations and the device is
                // offline; an empty result while connected leaves it unchanged.
                if (data == null || data.getCount() == 0) {
                    if (NetWorkStatusManager.getInstance(mContext).isNotNetworkConnected()) {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void setVisible(boolean isVisible) {
        // Only becoming visible has an effect; hiding does nothing.
        if (isVisible) {
            updateAdExposure();
        }
    }

    private void updateAdExposure() {
        // The null check covers calls made before onCreateView has built the list. Each attached
        // row's AdView has its exposure state cleared and is then tracked with its own on-screen
        // rectangle, so ads on screen are tracked afresh each time the fragment is shown.
        if (mRecommendListView != null) {
            for (int i = 0, count = mRecommendListView.getListView().getChildCount(); i < count; i++) {
                View childView = ((ViewGroup) mRecommendListView.getListView().getChildAt(i)).getChildAt(0);
                if (childView instanceof AdView) {
                    Rect viewRect = new Rect();
                    childView.getGlobalVisibleRect(viewRect);
                    ((AdView) childView).setAdExposure(false);
                    ((AdView) childView).track(viewRect);
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // The elapsed milliseconds are divided by 1000 with integer division, so 12,345 ms is
        // recorded as 12 seconds.
        BBSMiStatInterface.recordCalculateEvent(Analytics.Category.FORUM, Analytics.Key.TIME,
                (System.currentTimeMillis() - mForumStartViewTime) / 1000);

        BBSMiStatInterface.recordPageEnd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set to the host activity in onCreateView; every fetch, loader and preference read uses it,
     * so those calls need onCreateView to have run first.
     */
    private Context mContext;

    private NoScrollGridView gvTabListView;
    private RefreshListView mRecommendListView;
    private ForumListAdapter mForumListAdapter;
    private TabAdapter mTabAdapter;

    private NoScrollGridView.OnVisibilityListener mOnVisibilityListener;

    /**
     * False while a recommendation fetch is outstanding; true once its cursor arrives or the
     * foot-scroll override sets it.
     */
    private boolean mIsLoadFinished;

    /**
     * The paging value sent as last_post: 0 on a full refresh, otherwise the application's value
     * from the most recent recommendation load.
     */
    private long mLastPost;

    private long mForumStartViewTime = 0;


    /**
     * Positions captured at the start of a touch scroll and compared with the settled positions
     * when scrolling goes idle.
     */
    private int mCurrentLastVisibleItem;
    private int mCurrentFirstVisibleItem;

}
