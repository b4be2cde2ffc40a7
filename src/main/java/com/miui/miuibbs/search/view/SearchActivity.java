/*
 * Drives the forum search screen: a main layout with recent searches and, outside the English
 * channel, hot words and hot topics, plus a results list that replaces it once a non-blank query
 * is submitted. Every query from the action bar, a record or a hot word goes through search().
 * That method stores the query, resets the per-tab state and fires two Volley requests: one for up
 * to four matching forums, shown in a grid at the top, and one for topics. Topics are cached per
 * sort tab in mTopicGroups, indexed by mType. Later pages follow the Link-header path that
 * GetResponseHeaderRequest stores per sort order before the response is delivered. A loader
 * supplies the forum node list to the results adapter.
 */
package com.miui.miuibbs.search.view;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.AppCompatBaseActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.provider.utility.ForumNodeLoader;
import com.miui.miuibbs.search.SearchGridAdapter;
import com.miui.miuibbs.search.SearchHotContent;
import com.miui.miuibbs.search.SearchRecyclerAdapter;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.LogUtils;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.CombinedListView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.SimpleListView;
import com.miui.miuibbs.widget.TabView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends AppCompatBaseActivity implements LoaderManager.LoaderCallbacks<Object>,
        AdapterView.OnItemClickListener {
    private static final String TAG = "SearchActivity";
    public static final int FORUM_NODE_LOADER = 0;

    private TabView mTabView;
    private View mTopView;
    private View mFloatView;
    private SearchRecordView mSearchRecordView;
    private GridView mSearchForumView;
    private CombinedListView mCombinedListView;
    private SearchActionBar mActionBar;
    private SearchRecyclerAdapter mSearchResultAdapter;
    private SearchGridAdapter mSearchGridAdapter;
    /**
     * Index of the selected sort tab, from 0 to 3. It picks the entry in mSearchType,
     * mSearchPosition and mTopicGroups, and tab positions reported by mTabView are used directly
     * as this index.
     */
    private int mType;
    private String mKey;
    private HotWordView mHotWordView;
    private HotTopicView mHotTopicView;
    private ViewGroup mSearchMainLayout;
    private RequestQueue mQueue;
    /**
     * Page size sent as the length parameter of each first-page topic request.
     */
    private int mLength = 10;
    /**
     * One topic list per sort tab, in the same order as mSearchType; the lists are cleared on a
     * new search and grow as pages arrive.
     */
    private ArrayList<ArrayList<Topic>> mTopicGroups = new ArrayList<ArrayList<Topic>>() {
        {
            add(new ArrayList<Topic>());
            add(new ArrayList<Topic>());
            add(new ArrayList<Topic>());
            add(new ArrayList<Topic>());
        }
    };

    private static final int UPDATE_WORD = 0;
    private static final int UPDATE_TOPIC = 1;
    private static final int UPDATE_ALL = 2;
    /**
     * orderBy value per tab; null removes orderBy from the request parameters altogether.
     */
    private String[] mSearchType = { null, "replies", "views", "dateline"};
    /**
     * First visible list position saved per tab, restored when the user switches back to that tab.
     */
    private int[] mSearchPosition = { 0, 0, 0, 0 };
    /**
     * Query parameters for first-page topic requests: initParam sets the fixed ones and
     * setTopicParam the per-search ones.
     */
    private Map<String, String> mTopicDefaultParams = new HashMap<String, String>();
    /**
     * Next page of hot content to request. It is shared by the word and topic refresh icons, so a
     * refresh from either one advances it.
     */
    private int mRecommendPage = 1;
    /**
     * Next-page paths taken from the Link header, one per sort order; null means no further page
     * is known, so a scroll to the bottom does nothing.
     */
    private String mTopicNextOrderByRepliesRequestUrl;
    private String mTopicNextOrderByViewsRequestUrl;
    private String mTopicNextOrderByDatelineRequestUrl;
    private String mTopicNextRequestUrl;
    /**
     * Skips a next-page request whose URL equals the previous one, so repeated scroll-to-bottom
     * events don't load the same page twice. A refresh always loads its first page.
     */
    private String mTopicLastRequestUrl;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initActionBar();
        mQueue = ((BbsApplication)getApplicationContext()).getQueue();
        // Start on the first tab, whose orderBy is null.
        mType = 0;
        initView();
        initParam();
        // The ForumNodeLoader result arrives in onLoadFinished and is handed to the results
        // adapter.
        getLoaderManager().initLoader(FORUM_NODE_LOADER, null, this);
    }

    private void initView() {
        mSearchMainLayout = (ViewGroup) findViewById(R.id.search_main_layout);
        // Hot words and topics are only set up and fetched outside the English channel;
        // mHotWordView and mHotTopicView stay null otherwise.
        if (!Util.isEnglishChannel()) {
            initRecommendContent();
        }
        mSearchRecordView = (SearchRecordView) findViewById(R.id.search_record);
        mSearchRecordView.setOnItemClickListener(new SimpleListView.OnItemClickListener(){

            @Override
            public void onItemClick(View view, int position) {
                // The adapter is always refilled from this same list, so the row position maps
                // straight to the string shown.
                ArrayList<String> records = mSearchRecordView.getSearchRecords();
                if (records != null) {
                    search(records.get(position));
                }
            }
        });
        initSearchResult();
    }

    private void initParam() {
        mTopicDefaultParams.put("searchType", "0");
        mTopicDefaultParams.put("offset", "0");
        mTopicDefaultParams.put("device", "1");
    }

    /**
     * Called only for a refresh. The offset stays 0 from initParam, so a refresh always asks for
     * the first page in the current tab's order.
     */
    private void setTopicParam() {
        mTopicDefaultParams.put("length", String.valueOf(mLength));
        mTopicDefaultParams.put("query", mKey);
        if (mSearchType[mType] == null) {
            mTopicDefaultParams.remove("orderBy");
        } else {
            mTopicDefaultParams.put("orderBy", mSearchType[mType]);
        }
    }

    private void initRecommendContent() {
        findViewById(R.id.trending_views).setVisibility(View.VISIBLE);
        mHotWordView = (HotWordView) findViewById(R.id.hot_word);
        mHotWordView.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchRecommendContent(UPDATE_WORD);
            }
        });
        mHotWordView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                search(mHotWordView.getHotWordAdapter().getItem(position));
            }
        });
        mHotTopicView = (HotTopicView) findViewById(R.id.hot_topic);
        mHotTopicView.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchRecommendContent(UPDATE_TOPIC);
            }
        });
        fetchRecommendContent(UPDATE_ALL);
    }

    /**
     * Requests one page of hot content and updates the hot words, the hot topics or both,
     * depending on type. The page number advances on each successful response. When page 1 itself
     * comes back empty no retry is made, which keeps the restart from looping.
     */
    private void fetchRecommendContent(final int type) {
        Map<String, String> params = UriUtil.queryBuilder().put("page", String.valueOf(mRecommendPage)).build();
        RequestQueue queue = ((BbsApplication)getApplicationContext()).getQueue();
        queue.add(new CookieRequest(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_SEARCH_HOT), params).toString(),
                null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                BaseResponse base;
                try {
                    base = gson.fromJson(response, BaseResponse.class);
                    if (base.isSuccess()) {
                        SearchHotContent searchHotContent = gson.fromJson(base.data, SearchHotContent.class);
                        if (type == UPDATE_WORD || type == UPDATE_ALL) {
                            mHotWordView.updateHotWord(searchHotContent.getWord());
                        }
                        if (type == UPDATE_TOPIC || type == UPDATE_ALL) {
                            mHotTopicView.updateHotTopic(searchHotContent.getThread());
                        }
                        // start over from the first page when a later page comes back empty
                        int fetchedPage = mRecommendPage;
                        mRecommendPage++;
                        // For example, with mRecommendPage at 3 and an empty word list,
                        // fetchedPage is 3, so the page resets to 1 and the same type is fetched
                        // again; the views have already received the empty lists before the
                        // refetch.
                        if (searchHotContent.getWord().length == 0 || searchHotContent.getThread().length == 0) {
                            if (fetchedPage != 1) {
                                mRecommendPage = 1;
                                fetchRecommendContent(type);
                            }
                        }
                    }
                } catch (JsonSyntaxException e) {
                    LogUtils.errorReport(TAG, Path.KEY_SEARCH_HOT, null, null, response);
                }
            }
        }, null));
    }

    private void initSearchResult() {
        mCombinedListView = (CombinedListView) findViewById(R.id.search_result_layout);
        // Reaching the bottom of the results asks for the next page of the current tab;
        // fetchSearchTopic ignores the call when no next URL is stored or that URL was already
        // requested.
        mCombinedListView.setOnScrollChangedListener(new OnScrollEdgeListener() {

            @Override
            public void onScrollHead() {
            }

            @Override
            public void onScrollFoot() {
                fetchSearchTopic(false);
            }

        });
        // The top view holds the matching-forums grid above the results, and the float view holds
        // the sort tabs.
        mTopView = LayoutInflater.from(this).inflate(R.layout.search_top_view, null);
        mSearchForumView = (GridView) mTopView.findViewById(R.id.search_result_grid);
        mSearchForumView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                if (mSearchGridAdapter != null) {
                    ForumNode node = (ForumNode) mSearchGridAdapter.getItem(position);
                    if (node != null) {
                        ActionUtil.viewForum(SearchActivity.this, node.getFid(), null);
                    }
                }
            }

        });
        mSearchGridAdapter = new SearchGridAdapter(this);
        mSearchForumView.setAdapter(mSearchGridAdapter);
        mTopView.findViewById(R.id.search_all_forum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionUtil.viewUrl(
                        SearchActivity.this,
                        UriUtil.buildUri(ApiManager.getInstance().getPath(
                                Path.KEY_MAJOR_FORUM)).toString());
            }
        });
        mFloatView = LayoutInflater.from(this).inflate(R.layout.search_float_view, null);
        mTabView = (TabView) mFloatView.findViewById(R.id.tabview);
        mTabView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The old tab's position is saved before mType changes, then the new tab's cached
                // topics are shown; only an empty tab triggers a first-page request.
                mSearchPosition[mType] = mCombinedListView.getFirstVisiblePosition();
                mType = position;
                updateAdapterDataSet();
                if (mTopicGroups.get(mType).size() == 0) {
                    mCombinedListView.setChildrenVisibility(true);
                    fetchSearchTopic(true);
                }
                mCombinedListView.setSelection(mSearchPosition[mType]);
            }
        });
        mSearchResultAdapter = new SearchRecyclerAdapter();
        mCombinedListView.addTopView(mTopView);
        mCombinedListView.addFloatView(mFloatView);
        mCombinedListView.setAdapter(mSearchResultAdapter);
    }

    @Override
    public void onBackPressed() {
        // While results are shown, Back returns to the main layout instead of leaving, and the
        // cached results stay in memory.
        if (mSearchMainLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            mSearchMainLayout.setVisibility(View.VISIBLE);
            mCombinedListView.setVisibility(View.GONE);
        }
    }

    private void initActionBar() {
        mActionBar = new SearchActionBar(getSupportActionBar(), this);
        mActionBar.setOnSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(UiUtil.ensureTextField(mActionBar.getSearchTextView(), R.string.search_word)){
                    search(mActionBar.getSearchTextView().getText().toString());
                }
            }

        });
        mActionBar.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release triggers a search, so one Enter press runs one search;
                // returning true consumes the event.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP
                        && UiUtil.ensureTextField(mActionBar.getSearchTextView(), R.string.search_word)) {
                    search(mActionBar.getSearchTextView().getText().toString());
                    return true;
                }
                return false;
            }

        });
    }

    /**
     * Every search path funnels here: it shows the key in the action bar, moves it to the front of
     * the records and reloads the results.
     */
    private void search(String key) {
        mKey = key;
        mActionBar.setSearchContent(mKey);
        mSearchRecordView.addSearchRecord(key);
        updateSearchResult();
    }

    /**
     * A blank or whitespace-only key only hides the keyboard. Otherwise all four tab caches, the
     * saved positions and the next-page URLs are reset before requesting, so pages from the old
     * query can't mix into the new lists.
     */
    private void updateSearchResult() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mActionBar.getSearchTextView().getWindowToken(),
                0);
        if (mKey != null && mKey.trim().length() >= 1) {
            mSearchMainLayout.setVisibility(View.GONE);
            mCombinedListView.setVisibility(View.VISIBLE);
            for (ArrayList<Topic> topicGroup : mTopicGroups) {
                topicGroup.clear();
            }
            for (int i = 0; i < mSearchPosition.length; i++) {
                mSearchPosition[i] = 0;
            }
            mTopicNextRequestUrl = null;
            mTopicNextOrderByRepliesRequestUrl = null;
            mTopicNextOrderByViewsRequestUrl = null;
            mTopicNextOrderByDatelineRequestUrl = null;

            fetchSearchForum();
            fetchSearchTopic(true);
            mCombinedListView.setChildrenVisibility(true);
        }
    }

    /**
     * Asks for at most four forums matching the key (searchType 3). The top view is hidden when
     * none come back, and is left as it is when the response fails or has no data.
     */
    private void fetchSearchForum() {
        final Map<String, String> params = UriUtil.queryBuilder()
                .put("query", mKey)
                .put("searchType", "3")
                .put("offset", "0")
                .put("length", "4")
                .put("device", "1").build();
        mQueue.add(new CookieRequest(UriUtil.buildUri(
                ApiManager.getInstance().getPath(Path.KEY_SEARCH), params)
                .toString(), null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                BaseResponse baseResponse;
                try {
                    Gson gson = new Gson();
                    baseResponse = gson.fromJson(response, BaseResponse.class);
                    if (baseResponse != null && baseResponse.isSuccess() && baseResponse.data != null) {
                        ForumNode[] models = gson.fromJson(baseResponse.data, ForumNode[].class);
                        if (models != null && models.length != 0) {
                            mTopView.setVisibility(View.VISIBLE);
                            if (mSearchGridAdapter != null) {
                                mSearchGridAdapter.clear();
                                mSearchGridAdapter.addAll(models);
                            }
                        } else {
                            mTopView.setVisibility(View.GONE);
                        }
                    }
                } catch (JsonSyntaxException e) {
                    LogUtils.errorReport(TAG, Path.KEY_SEARCH, params, null, response);
                }
            }
        }, null));
    }

    /**
     * A refresh builds the URL from the default params for the current tab. A next-page request
     * prefixes the tab's stored Link path with the remote authority. Example: on the views tab
     * after the first page, a scroll requests the authority plus the stored views path. A second
     * scroll before that response arrives produces the same URL and is dropped.
     */
    private void fetchSearchTopic(boolean isRefresh) {
        String tUrl = "";
        if(isRefresh){
            setTopicParam();
            tUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_SEARCH),
                    mTopicDefaultParams).toString();
        }else {
            if (mSearchType[mType] == null) {
                tUrl = mTopicNextRequestUrl == null ? null : UriUtil.getRemoteAuthority().toString() + mTopicNextRequestUrl;
            } else if (mSearchType[mType].equals("replies")) {
                tUrl = mTopicNextOrderByRepliesRequestUrl == null ? null : UriUtil.getRemoteAuthority().toString() + mTopicNextOrderByRepliesRequestUrl;
            } else if (mSearchType[mType].equals("views")) {
                tUrl = mTopicNextOrderByViewsRequestUrl == null ? null : UriUtil.getRemoteAuthority().toString() + mTopicNextOrderByViewsRequestUrl;
            } else if (mSearchType[mType].equals("dateline")) {
                tUrl = mTopicNextOrderByDatelineRequestUrl == null ? null : UriUtil.getRemoteAuthority().toString() + mTopicNextOrderByDatelineRequestUrl;
            }
        }
        // Captured so that a response landing after the user switched tabs still goes into the tab
        // it was requested for.
        final int type = mType;
        if(tUrl == null || (!isRefresh && tUrl.equals(mTopicLastRequestUrl))){
            return;
        }
        mTopicLastRequestUrl = tUrl;
        mQueue.add(new GetResponseHeaderRequest(tUrl, null, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                boolean needReset = false;
                Gson gson = new Gson();
                try {
                    BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                    if (baseResponse != null && baseResponse.isSuccess() && baseResponse.data != null) {
                        // An empty group before this page means this is the first page, so the
                        // list is scrolled back to the top once it is shown.
                        if (mTopicGroups.get(type).size() == 0) {
                            needReset = true;
                        }
                        Topic[] topics = gson.fromJson(baseResponse.data, Topic[].class);
                        mTopicGroups.get(type).addAll(Arrays.asList(topics));
                        // Topics are cached even for a tab that is no longer selected; only the
                        // selected tab's list is pushed to the adapter.
                        if (type != mType) {
                            return;
                        }
                        // With no topics at all, only setChildrenVisibility(false) is called and
                        // the adapter is not updated.
                        if (mTopicGroups.get(type).size() == 0) {
                            mCombinedListView.setChildrenVisibility(false);
                        } else {
                            mSearchResultAdapter.setTopic(mTopicGroups.get(type));
                            if (needReset) {
                                mCombinedListView.setChildrenVisibility(false);
                                mCombinedListView.setSelection(0);
                            }
                        }
                    }
                } catch (JsonSyntaxException e) {
                    LogUtils.errorReport(TAG, Path.KEY_SEARCH, null, null, response);
                }

            }
        }, null));
    }

    /**
     * Volley calls parseNetworkResponse before delivering to the listener, so the next-page path
     * is stored before onResponse appends the page.
     */
    private class GetResponseHeaderRequest extends CookieRequest {

        public GetResponseHeaderRequest(int method, String url, Map<String, String> params,
                                        Map<String, String> cookies, Response.Listener<String> listener,
                                        Response.ErrorListener errorListener) {
            super(method, url, params, cookies, listener, errorListener);
        }

        public GetResponseHeaderRequest(String url, Map<String, String> cookies,
                                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, cookies, listener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            Map<String, String> tMap = response.headers;
            saveNextRequestUrl(tMap);
            return super.parseNetworkResponse(response);
        }

        private void saveNextRequestUrl(Map<String, String> headers){
            // Keeps the address of the next entry. For example,
            // "</s?query=a&orderBy=views&offset=10>; rel=next" gives
            // "/s?query=a&orderBy=views&offset=10", which is stored as the views URL.
            String tNextRequestLink = headers.get("Link");
            // A response without a Link header leaves every stored next URL untouched.
            if (StringUtils.notEmpty(tNextRequestLink)) {
                String tNextRequestUrl = UriUtil.getNextPageLink(tNextRequestLink, null);
                if (tNextRequestUrl != null) {
                    String tOrderByParam = getOrderByParam(tNextRequestUrl);
                    if(tOrderByParam == null){
                        mTopicNextRequestUrl = tNextRequestUrl;
                    }else if(tOrderByParam.equals("replies")){
                        mTopicNextOrderByRepliesRequestUrl = tNextRequestUrl;
                    }else if(tOrderByParam.equals("views")){
                        mTopicNextOrderByViewsRequestUrl = tNextRequestUrl;
                    }else if(tOrderByParam.equals("dateline")){
                        mTopicNextOrderByDatelineRequestUrl = tNextRequestUrl;
                    }
                }
            }
        }

        /**
         * Returns the value after orderBy= up to the next &; for example,
         * "/s?orderBy=replies&offset=20" gives "replies". If no & follows orderBy, null is
         * returned and the path is stored as the default-order URL.
         */
        private String getOrderByParam(String url){
            String result = null;
            int tStart = url.indexOf("orderBy");
            if(tStart != -1){
                int tEnd = url.indexOf("&", tStart);
                if(tEnd > tStart){
                    String tNewStr = url.substring(tStart + 1, tEnd);
                    result = tNewStr.substring(tNewStr.indexOf("=") + 1);
                }
            }
            return result;
        }
    }

    /**
     * Shows the selected tab's cached topics in the results list.
     */
    private void updateAdapterDataSet() {
        mSearchResultAdapter.setTopic(mTopicGroups.get(mType));
        mCombinedListView.setChildrenVisibility(false);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Loader<Object> loader = null;
        switch (id) {
            case FORUM_NODE_LOADER:
                loader = new ForumNodeLoader(this);
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case FORUM_NODE_LOADER:
                if (data != null) {
                    mSearchResultAdapter.setForums((ForumNode[])data);
                    mSearchResultAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the topic at the tapped position by its tid; a null item is ignored.
        Topic topic = (Topic) parent.getItemAtPosition(position);
        if (topic != null) {
            ActionUtil.viewTopic(this, topic.getTid(), null);
        }
    }

}
