/*
 * Four-tab screen listing the user's forums, posts, likes and favorites, each tab a
 * RefreshListView inside a ViewPager, with a PagerIndicatorView kept in step in both directions.
 * Data moves one way: pull-to-refresh and reaching a list's foot send intents to SyncService with
 * a page number, while each list is filled from a CursorLoader on a BbsProvider URI in
 * onLoadFinished, so the activity never reads the service's results directly. Per-tab counters
 * hold the last page requested: a refetch resets to page 1 and a fetch moves to the next page.
 * Loaders and first fetches start only once login is confirmed, either at once, through the
 * ensureLogin callback or through onActivityResult, and a failed login finishes the activity.
 */
package com.miui.miuibbs.myspace;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.QuadruplePagerAdapter;
import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.ForumInfo;
import com.miui.miuibbs.provider.PostInfo;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.ForumInfoAdapter;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.PagerIndicatorView;
import com.miui.miuibbs.widget.PostInfoAdapter;
import com.miui.miuibbs.widget.RefreshListView;

public class MyForumActivity extends SwipeBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private ViewPager mViewPager;
    private QuadruplePagerAdapter mPagerAdapter;
    private PagerIndicatorView mTitles;

    private ForumInfoAdapter mForumAdapter;
    private ForumInfoAdapter mLikeAdapter;
    private ForumInfoAdapter mFavoriteAdapter;
    private PostInfoAdapter mPostAdapter;

    private RefreshListView flvForumList;
    private RefreshListView flvPostList;
    private RefreshListView flvLikeList;
    private RefreshListView flvFavoriteList;

    /**
     * Last page number requested for each tab; 0 before the first request and 1 right after any
     * refetch.
     */
    private int forumPage = 0;
    private int postPage = 0;
    private int likePage = 0;
    private int favoritePage = 0;

    /**
     * Used both as loader ids and as the typeid extra sent to SyncService for the three
     * forum-style tabs.
     */
    public static final int MY_FORUM = 0;
    public static final int MY_POST = 1;
    public static final int MY_LIKE = 2;
    public static final int MY_FAVORITE = 3;

    private CursorLoader mForumLoader;
    private CursorLoader mPostLoader;
    private CursorLoader mLikeLoader;
    private CursorLoader mFavoriteLoader;

    public String getTag() {
        return "MyForumActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_forum);
        setLeftTitleStyle(R.string.title_fragment_my_topic);

        // Initial tab comes from the int extra "page", defaulting to the first.
        initViewPage(getIntent().getIntExtra("page", 0));
        initPageListView();
        // A VIEW intent with data overrides that choice with the page number parsed from its URI.
        if (getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())
                && getIntent().getData() != null) {
            mViewPager.setCurrentItem(FormatUtil.parseInt(UriUtil.parsePageFromUri(getIntent().getData())));
        }

        if (BbsAccountManager.getInstance(this).isLogin()) {
            initLoader();
        } else {
            // Success starts the loaders and first fetches; login failure closes the screen after
            // the default handling.
            Util.ensureLogin(this, new ConfirmAccountTask.SimpleMyInfoCallback(this) {
                @Override
                public void onResponseSuccess() {
                    initLoader();
                }

                @Override
                public void onLoginFailed(String errorText) {
                    super.onLoginFailed(errorText);
                    MyForumActivity.this.finish();
                }
            });
        }
    }

    private void initViewPage(int currentPage) {
        mTitles = (PagerIndicatorView) findViewById(android.R.id.title);
        mTitles.setTitles(getResources().getStringArray(R.array.my_page_labels));
        // Tapping a title scrolls the pager smoothly; the reverse direction is handled by
        // viewPagerChangeListener.
        mTitles.setListener(new PagerIndicatorView.OnItemSelectListener() {

            @Override
            public void onSelected(View view, int position) {
                mViewPager.setCurrentItem(position, true);
            }

        });

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setOnPageChangeListener(viewPagerChangeListener);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mPagerAdapter = new QuadruplePagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        // Indicator and pager are both set so they agree on the starting page before any swipe
        // happens.
        mTitles.setSelectItem(currentPage);
        mViewPager.setCurrentItem(currentPage);
    }

    private void initPageListView() {
        // Every page layout uses the same refresh_listview id, so each list must be found through
        // its page container.
        flvForumList = (RefreshListView) findViewById(R.id.page_one).findViewById(R.id.refresh_listview);
        flvPostList = (RefreshListView) findViewById(R.id.page_two).findViewById(R.id.refresh_listview);
        flvLikeList = (RefreshListView) findViewById(R.id.page_three).findViewById(R.id.refresh_listview);
        flvFavoriteList = (RefreshListView) findViewById(R.id.page_four).findViewById(R.id.refresh_listview);

        // Footers are added before the adapters are set, because ListView on older platform
        // versions rejects addFooterView once an adapter is attached.
        flvPostList.getRefreshableView().addFooterView(View.inflate(this, R.layout.list_foot_view, null));
        flvFavoriteList.getRefreshableView().addFooterView(View.inflate(this, R.layout.list_foot_view, null));
        flvLikeList.getRefreshableView().addFooterView(View.inflate(this, R.layout.list_foot_view, null));
        flvForumList.getRefreshableView().addFooterView(View.inflate(this, R.layout.list_foot_view, null));

        mForumAdapter = new ForumInfoAdapter(this);
        flvForumList.getRefreshableView().setAdapter(mForumAdapter);
        flvForumList.setDividerHeightRes(R.dimen.list_item_divider_height);
        // The forum, like and favorite lists all hold ForumInfo items and share this activity's
        // onItemClick; the post list gets its own listener.
        flvForumList.getRefreshableView().setOnItemClickListener(this);
        flvForumList.setRefreshable(true);
        // Pull-to-refresh reloads from page 1, and reaching the foot asks for the next page.
        flvForumList.setRefreshListener(new IRefreshView.OnRefreshListener() {

            @Override
            public void doRefreshInBackground() {
                refetchForumInfo(MY_FORUM);
            }
        });
        flvForumList.setOnScrollEdgeListener(new OnScrollEdgeListener() {

            @Override
            public void onScrollHead() {

            }

            @Override
            public void onScrollFoot() {
                fetchForumInfo(MY_FORUM);
            }
        });

        mPostAdapter = new PostInfoAdapter(this);
        flvPostList.getRefreshableView().setAdapter(mPostAdapter);
        flvPostList.setDividerHeightRes(R.dimen.list_item_divider_height);
        flvPostList.setRefreshable(true);
        flvPostList.setRefreshListener(new IRefreshView.OnRefreshListener() {

            @Override
            public void doRefreshInBackground() {
                refetchPost();
            }
        });
        flvPostList.setOnScrollEdgeListener(new OnScrollEdgeListener() {

            @Override
            public void onScrollHead() {

            }

            @Override
            public void onScrollFoot() {
                fetchPost();
            }

        });
        flvPostList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A footer added with addFooterView(View) has null item data, so this check
                // ignores footer clicks; posts open their thread's URL.
                if (parent.getAdapter().getItem(position) != null) {
                    PostInfo p = (PostInfo) parent.getAdapter().getItem(position);
                    ActionUtil.viewUrl(MyForumActivity.this, p.getThreadInfo().getUrl());
                }
            }
        });

        mLikeAdapter = new ForumInfoAdapter(this);
        flvLikeList.getRefreshableView().setAdapter(mLikeAdapter);
        flvLikeList.setDividerHeightRes(R.dimen.list_item_divider_height);
        flvLikeList.getRefreshableView().setOnItemClickListener(this);
        flvLikeList.setRefreshable(true);
        flvLikeList.setRefreshListener(new IRefreshView.OnRefreshListener() {

            @Override
            public void doRefreshInBackground() {
                refetchForumInfo(MY_LIKE);
            }
        });
        flvLikeList.setOnScrollEdgeListener(new OnScrollEdgeListener() {

            @Override
            public void onScrollHead() {

            }

            @Override
            public void onScrollFoot() {
                fetchForumInfo(MY_LIKE);
            }

        });

        mFavoriteAdapter = new ForumInfoAdapter(this);
        flvFavoriteList.getRefreshableView().setAdapter(mFavoriteAdapter);
        flvFavoriteList.setDividerHeightRes(R.dimen.list_item_divider_height);
        flvFavoriteList.getRefreshableView().setOnItemClickListener(this);
        flvFavoriteList.setRefreshable(true);
        flvFavoriteList.setRefreshListener(new IRefreshView.OnRefreshListener() {

            @Override
            public void doRefreshInBackground() {
                refetchForumInfo(MY_FAVORITE);
            }
        });
        flvFavoriteList.setOnScrollEdgeListener(new OnScrollEdgeListener() {

            @Override
            public void onScrollHead() {

            }

            @Override
            public void onScrollFoot() {
                fetchForumInfo(MY_FAVORITE);
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * For each tab the loader is attached before the fetch, so provider rows written by the
     * service reach the list. initLoader reuses an existing loader with the same id, so a second
     * call sends fresh fetches without duplicating loaders.
     */
    private void initLoader() {
        mForumLoader = (CursorLoader) getLoaderManager().initLoader(MY_FORUM, null, this);
        refetchForumInfo(MY_FORUM);
        mPostLoader = (CursorLoader) getLoaderManager().initLoader(MY_POST, null, this);
        refetchPost();
        mLikeLoader = (CursorLoader) getLoaderManager().initLoader(MY_LIKE, null, this);
        refetchForumInfo(MY_LIKE);
        mFavoriteLoader = (CursorLoader) getLoaderManager().initLoader(MY_FAVORITE, null, this);
        refetchForumInfo(MY_FAVORITE);
    }

    private void refetchForumInfo(int action) {
        Intent forumIntent = new Intent(this, SyncService.class);
        forumIntent.setAction("fetch_my_forum");
        forumIntent.putExtra("typeid", action);
        forumIntent.putExtra("refresh", true);
        // Page is reset to 0 and pre-incremented, so a refresh always sends "1". MY_POST is not
        // handled here, and any value not in this switch gets no page extra.
        switch (action) {
            case MY_FORUM:
                forumPage = 0;
                forumIntent.putExtra("page", String.valueOf(++forumPage));
                break;
            case MY_LIKE:
                likePage = 0;
                forumIntent.putExtra("page", String.valueOf(++likePage));
                break;
            case MY_FAVORITE:
                favoritePage = 0;
                forumIntent.putExtra("page", String.valueOf(++favoritePage));
                break;
        }
        startService(forumIntent);
    }

    private void fetchForumInfo(int action) {
        Intent forumIntent = new Intent(this, SyncService.class);
        forumIntent.setAction("fetch_my_forum");
        forumIntent.putExtra("typeid", action);
        forumIntent.putExtra("refresh", false);
        // Pre-increment sends the next page: after a refresh sent "1", successive foot scrolls
        // send "2", then "3". The counter advances on each request whatever the result.
        switch (action) {
            case MY_FORUM:
                forumIntent.putExtra("page", String.valueOf(++forumPage));
                break;
            case MY_LIKE:
                forumIntent.putExtra("page", String.valueOf(++likePage));
                break;
            case MY_FAVORITE:
                forumIntent.putExtra("page", String.valueOf(++favoritePage));
                break;
        }
        startService(forumIntent);
    }

    private void refetchPost() {
        // Post-tab refresh works like refetchForumInfo but uses the fetch_my_post action and sends
        // no typeid.
        postPage = 0;
        Intent postIntent = new Intent(this, SyncService.class);
        postIntent.setAction("fetch_my_post");
        postIntent.putExtra("page", String.valueOf(++postPage));
        postIntent.putExtra("refresh", true);
        startService(postIntent);
    }

    private void fetchPost() {
        Intent postIntent = new Intent(this, SyncService.class);
        postIntent.setAction("fetch_my_post");
        // Post-tab paging: same next-page stepping as fetchForumInfo, with refresh false.
        postIntent.putExtra("page", String.valueOf(++postPage));
        postIntent.putExtra("refresh", false);
        startService(postIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // result of the login screen
            case IntentExtra.REQUEST_SETIING_ACCOUNT:
                // A successful login from the account screen starts the loaders; any other result
                // closes the activity.
                if (resultCode == RESULT_OK) {
                    initLoader();
                } else {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each id maps to its provider URI with no projection, selection or sort order; an unknown
        // id yields null.
        CursorLoader loader = null;
        switch (id) {
            case MY_FORUM:
                loader = new CursorLoader(this, BbsProvider.sMyForumUri, null, null, null, null);
                break;
            case MY_POST:
                loader = new CursorLoader(this, BbsProvider.sMyPostUri, null, null, null, null);
                break;
            case MY_LIKE:
                loader = new CursorLoader(this, BbsProvider.sMyLikeUri, null, null, null, null);
                break;
            case MY_FAVORITE:
                loader = new CursorLoader(this, BbsProvider.sMyFavoriteUri, null, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Runs on each cursor delivery, including after the service writes new rows. The adapter
        // turns the cursor into model objects, and refreshComplete ends the list's refresh
        // indicator.
        switch (loader.getId()) {
            case MY_FORUM:
                mForumAdapter.setForumInfos(mForumAdapter.getForumInfos(data));
                mForumAdapter.notifyDataSetChanged();
                flvForumList.refreshComplete();
                break;
            case MY_POST:
                mPostAdapter.setPostInfos(mPostAdapter.getPostInfos(data));
                mPostAdapter.notifyDataSetChanged();
                flvPostList.refreshComplete();
                break;
            case MY_LIKE:
                mLikeAdapter.setForumInfos(mLikeAdapter.getForumInfos(data));
                mLikeAdapter.notifyDataSetChanged();
                flvLikeList.refreshComplete();
                break;
            case MY_FAVORITE:
                mFavoriteAdapter.setForumInfos(mFavoriteAdapter.getForumInfos(data));
                mFavoriteAdapter.notifyDataSetChanged();
                flvFavoriteList.refreshComplete();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same footer-null check as the post list; the item is opened by its forum URL.
        if (parent.getAdapter().getItem(position) != null) {
            ForumInfo f = (ForumInfo)parent.getAdapter().getItem(position);
            ActionUtil.viewUrl(this, f.getUrl());
        }
    }

    /**
     * Keeps the title indicator on the page the user swiped to.
     */
    private ViewPager.OnPageChangeListener viewPagerChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            mTitles.setSelectItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

    };

}
