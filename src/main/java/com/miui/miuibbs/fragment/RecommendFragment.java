/*
 * Drives a recommend feed screen: a list of recommended items under a header that holds a banner
 * carousel and a tab grid. The fetch methods only send intents to SyncService, while three
 * CursorLoaders on BbsProvider URIs deliver cursors to onLoadFinished, which fills the list, the
 * tab adapter and the slide list. The banner mixes slide images from the slide loader with one ad
 * from AdManager. Two flags gate onBannerLoadFinished, so the carousel is built only after both
 * sources report. Scroll callbacks record analytics, track ad views and start or stop the
 * carousel.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.activity.AppCompatBaseActivity;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.constant.Analytics;
import com.miui.miuibbs.model.AdData;
import com.miui.miuibbs.model.AdInfo;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.IndexRecommendInfo;
import com.miui.miuibbs.provider.IndexSlideInfo;
import com.miui.miuibbs.provider.TabInfo;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.GsonUtil;
import com.miui.miuibbs.util.LogUtils;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.AdManager;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AdView;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.RecommendHeaderView;
import com.miui.miuibbs.widget.RefreshListView;
import com.miui.miuibbs.widget.TabActionBar;

import java.util.ArrayList;
import java.util.List;

public class RecommendFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    public static final String TAG = RecommendFragment.class.getSimpleName();
    /**
     * Sent as the tab_list_type extra in fetchTabList and used as the selection argument of the
     * tab loader, so both sides must keep the same value.
     */
    private static final String RECOMMEND_TYPE = "recommend_tab";

    /**
     * Loader IDs are switched on in both onCreateLoader and onLoadFinished, so they must stay
     * distinct.
     */
    private static final int INDEX_SLIDE_LOADER_ID = 0;
    private static final int TAB_LIST_LOADER_ID = 1;
    private static final int INDEX_RECOMMEND_LOADER_ID = 2;

    private Context mContext;
    /**
     * Page counter for the recommend feed: refetchIndexRecommend resets it to 0 and
     * pre-increments, so a refresh requests page "1". Each later fetchIndexRecommend asks for the
     * next page, e.g. 2 then 3 after two scrolls to the foot.
     */
    private int mIndexPage;
    private RecommendHeaderView mHeaderView;
    private IndexRecommendAdapter mIndexRecommendAdapter;
    private RelativeLayout mEmptyLayout;
    private RefreshListView mRecommendListView;
    /**
     * Rebuilt from the slide cursor on each non-empty load; onBannerLoadFinished may insert the ad
     * at index 1.
     */
    List<IndexSlideInfo> mIndexSlideInfos = new ArrayList<>();
    /**
     * Null when no usable ad has arrived; the ad listener clears it before parsing each response.
     */
    IndexSlideInfo mAdInfo;
    /**
     * Set true for a full refresh or retry and false when the next page is loaded from the list
     * foot.
     */
    private boolean mIsRefresh = true;
    /**
     * The banner is built only when this and mBannerAdLoadFinished are both true.
     */
    private boolean mBannerImageLoadFinished;
    private boolean mBannerAdLoadFinished;
    /**
     * Marks the ad source finished before parsing, so the banner never waits on a second ad reply.
     * Only the first array element is read. Every path, including empty, null-data and malformed
     * JSON, ends in onBannerLoadFinished, so slides still show without an ad.
     */
    private Response.Listener<String> mAdDataListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            mBannerAdLoadFinished = true;
            mAdInfo = null;
            JsonArray jsonArray = GsonUtil.getJsonArray(response);
            if (jsonArray != null && jsonArray.size() != 0) {
                Gson gson = new Gson();
                try {
                    AdData data = gson.fromJson(jsonArray.get(0), AdInfo.class).getData();
                    if (data == null) {
                        onBannerLoadFinished();
                        return;
                    }
                    mAdInfo = new IndexSlideInfo();
                    // An ad with no image URLs gets a null image, which onBannerLoadFinished then
                    // rejects.
                    mAdInfo.setImage(data.getImgUrls().length > 0 ? data.getImgUrls()[0] : null);
                    mAdInfo.setUrl(data.getLandingPageUrl());
                    mAdInfo.setAd(true);
                    mHeaderView.setAdData(data);
                } catch (JsonSyntaxException ex) {
                    LogUtils.errorReport(TAG, null, null, null, response);
                }

                onBannerLoadFinished();
            } else {
                onBannerLoadFinished();
            }
        }
    };
    /**
     * A failed ad request counts as finished with no ad, so the slides alone can still build the
     * banner.
     */
    private Response.ErrorListener mAdErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mBannerAdLoadFinished = true;
            onBannerLoadFinished();
        }
    };
    /**
     * First visible row recorded at the last idle state; updatePlay plays the carousel only while
     * it is 0, the header row.
     */
    private int mIdleFirstVisibleItem;
    /**
     * These two are snapshots taken when a touch scroll starts, compared at idle to tell the
     * scroll direction.
     */
    private int mCurrentFirstVisibleItem;
    private int mCurrentLastVisibleItem;
    /**
     * Set in onResume and read in onPause to report the time spent on the page in seconds.
     */
    private long mRecommendStartViewTime;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        View view = inflater.inflate(R.layout.fragment_recommend_native, container, false);
        // The header is inflated without a parent and then attached to the list as its header row.
        mHeaderView = (RecommendHeaderView) inflater.inflate(R.layout.fragment_recommend_head, null);
        mEmptyLayout = (RelativeLayout) view.findViewById(R.id.list_empty);
        // Tapping the empty view retries all four fetches.
        mEmptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsRefresh = true;
                fetchBannerAd();
                fetchIndexSlide();
                fetchTabList();
                refetchIndexRecommend();
            }
        });
        mRecommendListView = (RefreshListView) view.findViewById(R.id.recommend_list);
        mIndexRecommendAdapter = new IndexRecommendAdapter(mContext);
        mRecommendListView.getRefreshableView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The header is added before setAdapter; older ListView versions require headers to be
        // added before the adapter is set.
        mRecommendListView.getRefreshableView().addHeaderView(mHeaderView);
        mRecommendListView.getRefreshableView().setAdapter(mIndexRecommendAdapter);
        mRecommendListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header row at 0, and the header row yields a null item
                // here, so only feed rows open a URL. The first feed item is position 1, so clicks
                // are recorded for positions 1 through 9.
                if (parent.getAdapter().getItem(position) != null ) {
                    // The wrapped adapter returns its cursor moved to the clicked row, so the info
                    // is read from that row.
                    IndexRecommendInfo info = new IndexRecommendInfo((Cursor) parent.getAdapter().getItem(position));
                    if (info.getUrl() != null) {
                        ActionUtil.viewUrl(mContext, info.getUrl());
                    }
                    if (position < 10) {
                        BBSMiStatInterface.recordCountEvent(Analytics.Category.INFOFLOW_RECOMMEND, Analytics.Key.CLICK + "_" + position);
                    }
                }
            }
        });

        mRecommendListView.setRefreshable(true);
        mRecommendListView.disableWhenHorizontalMove();
        mRecommendListView.setDividerHeight(0);
        mRecommendListView.setRefreshListener(new IRefreshView.OnRefreshListener() {
            @Override
            public void doRefreshInBackground() {
                //后台刷新
                BBSMiStatInterface.recordCountEvent(Analytics.Category.RECOMMEND, Analytics.Key.REFRESH);
                mIsRefresh = true;
                // Both banner flags are cleared so the carousel is rebuilt only after fresh slide
                // and ad results have both arrived.
                mBannerImageLoadFinished = false;
                mBannerAdLoadFinished = false;
                fetchBannerAd();
                fetchIndexSlide();
                fetchTabList();
                refetchIndexRecommend();
                ((AppCompatBaseActivity)getActivity()).updateHintStatusNoAnimation();
            }
        });
        mRecommendListView.setOnScrollEdgeListener(new OnScrollEdgeListener() {
            @Override
            public void onScrollHead() {
                BBSMiStatInterface.recordCountEvent(Analytics.Category.SEARCH, Analytics.Key.VIEW_RECOMMEND);
            }

            @Override
            public void onScrollFoot() {
                // Loading more: the footer spinner is shown only when the list adapter reports
                // rows. fetchIndexRecommend then asks for the next page.
                mIsRefresh = false;
                if (((ListView) mRecommendListView.getRefreshableView()).getAdapter().getCount() > 0) {
                    mRecommendListView.showRefreshFooter();
                }

                fetchIndexRecommend();
            }
        });

        BbsActivity bbsActivity = (BbsActivity) getActivity();
        final View hint = bbsActivity.getBackTopHint();
        final Animation animation = UiUtil.getBackTopHintAnimation(bbsActivity,hint,"back_top_hint_recommend");
        mRecommendListView.getRefreshableView().setVerticalScrollBarEnabled(false);
        mRecommendListView.setScrollListenerForStatus(new RefreshListView.OnScrollListenerForStatus() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For each visible row, its first child is checked for an AdView. An AdView is
                // tracked with the list's on-screen rectangle.
                for (int i = 0; i < visibleItemCount; i++) {
                    View v = ((ViewGroup) view.getChildAt(i)).getChildAt(0);
                    if (v instanceof AdView) {
                        Rect r = new Rect();
                        view.getGlobalVisibleRect(r);
                        ((AdView) v).track(r);
                    }
                }
            }

            @Override
            public void onScroll() {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


                switch (scrollState){
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // At idle, the last visible row is compared with its value at touch start.
                        // Example: last visible 3 at touch and 6 at idle records a roll plus
                        // VIEW4, VIEW5 and VIEW6. Rows from 11 on are not counted.
                        int scrolled = view.getLastVisiblePosition();
                        if (scrolled > mCurrentLastVisibleItem) {
                            BBSMiStatInterface.recordCountEvent(Analytics.Category.RECOMMEND, Analytics.Key.ROLL);
                            for (int i = mCurrentLastVisibleItem; i < scrolled && i < 11; i++) {
                                BBSMiStatInterface.recordCountEvent(Analytics.Category.INFOFLOW_RECOMMEND, Analytics.Key.VIEW + (i + 1));
                            }
                            // The back-to-top hint animates on a downward scroll until the
                            // "back_top_hint_recommend" preference is true.
                            if (!PreferencesUtil.getBoolean(mContext,"back_top_hint_recommend", false)) {
                                hint.setVisibility(View.VISIBLE);
                                hint.startAnimation(animation);
                            }
                        } else {
                            // Otherwise, events are recorded only when the list is back at the
                            // top. The loop runs from the current last visible row up to the first
                            // visible row at touch start, with the same cap of 11.
                            if (view.getFirstVisiblePosition() == 0) {
                                BBSMiStatInterface.recordCountEvent(Analytics.Category.NAVIGATION_RECOMMEND, Analytics.Key.VIEW);
                                for (int i = scrolled; i < mCurrentFirstVisibleItem && i < 11; i++) {
                                    BBSMiStatInterface.recordCountEvent(Analytics.Category.INFOFLOW_RECOMMEND, Analytics.Key.VIEW + i);
                                }
                            }
                        }
                        mIdleFirstVisibleItem = view.getFirstVisiblePosition();
                        // The carousel plays only while the header is the first visible row.
                        updatePlay();
                        ((ListView) mRecommendListView.getRefreshableView()).setVerticalScrollBarEnabled(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mCurrentLastVisibleItem = view.getLastVisiblePosition();
                        mCurrentFirstVisibleItem = view.getFirstVisiblePosition();
                        ((ListView) mRecommendListView.getRefreshableView()).setVerticalScrollBarEnabled(true);
                        break;

                }
            }
        });

        BBSMiStatInterface.recordCountEvent(Analytics.Category.SEARCH, Analytics.Key.VIEW_RECOMMEND);
        TabActionBar bar = bbsActivity.getTabActionBar();
        // Lets the tab bar scroll this list back to the top.
        bar.setViewCanScrollTop(mRecommendListView.getRefreshableView());
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with the same ID, so re-creation keeps the current
        // cursors. Network fetches start only after the three loaders are attached.
        getLoaderManager().initLoader(INDEX_SLIDE_LOADER_ID, null, this);
        getLoaderManager().initLoader(TAB_LIST_LOADER_ID, null, this);
        getLoaderManager().initLoader(INDEX_RECOMMEND_LOADER_ID, null, this);

        fetchTabList();
        refetchIndexRecommend();
        fetchIndexSlide();
        fetchBannerAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        mRecommendStartViewTime = System.currentTimeMillis();
        BBSMiStatInterface.recordCountEvent(Analytics.Category.RECOMMEND, Analytics.Key.VIEW);
        BBSMiStatInterface.recordPageStart(getActivity(), TAG);

    }

    private void fetchBannerAd() {
        // When ads are turned off in preferences or the channel is English, no request is sent.
        // The ad flag is set directly so the banner waits only on slides.
        if (PreferencesUtil.getDefaultPreferences(mContext).getBoolean("enable_thread_ad", true)) {
            if (!Util.isEnglishChannel()) {
                AdManager.getInstance(mContext).fetchAds("tab1-banner", null, null, mAdDataListener, mAdErrorListener);
            } else {
                mBannerAdLoadFinished = true;
            }
        } else {
            mBannerAdLoadFinished = true;
        }
    }

    private void refetchIndexRecommend() {
        // Reset to 0 so the pre-increment below sends page "1" with refresh true.
        mIndexPage = 0;
        Intent intent = new Intent(mContext, SyncService.class);
        intent.setAction("fetch_index_recommend");
        intent.putExtra("page",String.valueOf(++mIndexPage));
        intent.putExtra("refresh",true);
        mContext.startService(intent);
    }

    private void fetchIndexRecommend() {
        Intent intent = new Intent(mContext, SyncService.class);
        intent.setAction("fetch_index_recommend");
        // Advances the page counter on every call, before the request is sent.
        intent.putExtra("page",String.valueOf(++mIndexPage));
        intent.putExtra("refresh",false);
        mContext.startService(intent);
    }

    private void fetchTabList() {
        Intent intent = new Intent(mContext, SyncService.class);
        intent.setAction("fetch_tab_list");
        intent.putExtra("tab_list_type",RECOMMEND_TYPE);
        mContext.startService(intent);
    }

    private void fetchIndexSlide() {
            Intent intent = new Intent(mContext, SyncService.class);
            intent.setAction("fetch_index_slide");
            mContext.startService(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        switch (id){
            case INDEX_SLIDE_LOADER_ID:
                cursorLoader =  new CursorLoader(mContext, BbsProvider.sIndexSlideUri,null,null,null,null);
                break;
            case TAB_LIST_LOADER_ID:
                // Restricts the tab list to rows whose type column equals RECOMMEND_TYPE.
                cursorLoader =  new CursorLoader(mContext, BbsProvider.sTabListUri,null, TabInfo.TYPE+"=?", new String[]{RECOMMEND_TYPE},null);
                break;
            case INDEX_RECOMMEND_LOADER_ID:
                cursorLoader =  new CursorLoader(mContext, BbsProvider.sIndexRecommendUri,null,null,null,null);
                break;
        }
        // An unknown ID returns null.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()){
            case INDEX_SLIDE_LOADER_ID:
                // A null or empty slide cursor leaves the previous slides and the flag unchanged,
                // so the banner is not rebuilt from nothing.
                if (cursor != null && cursor.getCount() != 0) {
                    mIndexSlideInfos.clear();
                    // Rewinds first, since a redelivered cursor may already sit past its last row.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        IndexSlideInfo info = new IndexSlideInfo();
                        info.setImage(cursor.getString(cursor.getColumnIndex(IndexSlideInfo.IMAGE)));
                        info.setUrl(cursor.getString(cursor.getColumnIndex(IndexSlideInfo.URL)));
                        mIndexSlideInfos.add(info);
                    }
                    mBannerImageLoadFinished = true;
                    onBannerLoadFinished();
                }
                break;
            case TAB_LIST_LOADER_ID:
                // The tab adapter takes every cursor, including null. The empty view is only ever
                // hidden here, never shown.
                mHeaderView.getTabAdapter().swapCursor(cursor);
                if (cursor != null && cursor.getCount() != 0) {
                    mEmptyLayout.setVisibility(View.GONE);
                }
                break;
            case INDEX_RECOMMEND_LOADER_ID:
                // The empty view appears only when there are no rows and no network. With rows it
                // is hidden, and otherwise its state is kept. refreshComplete ends the
                // pull-to-refresh state in every case.
                mIndexRecommendAdapter.swapCursor(cursor);
                mRecommendListView.hideRefreshFooter();

                if (cursor != null && cursor.getCount() != 0) {
                    mEmptyLayout.setVisibility(View.GONE);
                } else if (NetWorkStatusManager.getInstance(mContext).isNotNetworkConnected()) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
                mRecommendListView.refreshComplete();
                break;
        }
    }

    public void onBannerLoadFinished() {
        if (mBannerAdLoadFinished && mBannerImageLoadFinished) {
            // The ad goes into slot 1 only when it has both an image and a URL and there are at
            // least two slides. Example: three slides become four, with the ad second.
            if (mAdInfo != null && mAdInfo.getImage() != null && mAdInfo.getUrl() != null && mIndexSlideInfos.size() > 1)
            mIndexSlideInfos.add(1, mAdInfo);
            // The carousel views are recreated from the merged list, then play restarts and the
            // empty view is hidden.
            mHeaderView.createBannerImageViews(mIndexSlideInfos);
            mHeaderView.initPlay();
            mHeaderView.startPlay();
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // The carousel stops while paused. Residence time is whole seconds through integer
        // division, e.g. 4999 ms reports 4.
        mHeaderView.stopPlay();
        BBSMiStatInterface.recordCalculateEvent(Analytics.Category.RECOMMEND, Analytics.Key.RESIDENCE_TIME, (System.currentTimeMillis() - mRecommendStartViewTime) / 1000);
        BBSMiStatInterface.recordPageEnd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set by the host through setVisible and read by updatePlay together with the idle first
     * visible row.
     */
    private boolean mIsVisible = true;
    public void setVisible(boolean visible) {
        mIsVisible = visible;
        updatePlay();
        if (visible) {
            // The ads are re-tracked only when the fragment becomes visible again.
            updateAdExposure();
        }
    }

    private void updateAdExposure() {
        if (mRecommendListView != null) {
            // Walks the rows currently attached to the list. It clears each AdView's exposure flag
            // and then tracks it with its own on-screen rectangle.
            int count = mRecommendListView.getListView().getChildCount();
            for (int i = 0; i < count; i++) {
                View view = ((ViewGroup) mRecommendListView.getListView().getChildAt(i)).getChildAt(0);
                if (view instanceof AdView) {
                    Rect r = new Rect();
                    view.getGlobalVisibleRect(r);
                    ((AdView) view).setAdExposure(false);
                    ((AdView) view).track(r);
                }
            }
        }
    }

    private void updatePlay() {
        if (mHeaderView != null) {
            // The carousel runs only when the fragment is visible and the header row was first at
            // the last idle scroll; otherwise it stops.
            if (mIsVisible && mIdleFirstVisibleItem == 0) {
                mHeaderView.startPlay();
            } else {
                mHeaderView.stopPlay();
            }
        }
    }
}
