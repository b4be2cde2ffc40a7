/*
 * Loads a thread's replies page by page over Volley and caches them in two lists, one per sort
 * order, along with a block of hot replies and the thread's first post. Callers set the query with
 * setRequestParams and register a ResponseCallback. They then call sendRequest(cookie, true) for
 * the first page and sendRequest(cookie, false) for more. Each response's Link header stores the
 * next-page path for the order the request was sent with. The body is split into the first post,
 * hot posts and regular posts, then rebuilt into or appended to the matching list. After a reply,
 * updateDataListAfterReply fetches the new post and the first post again, and splices the new post
 * into both cached lists.
 */
package com.miui.miuibbs.component;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UriUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailListRequest {
    public static final String REQUEST_PARAMS_TYPE_HOT = "hot";
    /**
     * Written to a next-page slot when paging ends, written to mBeforeRequestUrl after every
     * response to reopen the duplicate guard, and reused as the lastposition and type parameter
     * values.
     */
    public static final String NO_NEXT_PAGE = "";
    /**
     * These values are sent as the "reverse" query parameter and select which list and which
     * next-page slot a response uses.
     */
    public static final int ORDER_ASCEND = 0;
    public static final int ORDER_DESCEND = 1;

    private Context mContext;

    private RequestQueue mQueue;
    private ResponseCallback mResponseCallback;
    private LinkedList<Post> mAscendList = new LinkedList<Post>(); //正序，默认
    private LinkedList<Post> mDescendList = new LinkedList<Post>(); //逆序
    /**
     * Hot posts from the last parse that asked for them. The same Post objects are copied to the
     * head of whichever order list is rebuilt on refresh, so both lists can share them.
     */
    private LinkedList<Post> mHotList = new LinkedList<Post>();
    /**
     * Set only from posts flagged isFirst. The main parse replaces it only on refresh or when none
     * is held yet.
     */
    private Post mFirstPost;
    /**
     * Used by sendRequestForHeader as the pid to fetch. The header-only refresh in
     * updateHeaderData leaves it unchanged.
     */
    private String mFirstPostPid;
    private Map<String, String> mCookie;

    /**
     * URL of the request now in flight. A new request whose URL is equal is dropped. All three
     * request kinds share this one guard.
     */
    private String mBeforeRequestUrl;
    private Map<String, String> mRequestParams = new HashMap<String, String>();
    /**
     * The order the UI shows now. It can flip while a request is in flight, which is why responses
     * use mResponseOrder instead.
     */
    private int mOrderReverse = ORDER_ASCEND; //默认为ORDER_ASCEND，即default
    /**
     * Path and query of the next page for each order, appended to the remote authority on load
     * more. Both are null until a response for that order arrives.
     */
    private String mOrderAscendNextPageUrl;
    private String mOrderDescendNextPageUrl;

    /**
     * True only between a setRequestParams call with type "hot" and the next parse, so later pages
     * keep the existing hot block.
     */
    private boolean mIsNeedInitHotList;
    private boolean mIsRefresh;
    /**
     * The order the response being handled was requested with. It is copied in by the success
     * listener before parsing.
     */
    private int mResponseOrder = ORDER_ASCEND;

    /**
     * Holds the outer object through a SoftReference, so a collected instance only skips the
     * next-page write and the response still flows on.
     */
    private static class HasMoreListRequest extends CookieRequest {
        private SoftReference<DetailListRequest> mDetailListRequest;
        private int mOrderReverse;

        public HasMoreListRequest(String url, Map<String, String> cookies,
                                  Response.Listener<String> listener,
                                  Response.ErrorListener errorListener, DetailListRequest detailListRequest) {
            super(url, cookies, listener, errorListener);
            mDetailListRequest = new SoftReference<DetailListRequest>(detailListRequest);
            // Captured at construction so the header is filed under the order the request was
            // built for, even if the user toggles order before it returns.
            mOrderReverse = detailListRequest.mOrderReverse;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // The header is stored before the body is handed on, so the postfix is in place when
            // the success listener runs.
            saveNextPageUrlPostfix(response.headers);
            return super.parseNetworkResponse(response);
        }

        /**
         * Runs inside parseNetworkResponse, before the success listener. It takes the address of
         * the Link header's next entry. For example, "<abc?p=2>; rel=next" becomes "abc?p=2". With
         * no next entry it stores NO_NEXT_PAGE, so hasNextPage() turns false.
         */
        private void saveNextPageUrlPostfix(Map<String, String> headers) {
            if (mDetailListRequest.get() != null) {
                String tNextPageLink = headers.get("Link");
                String nextPageLinkPostfixString = NO_NEXT_PAGE;
                if (StringUtils.notEmpty(tNextPageLink)) {
                    nextPageLinkPostfixString = UriUtil.getNextPageLink(tNextPageLink, NO_NEXT_PAGE);
                }
                // The postfix goes into the slot of the order the request was sent for.
                if (mOrderReverse == ORDER_ASCEND) {
                    mDetailListRequest.get().mOrderAscendNextPageUrl = nextPageLinkPostfixString;
                } else {
                    mDetailListRequest.get().mOrderDescendNextPageUrl = nextPageLinkPostfixString;
                }
            }
        }
    }

    public DetailListRequest(Context context) {
        mContext = context;
        // The application object must be a BbsApplication, or the cast throws ClassCastException.
        // Every request goes through its shared queue.
        mQueue = ((BbsApplication) mContext.getApplicationContext()).getQueue();
    }

    public void setResponseCallback(ResponseCallback responseCallback) {
        mResponseCallback = responseCallback;
    }

    /**
     * Keeps the caller's map itself, so later put calls from clickUpdateOrderReverse write into
     * it. mIsNeedInitHotList is left as it was.
     */
    public void setRequestParams(Map<String, String> params, int orderReverse) {
        mOrderReverse = orderReverse;
        mRequestParams = params;
    }

    /**
     * 设置init列表要设置的param参数 {@link #mIsNeedInitHotList} 全局变量当前是否需要热评列表，默认不需要
     */
    public void setRequestParams(String tid, String pid, String type, int orderReverse) {
        mOrderReverse = orderReverse;
        if (REQUEST_PARAMS_TYPE_HOT.equals(type)) {
            mIsNeedInitHotList = true;
        } else {
            mIsNeedInitHotList = false;
        }
        mRequestParams.put("tid", tid);
        mRequestParams.put("ppid", StringUtils.isEmpty(pid) ? "0" : pid);
        mRequestParams.put("type", type);
        mRequestParams.put("lastposition", NO_NEXT_PAGE);
        mRequestParams.put("limit", String.valueOf(10));
        mRequestParams.put("reverse", String.valueOf(mOrderReverse));
    }

    /**
     * 根据 排序方式 判断是否可加载更多
     */
    public boolean hasNextPage() {
        // False before any response for the current order, since its slot is still null.
        return mOrderReverse == ORDER_ASCEND
                ? StringUtils.notEmpty(mOrderAscendNextPageUrl) : StringUtils.notEmpty(mOrderDescendNextPageUrl);
    }

    public int getOrderReverse() {
        return mOrderReverse;
    }

    /**
     * 网络请求入口，必须联网
     *
     * @param isRefresh 区分 init 请求和 load more 请求
     */
    public void sendRequest(Map<String, String> cookie, boolean isRefresh) {
        // When offline, only the callback fires. The cookie and refresh flag are not stored and
        // nothing is queued.
        if (NetWorkStatusManager.getInstance(mContext).isNotNetworkConnected()) {
            if (mResponseCallback != null) {
                mResponseCallback.onNetWorkNotAvailable();
            }
        } else {
            // Kept for every later request, including reply, header and order-toggle fetches.
            mCookie = cookie;
            mIsRefresh = isRefresh;
            sendRequest();
        }
    }

    /**
     * mIsRefresh should be set before call sendRequest()
     */
    private void sendRequest() {
        String tUrl;
        if (mIsRefresh) {
            tUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_POST_LIST),
                    new UriUtil.QueryBuilder(mRequestParams).build()).toString();
        } else {
            tUrl = new StringBuilder().append(UriUtil.getRemoteAuthority().toString())
                    .append(mOrderReverse == ORDER_ASCEND ? mOrderAscendNextPageUrl : mOrderDescendNextPageUrl)
                    .toString();
        }

        // Example: two load-more taps before the first response build the same URL, so the second
        // is dropped until a response or error clears the guard.
        if (tUrl == null || !tUrl.equals(mBeforeRequestUrl)) {
            mBeforeRequestUrl = tUrl;
            // Snapshots of the order and mode for this request. The listener writes them back, so
            // parsing sees the values the request was sent with.
            final int tRequestOrder = mOrderReverse;
            final boolean tIsRefresh = mIsRefresh;
            mQueue.add(new HasMoreListRequest(mBeforeRequestUrl, mCookie, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    mBeforeRequestUrl = NO_NEXT_PAGE;
                    mResponseOrder = tRequestOrder;
                    mIsRefresh = tIsRefresh;
                    // An empty body or a parse exception ends here with no callback, so the UI is
                    // not told of success or failure.
                    if (!StringUtils.isEmpty(s)) {
                        try {
                            savePostList(s);
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // On failure the guard is reopened but the next-page slot keeps its old value,
                    // so the same page can be retried.
                    mBeforeRequestUrl = NO_NEXT_PAGE;
                    if (mResponseCallback != null) {
                        mResponseCallback.onResponseFail(volleyError.getMessage());
                    }
                }
            }, this));
        }
    }

    /**
     * The parse also updates the first post and the hot list as side effects before the list is
     * rebuilt or extended.
     */
    private void savePostList(String response) throws JSONException {
        List<Post> tPostList = getCommonItemListFromResponse(response);

        // On refresh the list for the request's order is rebuilt and onRefreshDownUpdateView fires.
        // Load more appends instead. Both end with onResponseSuccess.
        if (mIsRefresh) {
            initData(tPostList);
            if (mResponseCallback != null) {
                mResponseCallback.onRefreshDownUpdateView();
            }
        } else {
            mergeData(tPostList);
        }
        if (mResponseCallback != null) {
            mResponseCallback.onResponseSuccess(getCurrentOrderData());
        }
    }

    /**
     * Each array element becomes a Post and goes into one bucket. The first post goes to
     * mFirstPost, hot posts to mHotList and every other post to the returned list.
     */
    private List<Post> getCommonItemListFromResponse(String response) throws JSONException {
        JSONArray tJsonArray = new JSONArray(response);
        int len = tJsonArray.length();
        List<Post> tPostList = new ArrayList<Post>();
        // The hot list is cleared only when a hot rebuild is pending. Otherwise later pages, reply
        // fetches and order refreshes leave it intact.
        if (mIsNeedInitHotList) {
            mHotList.clear();
        }

        for (int i = 0; i < len; i++) {
            if (tJsonArray.get(i) != null) {
                Post tItemPost = new Post((JSONObject) tJsonArray.get(i));
                if (tItemPost.isFirst()) {
                    // On load-more pages a repeated first post is ignored.
                    if ((mFirstPost == null || mIsRefresh)) {
                        mFirstPost = tItemPost;
                        mFirstPostPid = tItemPost.pid;
                        if (mResponseCallback != null) {
                            mResponseCallback.onUpdateFirstPost(mFirstPost);
                        }
                    }
                } else if (tItemPost.isHot()) {
                    // Hot posts that arrive on pages after the first parse are discarded.
                    if (mIsNeedInitHotList) {
                        mHotList.add(tItemPost);
                    }
                } else {
                    tPostList.add(tItemPost);
                }
            }
        }

        // A page with no regular posts ends paging for the request's order. This runs after the
        // header parse, so it overrides any next-page link that came with the same response.
        if (tPostList.isEmpty()) {
            if (mResponseOrder == ORDER_ASCEND) {
                mOrderAscendNextPageUrl = NO_NEXT_PAGE;
            } else {
                mOrderDescendNextPageUrl = NO_NEXT_PAGE;
            }
        }

        // Cleared after every parse, including reply fetches, so only the first response after
        // setRequestParams rebuilds the hot block.
        mIsNeedInitHotList = false;

        return tPostList;
    }

    private void initData(List<Post> postList) {
        resetDataList(mResponseOrder == ORDER_ASCEND ? mAscendList : mDescendList, postList);
    }

    /**
     * Example: 5 posts and 2 hot posts give [hot title, hot1, hot2, all title, p1..p5], which is 9
     * items. No posts give only the empty placeholder, and the hot block is then not shown.
     */
    private void resetDataList(List<Post> resetList, List<Post> copyList) {
        resetList.clear();
        resetList.addAll(copyList);
        if (resetList.isEmpty()) {
            addEmptyCommendItem(resetList);
        } else {
            addTitleForAllCommend(resetList);
            addHotAndTitleForList(resetList);
        }
    }

    private void addTitleForAllCommend(List<Post> list) {
        Post tHotTitle = new Post();
        tHotTitle.itemType = 2; // all-comments title item
        list.add(0, tHotTitle);
    }

    private void addHotAndTitleForList(List<Post> list) {
        if (mHotList.size() > 0) {
            // The last hot post loses its bottom line, where it meets the all-comments title.
            mHotList.get(mHotList.size() - 1).hasBottomLine = false;
            Post tHotTitle = new Post();
            tHotTitle.itemType = 1; // hot-comments title item
            // The hot posts are inserted at 0 first and the title at 0 after them, so the title
            // ends up ahead of the hot posts.
            list.addAll(0, mHotList);
            list.add(0, tHotTitle);
        }
    }

    private void addEmptyCommendItem(List<Post> list) {
        Post tHotTitle = new Post();
        tHotTitle.itemType = 3; // empty-comments placeholder item
        list.add(0, tHotTitle);
    }

    /**
     * The list is changed during the loop, but the method returns at once, so iteration does not
     * continue past the removal.
     */
    private boolean removeEmptyCommendItem(List<Post> list) {
        for (Post post : list) {
            if (3 == post.itemType) {
                list.remove(post);
                return true;
            }
        }
        return false;
    }

    /**
     * A page with no regular posts leaves the list as it is. Otherwise the old last item gets a
     * bottom line, because it is no longer last.
     */
    private void mergeData(List<Post> postList) {
        if (postList != null && !postList.isEmpty()) {
            if (mResponseOrder == ORDER_ASCEND) {
                // addLastItemBottomLine reads the last element, so the target list must already
                // hold items from a refresh.
                addLastItemBottomLine(mAscendList);
                mAscendList.addAll(postList);
            } else {
                addLastItemBottomLine(mDescendList);
                mDescendList.addAll(postList);
            }
        }
    }

    /**
     * Precondition: the list is not empty. getAscendList and getDescendList later clear the flag
     * on whatever item is last.
     */
    private void addLastItemBottomLine(List<Post> list) {
        list.get(list.size() - 1).hasBottomLine = true;
    }

    /**
     * 发表评论之后插入（或更新）数据到 DetailActivity data
     */
    public void updateDataListAfterReply(String pid) {
        // The reply fetch is queued first. The header fetch then replaces mBeforeRequestUrl, so
        // the guard tracks only the second request.
        sendRequestForPid(pid);
        sendRequestForHeader();
    }

    private void sendRequestForPid(String pid) {
        Map<String, String> tParams = new HashMap<String, String>();
        // Copies the stored parameters so the page query is untouched. It asks for the single
        // reply by pid and clears type.
        tParams.putAll(mRequestParams);
        tParams.put("pid", pid);
        tParams.put("type", DetailListRequest.NO_NEXT_PAGE);
        String tUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_POST_LIST),
                new UriUtil.QueryBuilder(tParams).build()).toString();

        if (tUrl == null || !tUrl.equals(mBeforeRequestUrl)) {
            mBeforeRequestUrl = tUrl;
            mQueue.add(new CookieRequest(mBeforeRequestUrl, mCookie, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    mBeforeRequestUrl = NO_NEXT_PAGE;
                    if (!StringUtils.isEmpty(s)) {
                        try {
                            addReplyDataForList(s);
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    mBeforeRequestUrl = NO_NEXT_PAGE;
                    if (mResponseCallback != null) {
                        mResponseCallback.onResponseFail(volleyError.getMessage());
                    }
                }
            }));
        }
    }

    private void addReplyDataForList(String response) throws JSONException {
        // Only the first regular post of the response is spliced in. Hot or first-post entries in
        // the same response go through the usual parse buckets.
        List<Post> tPostList = getCommonItemListFromResponse(response);
        if (tPostList != null && !tPostList.isEmpty() && tPostList.get(0) != null) {

            Post tWaitToInputPost = tPostList.get(0);
            boolean tHasReplaceAscendListData = replaceListDataWithNew(mAscendList, tWaitToInputPost);
            // In ascending order a new reply is appended only when no further page is stored, so
            // it lands at the end of a fully loaded list.
            if (!mAscendList.isEmpty() && StringUtils.isEmpty(mOrderAscendNextPageUrl)) { //default order (level1 level2...), add data to last of the list
                // A list holding only the empty placeholder becomes a list with the all-comments
                // title before the reply is appended.
                if ((mAscendList.size() == 1) && removeEmptyCommendItem(mAscendList)) {
                    addTitleForAllCommend(mAscendList);
                }
                // A bottom line is added only when a real item precedes the new one and the post
                // was not already present.
                if ((mAscendList.size() > 1) && !tHasReplaceAscendListData) {
                    addLastItemBottomLine(mAscendList);
                }
                if (!tHasReplaceAscendListData) {
                    mAscendList.add(tPostList.get(0));
                }
            }

            // If descending order was never loaded, there is nothing to splice. It is fetched
            // whole when the order is toggled.
            if (mDescendList.isEmpty()) {
                mResponseCallback.onResponseSuccess(getCurrentOrderData());
                return;
            } else if ((mDescendList.size() == 1) && removeEmptyCommendItem(mDescendList)) {
                addTitleForAllCommend(mDescendList);
            }

            // tJumpHot skips the hot title and the hot posts. With 3 hot posts, tJumpHot is 4:
            // index 0 is the hot title, 1 to 3 are hot posts, 4 is the all-comments title. The
            // reply goes in at 5, or at 6 if the post at 5 is sticky. Only one sticky post is
            // skipped. A list that held only the empty placeholder has no hot block to skip.
            int tJumpHot = 0;
            // The hot block is counted only when the list actually begins with the hot title, item
            // type 1.
            if (mHotList.isEmpty() || mDescendList.get(0).itemType != 1) {
                tJumpHot = 0;
            } else {
                tJumpHot = mHotList.size() + 1;
            }
            boolean tHasReplaceDescendListData = replaceListDataWithNew(mDescendList, tWaitToInputPost);

            if (!tHasReplaceDescendListData) {
                // The reply goes directly after the all-comments title, so the newest reply sits
                // on top in descending order.
                if ((mDescendList.size() > tJumpHot + 1)
                        && mDescendList.get(tJumpHot + 1).sticky) { //jump the sticky post
                    mDescendList.add(tJumpHot + 2, tPostList.get(0));
                } else {
                    mDescendList.add(tJumpHot + 1, tPostList.get(0));
                }
            }

            mResponseCallback.onResponseSuccess(getCurrentOrderData());
        }
    }

    /**
     * Matches by pid. A hot match keeps scanning, so the regular copy of the same post is also
     * replaced. Example: pid 42 at index 2 (hot) and at index 8 gives both replaced. A regular
     * match stops the scan. mHotList itself is not changed.
     */
    private boolean replaceListDataWithNew(List<Post> list, Post newPost) {
        boolean replaced = false;
        if (list != null && !list.isEmpty() && newPost != null && !StringUtils.isEmpty(newPost.pid)) {
            String tPid = newPost.pid;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null && tPid.equals(list.get(i).pid)) {
                    replaced = true;
                    boolean isHot = list.get(i).isHot();
                    list.set(i, newPost);
                    if (isHot) {
                        continue;
                    } else {
                        break;
                    }
                }
            }
        }
        return replaced;
    }

    /**
     * Asks for one item, using the stored first-post pid, with the current parameters otherwise.
     */
    private void sendRequestForHeader() {
        Map<String, String> tParams = new HashMap<String, String>();
        tParams.putAll(mRequestParams);
        tParams.put("limit", "1");
        tParams.put("pid", mFirstPostPid);
        String tUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_POST_LIST),
                new UriUtil.QueryBuilder(tParams).build()).toString();

        if (tUrl == null || !tUrl.equals(mBeforeRequestUrl)) {
            mBeforeRequestUrl = tUrl;
            mQueue.add(new CookieRequest(mBeforeRequestUrl, mCookie, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    mBeforeRequestUrl = NO_NEXT_PAGE;
                    if (!StringUtils.isEmpty(s)) {
                        try {
                            updateHeaderData(s);
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    mBeforeRequestUrl = NO_NEXT_PAGE;
                    if (mResponseCallback != null) {
                        mResponseCallback.onResponseFail(volleyError.getMessage());
                    }
                }
            }));
        }
    }

    /**
     * Takes the first isFirst entry and stops. Unlike the main parse it always replaces mFirstPost
     * and leaves mFirstPostPid and the lists alone.
     */
    private void updateHeaderData(String response) throws JSONException {
        JSONArray tJsonArray = new JSONArray(response);
        int len = tJsonArray.length();
        for (int i = 0; i < len; i++) {
            if (tJsonArray.get(i) != null) {
                Post tItemPost = new Post((JSONObject) tJsonArray.get(i));
                if (tItemPost.isFirst()) {
                    mFirstPost = tItemPost;
                    if (mResponseCallback != null) {
                        mResponseCallback.onUpdateFirstPost(mFirstPost);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 根据 排序条件 切换更新 mRequestParams
     */
    public void clickUpdateOrderReverse() {
        // The "reverse" parameter is updated too, so a refresh fetches the new order.
        mOrderReverse = mOrderReverse == ORDER_ASCEND ? ORDER_DESCEND : ORDER_ASCEND;
        mRequestParams.put("reverse", String.valueOf(mOrderReverse));
        // A list cached from earlier is shown again without network. An empty one triggers a
        // refresh that skips the connectivity check and reuses the stored cookie.
        if ((mOrderReverse == ORDER_ASCEND && mAscendList.isEmpty()) ||
                (mOrderReverse == ORDER_DESCEND && mDescendList.isEmpty())) {
            mIsRefresh = true;
            sendRequest();
        } else {
            if (mResponseCallback != null) {
                mResponseCallback.onResponseSuccess(getCurrentOrderData());
            }
        }
    }


    /**
     * 根据当前排序条件返回对应的 list
     **/
    public List<Post> getCurrentOrderData() {
        // Returns null when the list for the current order is empty.
        return mOrderReverse == ORDER_ASCEND ? getAscendList() : getDescendList();
    }

    private List<Post> getAscendList() {
        List<Post> tPostList = null;
        if (!mAscendList.isEmpty()) {
            // The last item's bottom line is cleared each time the list is handed out, undoing the
            // mark that mergeData set.
            mAscendList.get(mAscendList.size() - 1).hasBottomLine = false;
            tPostList = mAscendList;
        }
        return tPostList;
    }

    private List<Post> getDescendList() {
        List<Post> tPostList = null;
        if (!mDescendList.isEmpty()) {
            mDescendList.get(mDescendList.size() - 1).hasBottomLine = false;
            tPostList = mDescendList;
        }
        return tPostList;
    }

    /**
     * 分享
     * 点赞
     * 删帖
     **/
    public void sendDeleteRequest(String tPath, Map<String, String> tAgreeParam, Response.Listener tResponseListener, Response.ErrorListener tResponseErrorListener) {
        // The delete status is reported before the request is sent, whatever its outcome. Other
        // paths, such as share or like, are only posted.
        if (tPath.equalsIgnoreCase(Path.KEY_DELETE_TOPIC) && mResponseCallback != null) {
            mResponseCallback.onUpdateDeleteStatus(true);
        }
        // Posts the given parameters with the stored cookie to the path named by tPath. The
        // caller's listeners receive the result.
        mQueue.add(new CookieRequest(Request.Method.POST, UriUtil.buildUri(ApiManager.getInstance().getPath(tPath)).toString(), tAgreeParam, mCookie, tResponseListener, tResponseErrorListener));
    }

    /**
     * delete Post (put post to delete)
     * @param pid pid for specialPost to delete
     */
    public void deleteSpecialPost(String pid) {
        // Removes the first pid match in each list, ignoring case. Hot posts sit ahead of regular
        // ones, so a post shown in both places loses only its hot copy. mHotList is untouched, and
        // the callback fires even when nothing matched.
        Post tPost;
        int tAscendSize = mAscendList.size();
        for (int i = 0; i < tAscendSize; i++) {
            tPost = mAscendList.get(i);
            if (tPost != null && tPost.getPid() != null && tPost.getPid().equalsIgnoreCase(pid)) {
                mAscendList.remove(i);
                break;
            }
        }

        int tDescendSize = mDescendList.size();
        for (int i = 0; i < tDescendSize; i++) {
            tPost = mDescendList.get(i);
            if (tPost != null && tPost.getPid() != null && tPost.getPid().equalsIgnoreCase(pid)) {
                mDescendList.remove(i);
                break;
            }
        }

        if (mResponseCallback != null) { //current data
            mResponseCallback.onResponseSuccess(getCurrentOrderData());
        }
    }

    /**
     * Every result reaches the UI through these methods. Most of them pass the list for the
     * current order, which can be null.
     */
    public interface ResponseCallback {

        /**
         * 设置当前排序的数据源
         */
        public void onResponseSuccess(List<Post> postList);

        /**
         * 当前网状态不可用
         */
        public void onNetWorkNotAvailable();

        /**
         * Receives the VolleyError message, which can be null.
         */
        public void onResponseFail(String errorMessage);

        /**
         * 刷新请求成功后更新视图
         */
        public void onRefreshDownUpdateView();

        /**
         * Fired by the main parse when it takes a first post, and by the header-only refresh after
         * a reply.
         */
        public void onUpdateFirstPost(Post firstPost);

        /**
         * Called with true only from sendDeleteRequest, before the delete request is queued.
         */
        public void onUpdateDeleteStatus(boolean isDeleted);
    }

}
