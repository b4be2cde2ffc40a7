/*
 * Shows three swipeable lists for the user whose id comes in the "uid" extra: forums, posts and
 * likes, each on one page of a ViewPager, with a tab strip kept in step. Data flows one way.
 * Pull-to-refresh, scrolling to a list's foot and each resume send intents to SyncService with a
 * page number. Three CursorLoaders read the provider URIs and push each new cursor into its
 * adapter. The index constants serve at once as pager positions, loader ids and the "typeid"
 * extra. Views are wired in onCreate, but loaders start only once login is confirmed in onResume
 * or after the login screen returns.
 */
package com.miui.miuibbs.myspace;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.ForumInfo;
import com.miui.miuibbs.provider.PostInfo;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.ForumInfoAdapter;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.PagerIndicatorView;
import com.miui.miuibbs.widget.PostInfoAdapter;
import com.miui.miuibbs.widget.RefreshListView;

/**
 * Shows a user's forums, posts and likes in three pages.
 */
public class HisForumActivity extends SwipeBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Index of the forums list; it is at once the pager position, the loader id and the "typeid"
     * sent to SyncService, so the three constants stay 0, 1 and 2 in the order of page_one to
     * page_three.
     */
    public static final int MY_FORUM = 0;

    public static final int MY_POST = 1;

    public static final int MY_LIKE = 2;

    private RefreshListView mForumList;

    private RefreshListView mPostList;

    private RefreshListView mLikeList;

    private ForumInfoAdapter mForumAdapter;

    private PostInfoAdapter mPostAdapter;

    private ForumInfoAdapter mLikeAdapter;

    private CursorLoader mForumLoader;

    private CursorLoader mPostLoader;

    private CursorLoader mLikeLoader;

    /**
     * Last page number requested for each list: a refresh resets it to 0 and sends 1, and each
     * scroll to the foot sends the next one, so after a refresh the first foot scroll asks for
     * page 2.
     */
    private int forumPage = 0;

    private int postPage = 0;

    private int likePage = 0;

    private String mUid;

    private ViewPager mViewPager;
    private TriplePagerAdapter mPagerAdapter;
    private PagerIndicatorView mTitles;

    @Override
    public String getTag() {
        return "MyForumActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_his_forum);
        setLeftTitleStyle(R.string.title_activity_his_forum);
        // Starting tab comes from the "page" extra, and is 0 (forums) when absent.
        int whichPage = getIntent().getIntExtra("page", 0);
        initViewPage(whichPage);
        initPageListView();
        // Read after the listeners are set, which works because they read mUid only when they
        // fire; loaders and fetches start in onResume, after onCreate has run.
        mUid = getIntent().getStringExtra("uid");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only for a logged-in account; otherwise asks for login, then starts the loaders on
        // success or closes the screen on failure. This runs on every resume, so each return to
        // the screen refreshes all three lists from page 1.
        if (BbsAccountManager.getInstance(this).isLogin()) {
            initLoader(mUid);
        } else {
            Util.ensureLogin(this, new ConfirmAccountTask.SimpleMyInfoCallback(this) {
                @Override
                public void onResponseSuccess() {
                    initLoader(mUid);
                }

                @Override
                public void onLoginFailed(String desc) {
                    super.onLoginFailed(desc);
                    HisForumActivity.this.finish();
                }
            });
        }
    }

    private void initViewPage(int page) {
        // Tapping a tab scrolls the pager, and swiping the pager moves the tab highlight through
        // viewPagerChangeListener, so the two stay in step both ways.
        mTitles = (PagerIndicatorView) findViewById(android.R.id.title);
        mTitles.setTitles(getResources().getStringArray(R.array.his_page_labels));
        mTitles.setListener(new PagerIndicatorView.OnItemSelectListener() {

            @Override
            public void onSelected(View v, int position) {
                mViewPager.setCurrentItem(position, true);
            }
        });
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setOnPageChangeListener(viewPagerChangeListener);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mPagerAdapter = new TriplePagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        // Tab highlight and pager are both set directly to the same start page.
        mTitles.setSelectItem(page);
        mViewPager.setCurrentItem(page);
    }

    private void initPageListView(){
        // The three page views are children of the layout itself; TriplePagerAdapter hands these
        // same views to the pager, so each list lives on a fixed page.
        View page1View, page2View, page3View;
        page1View = findViewById(R.id.page_one);
        page2View = findViewById(R.id.page_two);
        page3View = findViewById(R.id.page_three);
        mForumList = (RefreshListView) page1View.findViewById(R.id.refresh_listview);
        mPostList = (RefreshListView) page2View.findViewById(R.id.refresh_listview);
        mLikeList = (RefreshListView) page3View.findViewById(R.id.refresh_listview);

        // Footers are added before each list's setAdapter call, as ListView on older platform
        // releases accepts footers only before an adapter is set.
        mPostList.getRefreshableView().addFooterView(View.inflate(this, R.layout.list_foot_view, null));
        mLikeList.getRefreshableView().addFooterView(View.inflate(this, R.layout.list_foot_view, null));
        mForumList.getRefreshableView().addFooterView(View.inflate(this, R.layout.list_foot_view, null));

        mForumAdapter = new ForumInfoAdapter(this);
        mForumList.getRefreshableView().setAdapter(mForumAdapter);
        mForumList.setDividerHeightRes(R.dimen.list_item_divider_height);
        mForumList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only rows whose adapter item is non-null open the forum's URL; other taps do
                // nothing.
                if (mForumAdapter != null && mForumAdapter.getItem(i) != null) {
                    ForumInfo tForumInfo = (ForumInfo) mForumAdapter.getItem(i);
                    ActionUtil.viewUrl(HisForumActivity.this, tForumInfo.getUrl());
                }
            }
        });
        mForumList.setRefreshable(true);
        // Pull-to-refresh restarts the forums list at page 1, while reaching the foot of the list
        // asks for the next page.
        mForumList.setRefreshListener(new IRefreshView.OnRefreshListener() {
            @Override
            public void doRefreshInBackground() {
                refetchForumInfo(MY_FORUM, mUid);
            }
        });
        mForumList.setOnScrollEdgeListener(new OnScrollEdgeListener() {
            @Override
            public void onScrollHead() {
            }

            @Override
            public void onScrollFoot() {
                fetchForumInfo(MY_FORUM, mUid);
            }
        });

        mPostAdapter = new PostInfoAdapter(this);
        mPostList.getRefreshableView().setAdapter(mPostAdapter);
        mPostList.setDividerHeightRes(R.dimen.list_item_divider_height);
        mPostList.setRefreshable(true);
        mPostList.setRefreshListener(new IRefreshView.OnRefreshListener() {
            @Override
            public void doRefreshInBackground() {
                refetchPost(mUid);
            }
        });
        mPostList.setOnScrollEdgeListener(new OnScrollEdgeListener() {
            @Override
            public void onScrollHead() {
            }

            @Override
            public void onScrollFoot() {
                fetchPost(mUid);
            }
        });
        mPostList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (mPostAdapter != null && mPostAdapter.getItem(i) != null) {
                    PostInfo tPostInfo = (PostInfo) mPostAdapter.getItem(i);
                    // A post opens the URL of the thread it belongs to, not a URL of its own.
                    ActionUtil.viewUrl(HisForumActivity.this, tPostInfo.getThreadInfo().getUrl());
                }
            }
        });

        mLikeAdapter = new ForumInfoAdapter(this);
        mLikeList.getRefreshableView().setAdapter(mLikeAdapter);
        mLikeList.setDividerHeightRes(R.dimen.list_item_divider_height);
        mLikeList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (mLikeAdapter != null && mLikeAdapter.getItem(i) != null) {
                    ForumInfo tForumInfo = (ForumInfo) mLikeAdapter.getItem(i);
                    ActionUtil.viewUrl(HisForumActivity.this, tForumInfo.getUrl());
                }
            }
        });
        mLikeList.setRefreshable(true);
        mLikeList.setRefreshListener(new IRefreshView.OnRefreshListener() {
            @Override
            public void doRefreshInBackground() {
                refetchForumInfo(MY_LIKE, mUid);
            }
        });
        mLikeList.setOnScrollEdgeListener(new OnScrollEdgeListener() {
            @Override
            public void onScrollHead() {
            }

            @Override
            public void onScrollFoot() {
                fetchForumInfo(MY_LIKE, mUid);
            }
        });

    }

    private void initLoader(String uid) {
        // initLoader returns the existing loader when one with this id already exists and
        // otherwise calls onCreateLoader; each loader is paired with a refresh request so the
        // provider is refilled from page 1.
        mForumLoader = (CursorLoader) getLoaderManager().initLoader(MY_FORUM, null, this);
        refetchForumInfo(MY_FORUM, uid);

        mPostLoader = (CursorLoader) getLoaderManager().initLoader(MY_POST, null, this);
        refetchPost(uid);

        mLikeLoader = (CursorLoader) getLoaderManager().initLoader(MY_LIKE, null, this);
        refetchForumInfo(MY_LIKE, uid);
    }

    /**
     * Sends a refreshing request for the forums or likes list: that type's page counter is reset
     * and page "1" goes out as a string with "refresh" true, e.g. forumPage 4 becomes 0, then 1.
     */
    private void refetchForumInfo(int type, String uid) {
        Intent syncIntent = new Intent(this, SyncService.class);
        syncIntent.setAction("fetch_my_forum");
        syncIntent.putExtra("typeid", type);
        syncIntent.putExtra("refresh", true);
        syncIntent.putExtra("uid", uid);
        switch (type) {
            case MY_POST:
                break;
            case MY_FORUM:
                forumPage = 0;
                syncIntent.putExtra("page", String.valueOf(++forumPage));
                break;
            case MY_LIKE:
                likePage = 0;
                syncIntent.putExtra("page", String.valueOf(++likePage));
                break;
        }
        startService(syncIntent);
    }

    /**
     * Same request as refetchForumInfo, but with "refresh" false and the page counter moved on by
     * one instead of reset: likePage 1 sends "2" and leaves likePage at 2.
     */
    private void fetchForumInfo(int type, String uid) {
        Intent syncIntent = new Intent(this, SyncService.class);
        syncIntent.setAction("fetch_my_forum");
        syncIntent.putExtra("typeid", type);
        syncIntent.putExtra("refresh", false);
        syncIntent.putExtra("uid", uid);
        switch (type) {
            case MY_POST:
                break;
            case MY_FORUM:
                syncIntent.putExtra("page", String.valueOf(++forumPage));
                break;
            case MY_LIKE:
                syncIntent.putExtra("page", String.valueOf(++likePage));
                break;
        }
        startService(syncIntent);
    }

    /**
     * Posts use their own action and carry no "typeid"; the counter handling mirrors
     * refetchForumInfo, so this sends page "1".
     */
    private void refetchPost(String uid) {
        postPage = 0;
        Intent syncIntent = new Intent(this, SyncService.class);
        syncIntent.setAction("fetch_my_post");
        syncIntent.putExtra("page", String.valueOf(++postPage));
        syncIntent.putExtra("refresh", true);
        syncIntent.putExtra("uid", uid);
        startService(syncIntent);
    }

    /**
     * Next page of posts: postPage 3 sends "4" and leaves postPage at 4.
     */
    private void fetchPost(String uid) {
        Intent syncIntent = new Intent(this, SyncService.class);
        syncIntent.setAction("fetch_my_post");
        syncIntent.putExtra("page", String.valueOf(++postPage));
        syncIntent.putExtra("refresh", false);
        syncIntent.putExtra("uid", uid);
        startService(syncIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the login screen: success starts the loaders and fetches, any other result
        // closes this screen, and other request codes go to the base class.
        switch (requestCode) {
            // login request
            case IntentExtra.REQUEST_SETIING_ACCOUNT:
                if (resultCode == Activity.RESULT_OK) {
                    initLoader(mUid);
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
        // Each id maps to its own provider URI with no projection, selection or sort order; an id
        // outside the three constants returns null.
        CursorLoader loader = null;
        switch (id) {
            case MY_POST:
                loader = new CursorLoader(this, BbsProvider.sMyPostUri, null, null, null, null);
                break;
            case MY_FORUM:
                loader = new CursorLoader(this, BbsProvider.sMyForumUri, null, null, null, null);
                break;
            case MY_LIKE:
                loader = new CursorLoader(this, BbsProvider.sMyLikeUri, null, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every new cursor rebuilds the whole adapter list from that cursor and ends the list's
        // refresh indicator, whether the change came from a refresh or from a next-page fetch.
        switch (loader.getId()) {
            case MY_POST:
                mPostAdapter.setPostInfos(mPostAdapter.getPostInfos(data));
                mPostAdapter.notifyDataSetChanged();
                mPostList.refreshComplete();
                break;
            case MY_FORUM:
                mForumAdapter.setForumInfos(mForumAdapter.getForumInfos(data));
                mForumAdapter.notifyDataSetChanged();
                mForumList.refreshComplete();
                break;
            case MY_LIKE:
                mLikeAdapter.setForumInfos(mLikeAdapter.getForumInfos(data));
                mLikeAdapter.notifyDataSetChanged();
                mLikeList.refreshComplete();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Keeps the tab highlight on the page the user swiped to; scroll progress and state changes
     * are ignored.
     */
    private final ViewPager.OnPageChangeListener viewPagerChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            mTitles.setSelectItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Serves the three page views already in the layout rather than inflating any: instantiateItem
     * looks each one up in the container, destroyItem leaves it in place, and isViewFromObject
     * compares by identity, so pages are never removed or recreated.
     */
    private class TriplePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View gridView;
            if (position == 0) {
                gridView = container.findViewById(R.id.page_one);
            } else if (position == 1) {
                gridView = container.findViewById(R.id.page_two);
            } else if (position == 2) {
                gridView = container.findViewById(R.id.page_three);
            } else {
                // getCount is 3, so the pager asks only for positions 0 to 2 and this branch is
                // reached only if the count and the lookups fall out of step.
                throw new IllegalArgumentException("More than four items!");
            }

            return gridView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}
