/*
 * Loads the answer list of one question thread page by page through the app's Volley queue and
 * keeps one cached display list per sort order, so switching order can reuse data already fetched.
 * Callers set the callback and parameters, then call sendRequest. Each response is split into the
 * first post, hot posts and ordinary answers. A refresh rebuilds the current order's list with
 * header items, while paging appends to it. Next-page paths come from the response Link header,
 * and a shared last-URL field drops a request identical to one still pending. Replies and
 * deletions patch the cached lists in place and report the current list again.
 */
package com.miui.miuibbs.business.qanda.qandadetail;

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

public class QAndADetailListRequest {
    /**
     * Empty string marking that an order has no further page; it also resets mBeforeRequestUrl
     * once a request finishes, so the same URL can be sent again.
     */
    public static final String NO_NEXT_PAGE = "";
    public static final String REQUEST_PARAMS_TYPE_HOT = "hot";
    /**
     * These order values are sent as the "reverse" query parameter and pick which cached list and
     * next-page path are in use.
     */
    public static final int ORDER_ASCEND = 0;
    public static final int ORDER_DESCEND = 1;

    /**
     * Path of the next page for each order, taken from the Link header and appended to the remote
     * authority when paging; empty means the last page was reached.
     */
    private String mOrderDescendNextPageUrl;
    private String mOrderAscendNextPageUrl;
    /**
     * URL of the pending request; a new request with the same URL is dropped until a response or
     * error resets this. The list, reply and header requests all share it, so the one sent last is
     * what it holds.
     */
    private String mBeforeRequestUrl;

    /**
     * True when the next list response should rebuild the current order's list; false when it
     * should be appended as a further page.
     */
    private boolean mIsRefresh;

    private Context mContext;
    private RequestQueue mQueue;
    private Map<String,String> mCookie;
    private ResponseCallback mResponseCallback;

    /**
     * Display lists per order, holding header items (item types 1, 2 and 3, built below) as well
     * as posts; getCurrentOrderData hands out these same list objects.
     */
    private LinkedList<Post> mAscendList = new LinkedList<>();
    private LinkedList<Post> mDescendList = new LinkedList<>();
    /**
     * Hot posts, refilled only on the first parse after setRequestParams was called with type
     * "hot".
     */
    private LinkedList<Post> mHotList = new LinkedList<>();

    private Map<String, String> mRequestParams = new HashMap<>();
    /**
     * The thread's first post, kept apart from the answer lists; its pid is reused to fetch it
     * again after a reply.
     */
    private Post mFirstPost;
    private String mFirstPostPid;
    private int mOrderReverse = ORDER_ASCEND;
    private boolean mIsNeedInitHotList;

    /**
     * Volley request that also records the next-page path from the response headers. It holds the
     * owner through a SoftReference and remembers the order at creation, so a response that
     * arrives after the owner is collected or after the order was switched leaves the saved paths
     * alone.
     */
    private static class HasMoreListRequest extends CookieRequest{
    	
    	private SoftReference<QAndADetailListRequest> mQAndADetailListRequest;
    	private int mRequestOrder;
        public HasMoreListRequest(String url, Map<String, String> cookies, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, cookies, listener, errorListener);
        }
        
        public HasMoreListRequest(String url, Map<String, String> cookies, Response.Listener<String> listener, Response.ErrorListener errorListener, QAndADetailListRequest request) {
            super(url, cookies, listener, errorListener);
			mQAndADetailListRequest = new SoftReference<QAndADetailListRequest>(request);
			mRequestOrder = request.mOrderReverse;
		}

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Runs before the listener is called, so by the time savePostList runs the next-page
            // path is already updated and getCommonItemListFromResponse can still clear it for an
            // empty page.
            saveNextPageUrlPostfix(response.headers);
            return super.parseNetworkResponse(response);
        }

        // The "Link" header carries the next page path wrapped in "<...>".
        private void saveNextPageUrlPostfix(Map<String, String> headers) {
        	if(mQAndADetailListRequest.get() != null && mQAndADetailListRequest.get().mOrderReverse == mRequestOrder){
        		String tNextPageLink = headers.get("Link");
        		// With no Link header the path stays NO_NEXT_PAGE, which makes hasNextPage false
        		// for this order.
        		String nextPageLinkPostfixString = NO_NEXT_PAGE;
 	            // Keeps the address of the next entry. For example, "<abc>; rel=next" becomes "abc".
 	            if (StringUtils.notEmpty(tNextPageLink)) {
 	                nextPageLinkPostfixString = UriUtil.getNextPageLink(tNextPageLink, NO_NEXT_PAGE);
 	            }
        		if(mQAndADetailListRequest.get().mOrderReverse == ORDER_ASCEND){
	            	mQAndADetailListRequest.get().mOrderAscendNextPageUrl = nextPageLinkPostfixString;
	            }else{
	            	mQAndADetailListRequest.get().mOrderDescendNextPageUrl = nextPageLinkPostfixString;
	            }
        	}
            
        }
    }

    /**
     * onResponseSuccess receives the live cached list for the current order, or null when that
     * list is empty.
     */
    public static interface ResponseCallback{
        public void onResponseSuccess(List<Post> postList);
        public void onResponseFail(String message);
        public void onRefreshDownUpdateView();
        void onUpdateFirstPost(Post firstPost);
        public void onNetWorkNotAvailable();
        public void onUpdateDeleteStatus(boolean isResponseSuccess);
    }

    public QAndADetailListRequest(Context context){
        mContext = context;
        mQueue = ((BbsApplication) mContext.getApplicationContext()).getQueue();
    }

    public void setResponseCallback(ResponseCallback responseCallback) {
        this.mResponseCallback = responseCallback;
    }

    /**
     * Keeps the given map itself rather than a copy, so later writes such as the "reverse" update
     * in clickUpdateOrderReverse land in the caller's map.
     */
    public void setRequestParams(Map<String ,String > params, int orderReverse){
        this.mOrderReverse = orderReverse;
        this.mRequestParams = params;
    }

    /**
     * Builds the first-page query: "lastposition" empty, ten items per page, and "ppid" set to "0"
     * when no pid is given. Type "hot" sets mIsNeedInitHotList so the next parse also collects hot
     * posts.
     */
    public void setRequestParams(String tid, String pid, String type, int orderReverse){
        this.mOrderReverse = orderReverse;
        if (REQUEST_PARAMS_TYPE_HOT.equals(type)){
            mIsNeedInitHotList = true;
        }else {
            mIsNeedInitHotList = false;
        }
        mRequestParams.put("tid", tid);
        mRequestParams.put("ppid", StringUtils.isEmpty(pid) ? "0" : pid);
        mRequestParams.put("type",type);
        mRequestParams.put("lastposition", NO_NEXT_PAGE);
        mRequestParams.put("limit", String.valueOf(10));
        mRequestParams.put("reverse", String.valueOf(mOrderReverse));

    }

    /**
     * Looks only at the current order; the other order keeps its own path.
     */
    public boolean hasNextPage(){
        return mOrderReverse == ORDER_ASCEND ? StringUtils.notEmpty(mOrderAscendNextPageUrl)
                : StringUtils.notEmpty(mOrderDescendNextPageUrl);
    }

    public int getOrderReverse() {
        return mOrderReverse;
    }

    /**
     * With no network only onNetWorkNotAvailable is called, and the stored cookie and refresh flag
     * stay unchanged.
     */
    public void sendRequest(Map<String,String> cookie, boolean isRefresh){
        if (NetWorkStatusManager.getInstance(mContext).isNotNetworkConnected()) {
            if (mResponseCallback != null) {
                mResponseCallback.onNetWorkNotAvailable();
            }
        } else {
            mCookie = cookie;
            mIsRefresh = isRefresh;
            sendRequest();
        }
    }

    private void sendRequest() {
        String tUrl;
        // A refresh queries the post-list API with the stored parameters; paging uses the saved
        // next-page path of the current order on the remote authority.
        if (mIsRefresh) {
            tUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_POST_LIST), new UriUtil.QueryBuilder(mRequestParams).build()).toString();
        } else {
        	tUrl = new StringBuilder().append(UriUtil.getRemoteAuthority().toString()).
            		append(mOrderReverse == ORDER_ASCEND ? mOrderAscendNextPageUrl : mOrderDescendNextPageUrl).toString();
        }
        // Skips a request identical to the one still pending, such as a second load of the same
        // page before the first returns.
        if (tUrl != null && tUrl.equals(mBeforeRequestUrl)) {
            return;
        }
        this.mBeforeRequestUrl = tUrl;
        // Order and refresh flag are captured now because the order may be switched or another
        // request started before the response arrives.
        final int tRequestOrder = mOrderReverse;
        final boolean tIsRefresh = mIsRefresh;
        mQueue.add(new HasMoreListRequest(mBeforeRequestUrl, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                mBeforeRequestUrl = NO_NEXT_PAGE;
                // A response for an order that is no longer selected is dropped so it cannot be
                // merged into the wrong list; the empty check also keeps JSON parsing off an empty
                // body.
                if (StringUtils.isEmpty(s) || tRequestOrder != mOrderReverse) {
                    return;
                }
                // Restores the flag this request was sent with, since a later call may have
                // changed it meanwhile.
                mIsRefresh = tIsRefresh;
                try {
                    savePostList(s);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Clearing the pending URL lets the same page be requested again after a failure.
                mBeforeRequestUrl = NO_NEXT_PAGE;
                if (mResponseCallback != null) {
                    mResponseCallback.onResponseFail(volleyError.getMessage());
                }
            }}, QAndADetailListRequest.this));
    }

    /**
     * A refresh replaces the current order's list and calls onRefreshDownUpdateView; a further
     * page is appended. Either way the current list is reported.
     */
    private void savePostList(String responseBody) throws JSONException {
        List<Post> tPostList = getCommonItemListFromResponse(responseBody);
        if (mIsRefresh) {
            initData(tPostList);
            if (mResponseCallback != null){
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
     * Sorts each array entry: the first post is stored and reported only when none is held yet or
     * on a refresh, hot posts go to mHotList only while mIsNeedInitHotList is set, and all others
     * are returned in response order.
     */
    private List<Post> getCommonItemListFromResponse(String responseBody) throws JSONException {
        JSONArray jsonArray = new JSONArray(responseBody);
        int len = jsonArray.length();
        List<Post> postList = new ArrayList<>();
        if (mIsNeedInitHotList) {
            // Cleared before filling so a second hot load does not duplicate hot posts.
            mHotList.clear();
        }
        for (int i=0; i < len; i++) {
            if (jsonArray.get(i) != null) {
                Post tItemPost = new Post((JSONObject) jsonArray.get(i));
                if (tItemPost.isFirst()) {
                    if(mFirstPost == null || mIsRefresh){
                        mFirstPost = tItemPost;
                        mFirstPostPid = tItemPost.pid;
                        if (mResponseCallback != null) {
                            mResponseCallback.onUpdateFirstPost(mFirstPost);
                        }
                    }
                } else if (tItemPost.isHot()){
                    if (mIsNeedInitHotList) {
                        mHotList.add(tItemPost);
                    }
                } else {
                    postList.add(tItemPost);
                }
            }
        }
        // A page with no ordinary answers ends paging for the current order, even if the Link
        // header named a next page.
        if (postList.isEmpty()) {

            if (mOrderReverse == ORDER_ASCEND) {
                mOrderAscendNextPageUrl = NO_NEXT_PAGE;
            } else {
                mOrderDescendNextPageUrl = NO_NEXT_PAGE;
            }
        }
        // Hot posts are collected once; later pages and replies leave mHotList as it is.
        mIsNeedInitHotList = false;
        return postList;
    }

    private void initData(List<Post> postList) {
        resetDataList((mOrderReverse == ORDER_ASCEND ? mAscendList : mDescendList), postList);
    }

    /**
     * Resulting layout for a non-empty page with three hot posts: hot title, hot1, hot2, hot3,
     * all-answers title, answers. With no hot posts the list starts at the all-answers title, and
     * an empty page gives just the empty item.
     */
    private void resetDataList(List<Post> resetList, List<Post> copyList) {
        resetList.clear();
        resetList.addAll(copyList);
        if (resetList.isEmpty()) {
            addEmptyCommendItem(resetList);
        } else {
            // Order matters: the all-answers title goes to index 0 first, then the hot block is
            // inserted in front of it.
            addTitleForAllCommend(resetList);
            addHotAndTitleForList(resetList);
        }
    }

    private void addTitleForAllCommend(List<Post> list) {
        Post tHotTitle = new Post();
        tHotTitle.itemType = 2;
        list.add(0, tHotTitle);
    }

    private void addHotAndTitleForList(List<Post> list) {
        if (mHotList.size() > 0) {
            // The last hot post drops its bottom line because the all-answers title follows it.
            mHotList.get(mHotList.size() - 1).hasBottomLine = false;
            Post tHotTitle = new Post();
            tHotTitle.itemType = 1;
            list.addAll(0, mHotList);
            list.add(0, tHotTitle);
        }
    }

    private void addEmptyCommendItem(List<Post> list) {
        Post tHotTitle = new Post();
        tHotTitle.itemType = 3;
        list.add(0,tHotTitle);
    }

    /**
     * Removes only the first empty item and returns at once, so the for-each iterator is not
     * advanced after the removal.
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
     * An empty page changes nothing. Otherwise the current last item gets its bottom line back
     * before new answers follow it; getCurrentOrderData clears it again on whichever item then
     * ends the list.
     */
    private void mergeData(List<Post> postList) {
        if (null == postList || postList.isEmpty()) {
            return;
        }
        if (mOrderReverse == ORDER_ASCEND) {
            addLastItemBottomLine(mAscendList);
            mAscendList.addAll(postList);
        } else {
            addLastItemBottomLine(mDescendList);
            mDescendList.addAll(postList);
        }
    }

    /**
     * Expects a non-empty list, since get(size - 1) fails on an empty one.
     */
    private void addLastItemBottomLine(List<Post> list) {
        list.get(list.size() - 1).hasBottomLine = true;
    }

    /**
     * Fetches the new reply by pid to place it in the cached lists, then fetches the first post
     * again. Both requests set mBeforeRequestUrl, so the header request's URL is the one held as
     * pending.
     */
    public void updateDataListAfterReply(String pid){
        sendRequestForPid(pid);
        sendRequestForHeader();
    }

    private void sendRequestForPid(String pid) {
        Map<String,String> tParams = new HashMap<>();
        tParams.putAll(mRequestParams);
        // Keeps the thread and order parameters but adds the reply's pid and an empty type.
        tParams.put("pid", pid);
        tParams.put("type","");
        String tUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_POST_LIST), new UriUtil.QueryBuilder(tParams).build()).toString();
        if (tUrl != null && tUrl.equals(mBeforeRequestUrl)) {
            return;
        }
        this.mBeforeRequestUrl = tUrl;
        mQueue.add(new CookieRequest(mBeforeRequestUrl, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                mBeforeRequestUrl = NO_NEXT_PAGE;
                if (StringUtils.isEmpty(s)) {
                    return;
                }
                try {
                    addReplyDataForList(s);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mBeforeRequestUrl = NO_NEXT_PAGE;
                if (mResponseCallback != null) {
                    mResponseCallback.onResponseFail(volleyError.getMessage());
                }
            }
        }));
    }

    /**
     * Only the first ordinary post of the response is used.
     */
    private void addReplyDataForList(String responseBody) throws JSONException {
        List<Post> tPostList = getCommonItemListFromResponse(responseBody);
        if(tPostList != null && !tPostList.isEmpty() && tPostList.get(0) != null) {
            Post tWaitToInputPost = tPostList.get(0);

            // A reply already in a list is replaced where it stands. A new one is appended to the
            // ascending list only when that list is non-empty and has no next page, since with
            // pages still unloaded it would be placed ahead of them.
            boolean tHasReplaceAscendListData = replaceListDataWithNew(mAscendList, tWaitToInputPost);
            if (!mAscendList.isEmpty() && StringUtils.isEmpty(mOrderAscendNextPageUrl)) {

                // A list holding only the empty item trades it for the all-answers title before
                // the reply is added.
                if (mAscendList.size() == 1 && removeEmptyCommendItem(mAscendList)){
                    addTitleForAllCommend(mAscendList);
                }

                // Size above one means real items precede the reply, so the current last item
                // regains its bottom line.
                if (mAscendList.size() > 1 && !tHasReplaceAscendListData) {
                    addLastItemBottomLine(mAscendList);
                }
                if (!tHasReplaceAscendListData) {
                    mAscendList.add(tPostList.get(0));
                }
            }

            // An unloaded descending list is left for its own refresh to fetch.
            if (mDescendList.isEmpty()) {
                mResponseCallback.onResponseSuccess(getCurrentOrderData());
                return ;
            }

            if (mDescendList.size() == 1 && removeEmptyCommendItem(mDescendList)){
                addTitleForAllCommend(mDescendList);
            }

            // This is the index of the all-answers title: 0 without hot posts, otherwise the hot
            // title plus the hot posts. For example, with 3 hot posts the title sits at 4 and the
            // new post goes to 5. A list that held only the empty item has no hot block to skip.
            int tJumpHot;
            if (mHotList.isEmpty() || mDescendList.get(0).itemType != 1) {
                tJumpHot = 0;
            } else {
                tJumpHot = mHotList.size() + 1;
            }
            boolean tHasReplaceDescendListData = replaceListDataWithNew(mDescendList, tWaitToInputPost);
            if (!tHasReplaceDescendListData) {
                // The reply goes right after the all-answers title, or one place further when the
                // first answer there is sticky, so one sticky answer stays on top.
                if (mDescendList.size() > tJumpHot + 1 && mDescendList.get(tJumpHot + 1).sticky) {
                    mDescendList.add(tJumpHot + 2, tPostList.get(0));
                } else {
                    mDescendList.add(tJumpHot + 1, tPostList.get(0));
                }
            }
            mResponseCallback.onResponseSuccess(getCurrentOrderData());
        }
    }

    /**
     * Replaces the match for newPost's pid. A hot match does not end the search, because the same
     * post can appear again among the ordinary answers; the first non-hot match does. Returns
     * whether anything was replaced; an empty list, null post or empty pid gives false.
     */
    private boolean replaceListDataWithNew(List<Post> list , Post newPost) {
        boolean tHasReplaceData = false;
        if (null == list || list.isEmpty() || null == newPost || StringUtils.isEmpty(newPost.pid)) {
            return false;
        }
        String tPid = newPost.pid;
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i) != null && tPid.equals(list.get(i).pid)) {
                tHasReplaceData = true;
                boolean isHot = list.get(i).isHot();
                list.set(i, newPost);
                if (!isHot) {
                    break;
                }
            }
        }
        return tHasReplaceData;
    }

    private void sendRequestForHeader() {
        Map<String,String> tParams = new HashMap<>();
        tParams.putAll(mRequestParams);
        // Asks for a single item at the first post's pid, to refresh just the header.
        tParams.put("limit","1");
        tParams.put("pid", mFirstPostPid);
        String tUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_POST_LIST), new UriUtil.QueryBuilder(tParams).build()).toString();
        if (tUrl != null && tUrl.equals(mBeforeRequestUrl)) {
            return;
        }
        this.mBeforeRequestUrl = tUrl;
        mQueue.add(new CookieRequest(mBeforeRequestUrl, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                mBeforeRequestUrl = NO_NEXT_PAGE;
                if (StringUtils.isEmpty(s)) {
                    return;
                }
                try {
                    updateHeaderData(s);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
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

    /**
     * Reports the first entry marked as first post and stops; mFirstPostPid keeps its value.
     */
    private void updateHeaderData(String responseBody) throws JSONException {
        JSONArray jsonArray = new JSONArray(responseBody);
        int len = jsonArray.length();
        for (int i = 0; i < len ; i++) {
            if (jsonArray.get(i) != null) {
                Post tItemPost = new Post((JSONObject) jsonArray.get(i));
                if (tItemPost.isFirst()) {
                    mFirstPost = tItemPost;
                    if (mResponseCallback != null) {
                        mResponseCallback.onUpdateFirstPost(mFirstPost);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Switches the order and the "reverse" parameter. A list not fetched yet for the new order is
     * loaded by a refresh; one already cached is reported at once without a request.
     */
    public void clickUpdateOrderReverse() {
        mOrderReverse = (mOrderReverse == 0 ? 1 : 0);
        mRequestParams.put("reverse", String.valueOf(mOrderReverse));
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
     * Returns the cached list itself, or null when it is empty; the last item's bottom line is
     * cleared on each call so the final row shows none.
     */
    public List<Post> getCurrentOrderData() {
        return mOrderReverse == ORDER_ASCEND ? getAscendList() : getDescendList();
    }

    private List<Post> getAscendList(){
        List<Post> itemList = null;
        if (!mAscendList.isEmpty()) {
            mAscendList.get(mAscendList.size() -1).hasBottomLine = false;
            itemList = mAscendList;
        }
        return itemList;
    }

    private List<Post> getDescendList(){
        List<Post> itemList = null;
        if (!mDescendList.isEmpty()) {
            mDescendList.get(mDescendList.size() -1).hasBottomLine = false;
            itemList = mDescendList;
        }
        return itemList;
    }

    /**
     * For Path.KEY_DELETE_TOPIC, onUpdateDeleteStatus(true) is reported before the request is
     * queued, whatever the result turns out to be.
     */
    public void sendDeleteRequest(String tPath,Map<String,String>tAgreeParam, Response.Listener tResponseListener, Response.ErrorListener tResponseErrorListener ) {
        if (tPath.equalsIgnoreCase(Path.KEY_DELETE_TOPIC) && mResponseCallback != null){
            mResponseCallback.onUpdateDeleteStatus(true);
        }
        mQueue.add(new CookieRequest(Request.Method.POST, UriUtil.buildUri(ApiManager.getInstance().getPath(tPath)).toString(), tAgreeParam, mCookie,
                tResponseListener, tResponseErrorListener));
    }

    /**
     * Removes the first post whose pid matches, ignoring case, from each list; breaking right
     * after remove keeps the loop's fixed size bound from running past the shortened list.
     */
    public void deleteSpecialPost(String pid) {

        int tAscendSize = mAscendList.size();
        for (int i = 0; i < tAscendSize; i++) {
            Post tPost = mAscendList.get(i);
            if (tPost != null && tPost.getPid() != null && tPost.getPid().equalsIgnoreCase(pid)) {
                mAscendList.remove(i);
                break;
            }
        }

        int tDescendSize = mDescendList.size();
        for (int i = 0; i < tDescendSize; i++) {
            Post tPost = mDescendList.get(i);
            if (tPost != null && tPost.getPid() != null && tPost.getPid().equalsIgnoreCase(pid)) {
                mDescendList.remove(i);
                break;
            }
        }
        if (mResponseCallback != null) {
            mResponseCallback.onResponseSuccess(getCurrentOrderData());
        }
    }
}
