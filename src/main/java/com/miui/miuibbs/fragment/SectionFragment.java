/*
 * Shows one forum section: a header with icon, name and post counts, a collapsible list of sticky
 * topics, and a paged, pull-to-refresh list of topics with ad placeholder rows inserted at fixed
 * intervals. Query parameters from the fragment's URI argument become mParams. Each load adds a
 * page number, rebuilds the forum-display URL and hands it to mSectionLoader, whose result arrives
 * in onLoadFinished and either replaces or extends the list depending on isRefresh. Topics the
 * user has just composed are shown at once as placeholder rows, written through BbsProvider, and
 * updated from a second cursor loader filtered by fid. Analytics events are recorded for views,
 * clicks, scrolls and time on screen.
 */
package com.miui.miuibbs.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.AccountSettingActivity;
import com.miui.miuibbs.activity.AppCompatBaseActivity;
import com.miui.miuibbs.activity.ComposeActivity;
import com.miui.miuibbs.activity.ForumFilterActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.constant.Analytics;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.Forum;
import com.miui.miuibbs.provider.ForumHeaderInfo;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.ForumRecommendInfo;
import com.miui.miuibbs.provider.ForumStickyInfo;
import com.miui.miuibbs.provider.SectionInfo;
import com.miui.miuibbs.provider.TopicDraft;
import com.miui.miuibbs.provider.utility.SectionLoader;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.AdManager;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AdView;
import com.miui.miuibbs.widget.DropMenu;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.RefreshListView;
import com.miui.miuibbs.widget.TitleActionBar;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Serves as the callbacks for the section loader and as the click listener for the compose button;
 * the post-topic loader has its own callbacks in mPostTopicCallback.
 */
public class SectionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object>,View.OnClickListener {
    public static final String TAG = "SectionFragment";

    /**
     * Loader ids that onCreateLoader and onLoadFinished dispatch on; the post-topic id is answered
     * only by mPostTopicCallback.
     */
    private static final int SECTION_LOADER_ID = 1;
    private static final int POST_TOPIC_LOADER_ID = 2;

    /**
     * Argument key written by newInstance and read back in parseArguments.
     */
    private static final String FORUM_URL = "url";

    /**
     * Column count of the sub-forum drop menu grid; updateActionBar pads the item list to a
     * multiple of it, and DropMenuAdapter picks backgrounds by column.
     */
    private static final int MAX_COLUMN_NUMBER = 3;

    /**
     * list
     */
    private RefreshListView rlvForumListView;
    private ListView lvForumStickyListView;
    private SectionForumListAdapter mForumAdapter;
    private ForumStickyAdapter mStickyAdapter;

    /**
     * Backs mStickyAdapter directly, so it must be changed in place (clear and add) rather than
     * reassigned, or the adapter would keep showing the old list.
     */
    private List<ForumStickyInfo> mCurrentStickyInfos = new ArrayList<ForumStickyInfo>();
    /**
     * Every sticky topic from the page-1 result; mCurrentStickyInfos shows either its first three
     * entries or all of them.
     */
    private List<ForumStickyInfo> mTotalStickyInfos = new ArrayList<ForumStickyInfo>();
    /**
     * Backs mForumAdapter and holds real topics, ad placeholder rows and locally composed
     * placeholder topics; like the sticky list it is only mutated in place.
     */
    private List<ForumRecommendInfo> mForumListInfos = new ArrayList<ForumRecommendInfo>();
    private List<ForumRecommendInfo> mPseudoTopicList = new ArrayList<ForumRecommendInfo>();

    /**
     * item
     */
    private ImageView mForumIconView;

    private TextView tvForumNameView;
    private TextView tvForumTodayPostView;
    private TextView tvForumTotalPostView;
    private TextView tvStickyFootView;

    private RelativeLayout rlEmptyLayout;
    private TextView tvEmptyHint;

    /**
     * other parameter
     */
    private Uri mUrl;

    /**
     * Header of the last successful load; updateHeadView and updateActionBar read it, so they run
     * only after onLoadFinished has set it.
     */
    private ForumHeaderInfo mHeadInfo;
    /**
     * Last page requested: 0 before the first request, reset to 0 and then incremented to 1 on
     * every refresh, and incremented on each scroll to the foot.
     */
    private int mPage;
    /**
     * Query parameters of the argument URI plus the current page; reused for every request URL and
     * passed to the filter screen.
     */
    private HashMap<String, String> mParams;
    private String mFid;
    private String mTid;

    /**
     * Index of the last ad placeholder inserted, or 0 if none was; loadMoreForumList continues the
     * spacing from here.
     */
    private int mAdIndex;

    private Context mContext;

    /**
     * First and last visible positions captured when a touch scroll begins, compared with the
     * positions at rest to decide which rows count as newly viewed.
     */
    private int mCurrentFirstVisibleItem;
    private int mCurrentLastVisibleItem;

    /**
     * Taken from the header of each successful load; it selects the feedback composer instead of
     * ComposeActivity and is passed on to the list adapter.
     */
    private boolean isBugReport;

    public static final int REQUEST_GET_FILTER = 1;
    private TitleActionBar mActionBar;
    private SectionLoader mSectionLoader;
    /**
     * True when the next result replaces the list (first load, pull refresh, empty-view tap),
     * false when it is appended after a scroll to the foot.
     */
    private boolean isRefresh = true;

    /**
     * Cleared in onPause; onLoadFinished then drops the next section result and sets the flag
     * again, so one result that arrives while paused is not applied.
     */
    public boolean mNeedReload;

    /**
     * Start of the current visible period, used in onPause to record whole seconds on screen.
     */
    private long mSectionStartViewTime = 0;

    /**
     * Stores the forum URI under the "url" argument key that parseArguments reads back.
     */
    public static SectionFragment newInstance(Uri url) {
        SectionFragment fragment = new SectionFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(FORUM_URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    // read the forum parameters from the fragment arguments
    private void parseArguments() {
        // Defaults to empty, so fid comparisons and the pseudo-topic cleanup, which skips empty
        // fids, still have a value when the URI carries no fid.
        mFid = "";
        Bundle bundle = getArguments();
        if (null != bundle) {
            mUrl = bundle.getParcelable(FORUM_URL);
            mParams = new HashMap<String, String>();
            // Android's Uri throws on query access for opaque URIs, so only hierarchical ones are
            // parsed; otherwise mParams stays empty.
            if (mUrl.isHierarchical()) {
                Set<String> keys = mUrl.getQueryParameterNames();
                for (String key : keys) {
                    // fid and type are also kept in fields for composing and draft lookups, and
                    // every key, these included, goes into mParams.
                    if ("fid".equals(key)) {
                        mFid = mUrl.getQueryParameter(key);
                    }
                    if ("type".equals(key)) {
                        mTid = mUrl.getQueryParameter(key);
                    }
                    mParams.put(key, mUrl.getQueryParameter(key));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are parsed before onCreateView, which needs mParams to build the first page
        // URL.
        parseArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        View root = inflater.inflate(R.layout.fragment_forum_view, container, false);
        root.findViewById(R.id.compose_action_button).setOnClickListener(this);
        // Inflated without a parent because they are attached below as a list header and as a
        // sticky-list footer.
        View headView = inflater.inflate(R.layout.fragment_forum_view_head, null);
        View foodView = inflater.inflate(R.layout.sticky_foot, null);

        // Requires the host to be a ForumViewActivity; its back-to-top hint and draft hint are
        // driven from this fragment.
        final ForumViewActivity activity = (ForumViewActivity)getActivity();
        final View hint = activity.getBackTopHint();
        final Animation animation = UiUtil.getBackTopHintAnimation(activity, hint, "back_top_hint_forumview");

        rlvForumListView = (RefreshListView) root.findViewById(R.id.forum_list);
        rlvForumListView.getRefreshableView().addHeaderView(headView);
        // isBugReport is still false here; onLoadFinished updates the adapter through setBugForum
        // once the header is known.
        mForumAdapter = new SectionForumListAdapter(mContext, mForumListInfos,isBugReport);
        mForumIconView = (ImageView) headView.findViewById(R.id.forum_icon);
        tvForumNameView = (TextView) headView.findViewById(R.id.forum_name);
        tvForumTodayPostView = (TextView) headView.findViewById(R.id.forum_today_posts);
        tvForumTotalPostView = (TextView) headView.findViewById(R.id.forum_total_posts);

        rlEmptyLayout = (RelativeLayout) root.findViewById(R.id.list_empty);
        tvEmptyHint = (TextView) root.findViewById(R.id.empty_hint);

        rlEmptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty view restarts from page 1 in replace mode, like a pull refresh
                // but without the draft-hint handling.
                mPage = 0;
                isRefresh = true;
                mParams.put("page", String.valueOf(++mPage));


                String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.FORUM_DISPLAY),
                        mParams).toString();
                mSectionLoader.setUrl(url);
                mSectionLoader.onRemoteLoad();

            }
        });

        // set list view
        rlvForumListView.setDividerHeight(0);
        rlvForumListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows added without data give null here, so tapping the forum header does
                // nothing.
                if (parent.getAdapter().getItem(position) != null) {
                    // Only the first eleven positions, header included, are counted as feed
                    // clicks, keyed by position.
                    if (position < 11) {
                        BBSMiStatInterface.recordCountEvent(Analytics.Category.INFOFLOW_SECTION,
                                Analytics.Key.CLICK+"_"+position);
                    }

                    ForumRecommendInfo info = (ForumRecommendInfo) parent.getAdapter().getItem(position);
                    // Rows with an empty URL are not opened.
                    if (!TextUtils.isEmpty(info.getUrl())) {
                        ActionUtil.viewUrl(mContext, info.getUrl());
                    }
                }
            }
        });

        rlvForumListView.setRefreshListener(new IRefreshView.OnRefreshListener() {
            @Override
            public void doRefreshInBackground() {
                BBSMiStatInterface.recordCountEvent(Analytics.Category.SECTION,Analytics.Key.REFRESH) ;
                // Reset to 0 and pre-incremented so the request asks for page 1; mNeedReload is
                // forced true so this result is not dropped.
                mPage = 0;
                isRefresh = true;
                mNeedReload = true;

                mParams.put("page", String.valueOf(++mPage));
                String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.FORUM_DISPLAY),
                        mParams).toString();
                mSectionLoader.setUrl(url);
                mSectionLoader.onRemoteLoad();

                // A failed draft for this forum keeps its hint visible; otherwise the hint is
                // hidden and stored placeholder topics for this fid are deleted.
                if (PreferencesUtil.hasFailedTopicDraft(mContext,mFid)){
                    activity.showTopicDraftHint();
                }else{
                    activity.hideHintNoAnimation();
                    clearPseudoTopic();
                }
            }
        });
        rlvForumListView.setOnScrollEdgeListener(new OnScrollEdgeListener() {
            @Override
            public void onScrollHead() {
            }

            @Override
            public void onScrollFoot() {

                // Append mode: the next page is requested and its result goes to
                // loadMoreForumList.
                isRefresh = false;
                mParams.put("page", String.valueOf(++mPage));
                String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.FORUM_DISPLAY),
                        mParams).toString();
                mSectionLoader.setUrl(url);
                mSectionLoader.onRemoteLoad();

                // The loading footer is shown only when there is already content to append to.
                if (mForumListInfos.size() > 0) {
                    rlvForumListView.showRefreshFooter();
                }
            }
        });
        rlvForumListView.setOnScrollListener(new RefreshListView.OnScrollListener() {
            @Override
            public void onScroll() {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Compares the last visible position at rest with the one captured when
                        // the touch scroll began.
                        int scrolled = view.getLastVisiblePosition();
                        if (scrolled > mCurrentLastVisibleItem) {
                            BBSMiStatInterface.recordCountEvent(Analytics.Category.SECTION,Analytics.Key.ROLL) ;
                            // 信息流统计
                            for (int i = mCurrentLastVisibleItem; i< scrolled && i<11; i++){
                                BBSMiStatInterface.recordCountEvent(Analytics.Category.INFOFLOW_SECTION,
                                        Analytics.Key.VIEW+(i+1));
                            }

                            // The back-to-top hint is shown and animated on each downward scroll
                            // while the preference back_top_hint_forumview is false.
                            if (!PreferencesUtil.getBoolean(mContext, "back_top_hint_forumview",false)) {
                                hint.setVisibility(View.VISIBLE);
                                hint.startAnimation(animation);
                            }
                        } else {
                            // Coming to rest at the top, where the sticky header is, counts as a
                            // sticky-section view.
                            if (view.getFirstVisiblePosition() == 0) {
                                BBSMiStatInterface.recordCountEvent(Analytics.Category.TOP_SECTION, Analytics.Key.VIEW);
                            }
                            // 信息流统计
                            for (int i = scrolled; i < mCurrentFirstVisibleItem && i<11;i++) {
                                    BBSMiStatInterface
                                            .recordCountEvent(Analytics.Category.INFOFLOW_SECTION,
                                                    Analytics.Key.VIEW + i);
                            }
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // Snapshot taken as the finger starts the scroll; the IDLE case measures
                        // against it.
                        mCurrentLastVisibleItem = view.getLastVisiblePosition();
                        mCurrentFirstVisibleItem = view.getFirstVisiblePosition();
                        break;
                    default:
                        break;
                }
            }
        });
        rlvForumListView.setScrollListenerForStatus(new RefreshListView.OnScrollListenerForStatus() {
            @Override
            public void onScroll() {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Each visible row must be a ViewGroup; its first child is checked for an ad view.
                for (int i = 0; i < visibleItemCount; i++) {
                    View v = ((ViewGroup) view.getChildAt(i)).getChildAt(0);
                    // Ads are tracked only while the enable_thread_ad preference, default true, is
                    // on and the build is not the English channel.
                    if (v instanceof AdView
                            && PreferencesUtil.getDefaultPreferences(mContext).getBoolean("enable_thread_ad", true)
                            && !Util.isEnglishChannel()) {
                        Rect visibleRect = new Rect();
                        // The whole list's on-screen rectangle, not the row's, is passed to track.
                        view.getGlobalVisibleRect(visibleRect);
                        ((AdView) v).track(visibleRect);
                    }
                }
            }
        });

        // set sticky listview
        lvForumStickyListView = (ListView) headView.findViewById(R.id.forum_sticky);
        mStickyAdapter = new ForumStickyAdapter(mContext, mCurrentStickyInfos);
        // On older Android versions a footer must be added before setAdapter to appear, so the
        // order here matters.
        lvForumStickyListView.addFooterView(foodView);
        lvForumStickyListView.setAdapter(mStickyAdapter);
        lvForumStickyListView.setDividerHeight(0);
        lvForumStickyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getAdapter().getItem(position) != null) {
                    // Only the first three sticky rows are counted as clicks, keyed by position;
                    // the footer row has no data and is skipped by the null check.
                    if (position < 3) {
                        BBSMiStatInterface.recordCountEvent(Analytics.Category.TOP_SECTION,
                                Analytics.Key.CLICK + "_" + position);
                    }
                    ForumStickyInfo info = (ForumStickyInfo) parent.getAdapter().getItem(position);
                    ActionUtil.viewUrl(mContext, info.getUrl());
                }
            }
        });
        tvStickyFootView = (TextView) foodView.findViewById(R.id.sticky_foot);
        tvStickyFootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer's text doubles as its state: the "more" string expands to all
                // stickies, any other text collapses back to three.
                if (tvStickyFootView.getText().toString().equals(getString(R.string.more))) {
                    BBSMiStatInterface.recordCountEvent(Analytics.Category.TOP_SECTION, Analytics.Key.CLICK_MORE);
                    loadMoreSticky();

                } else {
                    loadFewerSticky();
                }
            }
        });

        rlvForumListView.getRefreshableView().setAdapter(mForumAdapter);

        // First request: mPage goes from 0 to 1, and the resulting URL seeds the loader that
        // onCreateLoader returns.
        mParams.put("page", String.valueOf(++mPage));
        mUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.FORUM_DISPLAY), mParams);
        // Created here rather than in onCreateLoader, so initLoader in onActivityCreated must run
        // after this view is built, which the fragment lifecycle provides.
        mSectionLoader = new SectionLoader(mContext, mUrl.toString());

        if (PreferencesUtil.hasFailedTopicDraft(mContext,mFid)){
            activity.showTopicDraftHint();
        }else{
            activity.hideHintNoAnimation();
        }
        ((AppCompatBaseActivity)mContext).setHintOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicDraft tTopicDraft = PreferencesUtil.restoreTopicDraft(mContext);
                startActivityForResult(new Intent(getActivity(), ComposeActivity.class)
                        .setAction("restore_compose_topic")
                        .putExtra("topic_draft", tTopicDraft)
                        .putExtra("db_uri", BbsProvider.sPostTopicUri), IntentExtra.REQUEST_COMPOSE_TOPIC);
                // Looked up before the draft is cleared, since the draft object is what the match
                // uses.
                ForumRecommendInfo tInfo = findRecommendInfo(tTopicDraft);
                if (tInfo != null){
                    mForumListInfos.remove(tInfo);
                    mForumAdapter.notifyDataSetChanged();
                }
                PreferencesUtil.clearTopicDraft(mContext);
                activity.hideHint();
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The action bar is set up only once even if onActivityCreated runs again.
        if (null == mActionBar) {
            initActionBar();
        }

        // Both loaders start here; the section loader is mSectionLoader, the other queries stored
        // placeholder topics for mFid.
        getLoaderManager().initLoader(SECTION_LOADER_ID, null, this);
        getLoaderManager().initLoader(POST_TOPIC_LOADER_ID, null, mPostTopicCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-armed on every resume so the next section result is applied.
        mNeedReload = true;
        mSectionStartViewTime = System.currentTimeMillis();
        BBSMiStatInterface.recordCountEvent(Analytics.Category.SECTION,Analytics.Key.VIEW) ;
        BBSMiStatInterface.recordPageStart(getActivity(), RecommendFragment.TAG);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Integer division gives whole seconds; e.g. 12,500 ms on screen records 12.
        BBSMiStatInterface.recordCalculateEvent(Analytics.Category.SECTION,Analytics.Key.TIME,
                (System.currentTimeMillis()- mSectionStartViewTime) /1000);
        mNeedReload = false;
        BBSMiStatInterface.recordPageEnd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mNeedReload = true;
    }

    private void initActionBar() {
        mActionBar = ((ForumViewActivity) getActivity()).getTitleActionBar();

        // The action opens the filter screen with the current parameters; because the activity
        // starts it, the result goes to the activity's onActivityResult, not this fragment's.
        mActionBar.setImageAction(R.drawable.forum_list_filter);
        mActionBar.setOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BBSMiStatInterface.recordCountEvent(Analytics.Category.SECTION,Analytics.Key.CLICK_SCREEN) ;
                getActivity().startActivityForResult(new Intent(getActivity(), ForumFilterActivity.class)
                                .putExtra("forum_params", mParams),
                        REQUEST_GET_FILTER);
            }
        });
        mActionBar.setViewCanScrollTop(rlvForumListView.getRefreshableView());
    }

    private void updateActionBar(ForumHeaderInfo[] subForums) {
        DropMenu dropMenu = new DropMenu(mContext);

        // With sub-forums the title becomes a drop-menu grid; without them the plain title shows
        // the forum name.
        if (null != subForums && subForums.length > 0) {
            List<ForumHeaderInfo> data = new ArrayList<>(Arrays.asList(subForums));
            // Pads the last row with empty entries; e.g. 4 sub-forums leave 1, so 2 blanks are
            // added for 6 cells, while 3 leave 0 and the loop condition adds none.
            int lastNum = data.size() % MAX_COLUMN_NUMBER;
            for (int i = 0; i < MAX_COLUMN_NUMBER - lastNum && lastNum != 0; i++) {
                data.add(new ForumHeaderInfo());
            }
            dropMenu.setTitle(mHeadInfo.getName());
            DropMenuAdapter adapter = new DropMenuAdapter(getActivity());
            adapter.addAll(data);
            dropMenu.setAdapter(adapter);

            dropMenu.setOnDropItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Cells without a fid, such as the padding, only close the menu.
                    if (parent.getAdapter().getItem(position) != null
                            && StringUtils.notEmpty(((ForumHeaderInfo) parent.getAdapter().getItem(position)).getFid())) {
                        ForumHeaderInfo info = (ForumHeaderInfo) parent.getAdapter().getItem(position);
                        HashMap<String, String> params = new HashMap<>();
                        // English channel: a bug-report sub-forum opens the bug forum with this
                        // entry's fid as type, others open by fid, both as a forum list; other
                        // channels open a topic list by fid.
                        if (Util.isEnglishChannel()) {
                            String tid = info.getFid();
                            if (info.getBugForum()) {
                                params.put("fid", ForumNode.FID_BUG_REPORT);
                                params.put("type", tid);
                            } else {
                                params.put("fid", tid);
                            }
                            view.getContext().startActivity(new Intent(view.getContext(), ForumViewActivity.class)
                                    .setAction("show_forum_list").putExtra("forum_params", params));
                        } else {
                            String fid = info.getFid();
                            params.put("fid", fid);
                            view.getContext().startActivity(new Intent(view.getContext(), ForumViewActivity.class)
                                            .setAction("show_topic_list").putExtra("fid", fid)
                            );
                        }

                    }
                    dropMenu.dismissWindow();
                }
            });

            mActionBar.setCustomView(dropMenu);
        } else {
            // Hides any drop menu set by an earlier load, so a forum without sub-forums shows a
            // plain title.
            if (null != mActionBar.getCustomView()) {
                mActionBar.getCustomView().setVisibility(View.GONE);
            }
            mActionBar.getTitle().setVisibility(View.VISIBLE);
            mActionBar.setTitle(mHeadInfo.getName());
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case SECTION_LOADER_ID:
                // Returns the instance built in onCreateView; any other id yields null.
                return mSectionLoader;

        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // A result arriving while mNeedReload is false is discarded once and the flag re-armed.
        if (!mNeedReload) {
            mNeedReload = true;
            return;
        }
        switch (loader.getId()) {

            case SECTION_LOADER_ID:
                SectionInfo info = null;

                if(data != null){
                    info = (SectionInfo) data;
                }
                // A null result or an empty list counts as failure; with no network the empty view
                // offers tap to refresh, otherwise the current list is left as it is.
                if (info == null|| info.getList() == null || info.getList().size() == 0) {
                        if(NetWorkStatusManager.getInstance(mContext).isNotNetworkConnected()){
                            rlvForumListView.getRefreshableView().setEmptyView(rlEmptyLayout);
                            tvEmptyHint.setText(getString(R.string.click_to_fresh));
                        }
                        else{
                            if (mForumListInfos == null) {
                                rlvForumListView.getRefreshableView().setEmptyView(rlEmptyLayout);
                                tvEmptyHint.setText(getString(R.string.no_data));
                            }
                        }
                } else {
                    /**
                     * update header ui
                     */
                    mHeadInfo = info.getForum();
                    // Header fields are refreshed from every successful page, appended ones
                    // included.
                    isBugReport = mHeadInfo.getBugForum();
                    mForumAdapter.setBugForum(isBugReport);
                    // Sticky topics are taken only from page 1 and always start collapsed.
                    if (mPage == 1) {
                        mTotalStickyInfos = info.getSticky();
                        loadFewerSticky();
                    }
                    /**
                     * update information
                     */
                    updateHeadView(info);

                    if (isRefresh) {
                        refreshForumList(info.getList());
                    } else {
                        loadMoreForumList(info.getList());
                    }

                    // Both paths end by hiding the load-more footer and the empty view.
                    rlvForumListView.hideRefreshFooter();

                    /**
                     * reset the empty view
                     */
                    rlEmptyLayout.setVisibility(View.GONE);
                    rlvForumListView.setVisibility(View.VISIBLE);
                }
                // Runs whether or not the load succeeded, so a failed refresh also stops the
                // refresh indicator.
                if (isRefresh) {
                    rlvForumListView.refreshComplete();
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    private void updateHeadView(SectionInfo info) {

        // Reads mHeadInfo, so onLoadFinished must set it before calling; info supplies only the
        // sub-forums for the action bar.
        ImageUtils.loadImage(mForumIconView, mHeadInfo.getIcon(), 0);
        tvForumNameView.setText(mHeadInfo.getName());
        tvForumTodayPostView.setText(getString(R.string.today_post, mHeadInfo.getTodayposts()));
        tvForumTotalPostView.setText(getString(R.string.total_post, mHeadInfo.getTotalposts()));

        ForumHeaderInfo[] subForums = info.getSubforums();
        updateActionBar(subForums);
    }


    private void loadFewerSticky() {
        // More than three: show the first three and offer "more"; one to three: show all and hide
        // the footer; none: nothing changes.
        if (mTotalStickyInfos.size() > 3) {
            mCurrentStickyInfos.clear();
            for (int i = 0; i < 3; i++) {
                mCurrentStickyInfos.add(mTotalStickyInfos.get(i));
            }
            mStickyAdapter.notifyDataSetChanged();
            tvStickyFootView.setText(getString(R.string.more));
        } else if (mTotalStickyInfos.size() != 0) {
            mCurrentStickyInfos.clear();
            for (int i = 0; i < mTotalStickyInfos.size(); i++) {
                mCurrentStickyInfos.add(mTotalStickyInfos.get(i));
            }
            mStickyAdapter.notifyDataSetChanged();
            tvStickyFootView.setVisibility(View.GONE);
        }
    }

    private void loadMoreSticky() {
        // Shows all stickies and relabels the footer so the next tap collapses them.
        mCurrentStickyInfos.clear();
        for (int i = 0; i < mTotalStickyInfos.size(); i++) {
            mCurrentStickyInfos.add(mTotalStickyInfos.get(i));
        }
        mStickyAdapter.notifyDataSetChanged();
        tvStickyFootView.setText(getString(R.string.fewer));
    }

    private void refreshForumList(List<ForumRecommendInfo> infos) {
        // Replaces the list, then inserts placeholder rows of ad type "forum" at the AdManager's
        // begin offset and every interval after; each insertion shifts later topics down.
        mForumListInfos.clear();
        mForumListInfos.addAll(infos);
        mAdIndex = AdManager.getInstance(mContext).getAdOffsetBegin();
        int tAdInterval = AdManager.getInstance(mContext).getAdOffsetInterval();
        // position of the last inserted ad placeholder, 0 when none was inserted
        int mAdIndexTemp = 0;
        // E.g. begin 3, interval 5 and 10 topics: inserts at 3 (size 11), at 8 (size 12), stops at
        // 13, leaving mAdIndex at 8.
        for (int i=mAdIndex; i<mForumListInfos.size(); i+=tAdInterval){
            ForumRecommendInfo info = new ForumRecommendInfo();
            info.setId("forum" + i);
            info.setFid(mFid);
            info.setAdType("forum");
            mForumListInfos.add(i, info);
            mAdIndexTemp = i;
        }
        mAdIndex = mAdIndexTemp;
        mForumAdapter.notifyDataSetChanged();
        // After a replace, stored placeholder topics for this forum are deleted in the background.
        clearPseudoTopic();
    }
    /**
     * Runs the provider delete off the main thread for the current mFid.
     */
    private void clearPseudoTopic(){
        ClearPseudoTopicTask tClearPseudoTopicTask = new ClearPseudoTopicTask(mContext);
        tClearPseudoTopicTask.execute(new String[]{mFid});
    }

    /**
     * Static, so it holds no reference to the fragment; the context is held only softly and the
     * work is skipped if it has been cleared.
     */
    private static class ClearPseudoTopicTask extends AsyncTask<String, Void, Object>{
        SoftReference<Context> mContextRef;
        public ClearPseudoTopicTask(Context context){
            mContextRef = new SoftReference<Context>(context);
        }
        @Override
        protected Object doInBackground(String... params) {
            // Returns without touching the provider when the context is gone or no fid is passed;
            // the result is not used.
            if (mContextRef == null || mContextRef.get() == null || params == null || params.length ==0){
                return false;
            }
            ContentResolver tResolver = mContextRef.get().getContentResolver();
            String tFid = params[0];
            if (StringUtils.isEmpty(tFid)){
                return false;
            }
            // Deletes every post-topic row whose fid column equals the given fid.
            tResolver.delete(BbsProvider.sPostTopicUri, ForumRecommendInfo.FID+"=?", new String[]{tFid});
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
        }
    }
    private void loadMoreForumList(List<ForumRecommendInfo> infos) {
        // Topics already shown are removed, by equals, from the incoming list itself before
        // appending, so an overlapping page adds no duplicates; the caller's list is modified.
        List<ForumRecommendInfo> temp = new ArrayList<>(infos);
        temp.retainAll(mForumListInfos);
        infos.removeAll(temp);
        mForumListInfos.addAll(infos);
        int mAdIndexTemp = 0;
        int tAdInterval = AdManager.getInstance(mContext).getAdOffsetInterval();
        // Continues the ad spacing from the last placeholder; e.g. mAdIndex 8, interval 5 and a
        // list grown to 22: inserts at 13, 18 and 23, stops at 28, mAdIndex becomes 23. If this
        // page adds none, mAdIndex falls back to 0.
        for (int i=mAdIndex+tAdInterval; i<mForumListInfos.size(); i+=tAdInterval){
            ForumRecommendInfo info = new ForumRecommendInfo();
            info.setId("forum" + i);
            info.setFid(mFid);
            info.setAdType("forum");
            mForumListInfos.add(i, info);
            mAdIndexTemp = i;
        }
        mAdIndex = mAdIndexTemp;
        mForumAdapter.notifyDataSetChanged();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.compose_action_button:
                BBSMiStatInterface.recordCountEvent(Analytics.Category.SECTION,Analytics.Key.CLICK_POST) ;

                // isAdded guards the getActivity calls below.
                if (isAdded()) {
                    if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
                        // Bug-report forums use the feedback composer, adding the type in the
                        // English channel; others open ComposeActivity, whose result is handled in
                        // onActivityResult.
                        if (isBugReport) {
                            if (Util.isEnglishChannel()) {
                                ActionUtil.composeFeedback(getActivity(),mFid ,mTid);
                            } else {
                                ActionUtil.composeFeedback(getActivity(),mFid);
                            }
                        } else {
                            startActivityForResult(new Intent(getActivity(), ComposeActivity.class)
                                    .setAction("compose_topic")
                                    .putExtra("fid", mFid)
                                    .putExtra("db_uri", BbsProvider.sPostTopicUri), IntentExtra.REQUEST_COMPOSE_TOPIC);

                        }
                    } else {
                        // Not logged in: logs in with the system account when possible, otherwise
                        // the local one; on success it continues as the logged-in path, and with
                        // no usable account it opens account settings.
                        if (BbsAccountManager.getInstance(getActivity()).canLoginSystemAccount()){
                            BbsAccountManager.getInstance(getActivity()).loginSystemAccount(
                                    getActivity(),
                                    new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
                                        @Override
                                        public void onResponseSuccess() {
                                            if (isBugReport) {
                                                if (Util.isEnglishChannel()) {
                                                    ActionUtil.composeFeedback(getActivity(),mFid ,mTid);
                                                } else {
                                                    ActionUtil.composeFeedback(getActivity(),mFid);
                                                }
                                            } else {
                                                startActivityForResult(new Intent(getActivity(), ComposeActivity.class)
                                                        .setAction("compose_topic")
                                                        .putExtra("fid",mFid)
                                                        .putExtra("db_uri", BbsProvider.sPostTopicUri), IntentExtra.REQUEST_COMPOSE_TOPIC);

                                            }
                                        }

                                        @Override
                                        public void onNoAccountForForum() {
                                            // The callback can run after the fragment has left its
                                            // activity, so it checks first.
                                            if (getActivity() != null){
                                                startActivityForResult(new Intent(getActivity(),AccountSettingActivity.class),IntentExtra.REQUEST_SETIING_ACCOUNT);
                                            }
                                        }
                                    });
                        }else{
                            BbsAccountManager.getInstance(getActivity()).loginLocalAccount(
                                    getActivity(),
                                    new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
                                        @Override
                                        public void onResponseSuccess() {
                                            if (isBugReport) {
                                                if (Util.isEnglishChannel()) {
                                                    ActionUtil.composeFeedback(getActivity(),mFid ,mTid);
                                                } else {
                                                    ActionUtil.composeFeedback(getActivity(),mFid);
                                                }
                                            } else {
                                                startActivityForResult(new Intent(getActivity(), ComposeActivity.class)
                                                        .setAction("compose_topic")
                                                        .putExtra("fid",mFid)
                                                        .putExtra("db_uri",
                                                                BbsProvider.sPostTopicUri), IntentExtra.REQUEST_COMPOSE_TOPIC);

                                            }
                                        }

                                        @Override
                                        public void onNoAccountForForum() {
                                            if (getActivity() != null){
                                                startActivityForResult(new Intent(getActivity(),AccountSettingActivity.class),IntentExtra.REQUEST_SETIING_ACCOUNT);
                                            }
                                        }
                                    });
                        }


                    }
                }
                break;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful compose adds a row; other results go straight to super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case IntentExtra.REQUEST_COMPOSE_TOPIC:
                    TopicDraft tTopicDraft = data.getParcelableExtra("message");
                    // The draft's fid must be non-null; drafts for other forums are ignored.
                    if (tTopicDraft != null && tTopicDraft.getFid().equals(mFid)) {
                        ForumRecommendInfo tInfo = ForumRecommendInfo.parseForumRecommendInfo(getActivity(), tTopicDraft);
                        Forum tForum = new Forum("", "");
                        tInfo.setForum(tForum);
                        // The row is shown at the top at once, before the provider insert has run.
                        loadPseudoTopic(tInfo);
                        // A styled message is converted to an HTML string on the info's draft
                        // before the info is written to the provider.
                        if (tTopicDraft.getMessage() instanceof SpannableString) {
                            tInfo.getTopicDraft().setMessage(Html.toHtml((SpannableString) tTopicDraft.getMessage()));
                        }
                        InsertPostTopicTask tInsertPostTopicTask = new InsertPostTopicTask(mContext);
                        tInsertPostTopicTask.execute(tInfo);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadPseudoTopic(ForumRecommendInfo info) {
        // Inserted at the top, shifting every row down by one, and also kept in mPseudoTopicList.
        mForumListInfos.add(0, info);
        mPseudoTopicList.add(info);
        mForumAdapter.notifyDataSetChanged();
    }

    private ForumRecommendInfo findRecommendInfo(TopicDraft topicDraft) {
        // Matches by the draft's equals; the scan returns null at the first row without a draft,
        // so only a leading run of placeholder rows is searched.
        for (int i = 0; i < mForumListInfos.size(); i++) {
            if (mForumListInfos.get(i).getTopicDraft() == null) {
                return null;
            } else if (mForumListInfos.get(i).getTopicDraft().equals(topicDraft)) {
                return mForumListInfos.get(i);
            }
        }
        return null;
    }

    private class DropMenuAdapter extends ArrayAdapter<ForumHeaderInfo> {
        /**
         * Resource id 0 because getView inflates its own layout.
         */
        public DropMenuAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root;

            if (null != convertView) {
                root = convertView;
            } else {
                root = LayoutInflater.from(getContext()).inflate(R.layout.drop_menu_item, parent, false);
            }

            ForumHeaderInfo forum = getItem(position);
            ((TextView) root.findViewById(R.id.drop_menu_content)).setText(forum.getName());
            // Padding cells with a null name use the plain backgrounds; the last column (position
            // % 3 == 2) gets the right-edge drawable, the others the left one.
            if (forum.getName() == null) {
                root.setBackgroundResource(position % MAX_COLUMN_NUMBER == MAX_COLUMN_NUMBER - 1 ?
                        R.drawable.grid_item_right_bg_normal : R.drawable.grid_item_left_bg_normal);
            } else {
                root.setBackgroundResource(position % MAX_COLUMN_NUMBER == MAX_COLUMN_NUMBER - 1 ?
                        R.drawable.grid_item_right_bg : R.drawable.grid_item_left_bg);
            }
            return root;
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mPostTopicCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case POST_TOPIC_LOADER_ID:
                    // Queries stored placeholder topics for this forum only.
                    return new CursorLoader(mContext, BbsProvider.sPostTopicUri, null,
                            ForumRecommendInfo.FID + "=?", new String[]{mFid}, null);
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            {
                switch (loader.getId()) {
                    case POST_TOPIC_LOADER_ID:
                        if (data != null) {
                            // For each stored row, the matching on-screen placeholder takes its
                            // id, status and URL, so the row shows what the provider holds each
                            // time a cursor is delivered.
                            while (data.moveToNext()) {
                                ForumRecommendInfo tInfo = new ForumRecommendInfo(data);
                                ForumRecommendInfo tExistedInfo = findRecommendInfo(tInfo.getTopicDraft());
                                if (tExistedInfo != null) {
                                    tExistedInfo.setId(tInfo.getId());
                                    tExistedInfo.setStatus(tInfo.getStatus());
                                    tExistedInfo.setUrl(tInfo.getUrl());
                                    mForumAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };
    /**
     * Not static, unlike ClearPseudoTopicTask, so it keeps a reference to the fragment while
     * running.
     */
    private class InsertPostTopicTask extends AsyncTask<ForumRecommendInfo,Void,Boolean>{
        SoftReference<Context> mContextRef;

        public InsertPostTopicTask(Context context){
            mContextRef = new SoftReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(ForumRecommendInfo... params) {
            // Returns without inserting when the context is gone or no info is given; the result
            // is not used.
            if (mContextRef == null || mContextRef.get() == null || params == null || params.length ==0){
                return false;
            }
            ContentResolver tResolver = mContextRef.get().getContentResolver();
            ForumRecommendInfo tInfo = params[0];
            if (tInfo == null){
                return false;
            }
            ContentValues tValues = tInfo.toContentValues();
            // Writes the placeholder so mPostTopicCallback's query for this fid can return it and
            // update the row.
            tResolver.insert(BbsProvider.sPostTopicUri, tValues);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean o) {
        }
    }
}
