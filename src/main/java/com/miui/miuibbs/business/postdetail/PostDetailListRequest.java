/*
 * Loads a post's replies page by page through the Volley queue, and keeps separate row lists for
 * ascending and descending order plus a list of hot replies. Callers set the parameters and the
 * callback with setRequestParams and setResponseCallback before sendRequest. A refresh builds its
 * URL from mRequestParams, while loading more uses the next-page path that HasMoreListRequest
 * stores from the response's Link header. Each response is parsed into rows. The row whose pid
 * matches mFirstPostPid goes to onUpdateFirstPost, hot rows are split off, and the remaining rows
 * either replace the current order's list, with header rows added, or are appended to it. The
 * outer object and the inner request share mOrderReverse and the two next-page fields.
 */
package com.miui.miuibbs.business.postdetail;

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

public class PostDetailListRequest {

    /**
     * Marks that an order has no further page, since hasNextPage treats an empty path as absent.
     * It is also the value mBeforeRequestUrl is reset to when a request finishes.
     */
    public static final String NO_NEXT_PAGE = "";

    //默认的列表展示类型
    public static final int ORDER_ASCEND = 0;
    // 点击更换排序类型,为倒序
    public static final int ORDER_DESCEND = 1;

    /**
     * Display rows for each order. Besides replies they hold synthetic rows with itemType 1 (hot
     * title), 2 (all-replies title) or 3 (empty placeholder).
     */
    private LinkedList<FolderPostBean> mAscendList = new LinkedList<>();
    private LinkedList<FolderPostBean> mDescendList = new LinkedList<>();
    /**
     * Hot replies. They are refilled only by the first response parsed after setRequestParams was
     * called with type "hot", and are inserted at the top of a list on refresh.
     */
    private LinkedList<FolderPostBean> mHotList = new LinkedList<>();
    private Map<String, String> mCookie;
    /**
     * Query for refresh requests. The Map overload of setRequestParams replaces this reference, so
     * later puts here also write into the caller's map.
     */
    private Map<String, String> mRequestParams = new HashMap<>();
    private Context mContext;
    private RequestQueue mQueue;
    private ResponseCallback mResponseCallback;
    private FolderPostBean mFirstPost;
    public final static String REQUEST_PARAMS_TYPE_HOT = "hot";

    //网络返回数据的排序类型
    private int mOrderReverse = ORDER_ASCEND;

    /**
     * Next-page paths, one per order, written by HasMoreListRequest and appended to the remote
     * authority in sendRequest. They stay null until the first response for that order.
     */
    private String mOrderAscendNextPageUrl;
    private String mOrderDescendNextPageUrl;

    /**
     * URL of the request in flight. A new request with the same URL is skipped until the response
     * or error resets this field.
     */
    private String mBeforeRequestUrl;
    private boolean mIsRefresh;
    /**
     * Set only when type is "hot". The next parsed response clears it, so mHotList is rebuilt at
     * most once per setRequestParams call.
     */
    private boolean mIsNeedInitHotList;
    private String mFirstPostPid;

    public PostDetailListRequest(Context context) {
        mContext = context;
        // The application context must be a BbsApplication, which supplies the shared queue.
        mQueue = ((BbsApplication) mContext.getApplicationContext()).getQueue();
    }

    public void setResponseCallback(ResponseCallback responseCallback) {
        mResponseCallback = responseCallback;
    }

    //设置请求的参数，在回复列表，点击切换排序列表请求时，需要设置。
    public void setRequestParams(Map<String, String> params, int orderReverse) {
        // Keeps the given map itself, so clickUpdateOrderReverse later writes "reverse" into that
        // same map.
        mOrderReverse = orderReverse;
        mRequestParams = params;
    }

    //设置请求的参数，在点击精彩评论，回复列表滚动的初始化网络请求时，都需要重新设置参数
    public void setRequestParams(String tid, String ppid, String type, int orderReverse) {
        mOrderReverse = orderReverse;
        mIsNeedInitHotList = REQUEST_PARAMS_TYPE_HOT.equals(type);
        mFirstPostPid = ppid;
        mRequestParams.put("tid", tid);
        // An empty ppid is sent as "0". lastposition starts empty, and each page holds up to 10
        // rows.
        mRequestParams.put("ppid", StringUtils.isEmpty(ppid) ? "0" : ppid);
        mRequestParams.put("type", type);
        mRequestParams.put("lastposition", NO_NEXT_PAGE);
        mRequestParams.put("limit", String.valueOf(10));
        mRequestParams.put("reverse", String.valueOf(mOrderReverse));
    }

    public boolean hasNextPage() {
        // Looks only at the current order. A null path, before any response, counts as no next
        // page.
        return mOrderReverse == ORDER_ASCEND ? StringUtils.notEmpty(mOrderAscendNextPageUrl) :
                StringUtils.notEmpty(mOrderDescendNextPageUrl);
    }

    public int getOrderReverse() {
        return mOrderReverse;
    }

    public void sendRequest(final Map<String, String> cookie, final boolean isRefresh) {
        //没有网络时，显示没有网络的界面。
        if (NetWorkStatusManager.getInstance(mContext).isNotNetworkConnected()) {
            if(mResponseCallback != null) {
                mResponseCallback.onNetWorkNotAvailable();
            }
        } else {
            mCookie = cookie;
            mIsRefresh = isRefresh;
            sendRequest();
        }
    }

    /**
     * 请求路径有两种
     * 第一种，刷新时，按照请求参数拼接网络接口地址
     * 第二种，通过响应头中返回的下一页地址加载更多
     */
    private void sendRequest() {
        String tUrl;
        //直接通过网络接口请求
        if (mIsRefresh) {
            // A refresh always starts from mRequestParams, which include the current "reverse"
            // value.
            tUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_POST_LIST),
                    new UriUtil.QueryBuilder(mRequestParams).build()).toString();
        } else {
            //通过分页的网络接口请求
            tUrl = UriUtil.getRemoteAuthority().toString()
                    + (mOrderReverse == ORDER_ASCEND ? mOrderAscendNextPageUrl : mOrderDescendNextPageUrl);
        }

        // Drops a repeat of the request still in flight, such as a second load-more fired by
        // scrolling.
        if (tUrl == null || !tUrl.equals(mBeforeRequestUrl)) {
            mBeforeRequestUrl = tUrl;
            // Captures the order and the refresh flag at send time. onResponse restores mIsRefresh
            // because a later call may have changed it while the request was pending.
            final int tRequestOrder = mOrderReverse;
            final boolean tIsRefresh = mIsRefresh;
            // The outer object is passed in so the request can write the next-page path for this
            // order from the headers.
            mQueue.add(new HasMoreListRequest(mBeforeRequestUrl, mCookie, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    mBeforeRequestUrl = NO_NEXT_PAGE;
                    // A response for the order shown before a switch is dropped.
                    if (!StringUtils.isEmpty(s) && tRequestOrder == mOrderReverse) {
                        mIsRefresh = tIsRefresh;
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
                    mBeforeRequestUrl = NO_NEXT_PAGE;
                    if (mResponseCallback != null) {
                        mResponseCallback.onResponseFail(volleyError.getMessage());
                    }
                }
            }, this));
        }
    }

    /**
     * A refresh replaces the current order's list and calls onRefreshDownUpdateView first. Loading
     * more appends to the list. Either way onResponseSuccess then gets the current list.
     */
    private void savePostList(String responseBody) throws JSONException {
        // 解析数据
        List<FolderPostBean> tPostList = getCommonItemListFromResponse(responseBody);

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
     * 从网络请求返回的结果中，分离出直接返回的list和精彩评论list。以及其余相关数据的过程。
     */
    private List<FolderPostBean> getCommonItemListFromResponse(String responseBody) throws JSONException {
        // The body must be a JSON array whose entries are post objects, since each entry is cast
        // to JSONObject.
        JSONArray tJsonArray = new JSONArray(responseBody);
        int len = tJsonArray.length();
        List<FolderPostBean> tPostList = new ArrayList<>();
        if (mIsNeedInitHotList) {
            mHotList.clear();
        }

        for (int i = 0; i < len; i++) {
            if (tJsonArray.get(i) != null) {
                FolderPostBean tItemPost = new FolderPostBean((JSONObject) tJsonArray.get(i));
                if (tItemPost.isFirst()) {//正常情况下，网络返回的数据没有首楼，这里跳过做保护。
                } else {
                    // The row matching the requested ppid is reported as the first post, not as a
                    // list row. It is replaced only when none is held yet or on a refresh.
                    if (StringUtils.notEmpty(mFirstPostPid) && mFirstPostPid.equals(tItemPost.pid)) {
                        if (mFirstPost == null || mIsRefresh) {
                            mFirstPost = tItemPost;
                            if (mResponseCallback != null) {
                                mResponseCallback.onUpdateFirstPost(mFirstPost);
                            }
                        }
                    } else {
                        // Hot rows never enter the normal list. When the hot list is not being
                        // rebuilt they are dropped.
                        if (tItemPost.isHot()) {
                            if (mIsNeedInitHotList) {
                                mHotList.add(tItemPost);
                            }
                        } else {
                            tPostList.add(tItemPost);
                        }
                    }

                }
            }
        }


        //数据返回为空，则没有更多的数据了。
        if (tPostList.isEmpty()) {
            // This runs after HasMoreListRequest stored the header's next-page path, so an empty
            // page overrides that path and stops further loading in this order.
            if (mOrderReverse == ORDER_ASCEND) {
                mOrderAscendNextPageUrl = NO_NEXT_PAGE;
            } else {
                mOrderDescendNextPageUrl = NO_NEXT_PAGE;
            }
        }

        mIsNeedInitHotList = false;

        return tPostList;
    }

    private void initData(List<FolderPostBean> postList) {
        // 0 equals ORDER_ASCEND.
        List<FolderPostBean> resetList = mOrderReverse == 0 ? mAscendList : mDescendList;
        resetDataList(resetList, postList);
    }

    //下拉刷新，以及正序和倒序互相切换的过程出现调用的点，要么是零元素，要么是有元素。
    private void resetDataList(List<FolderPostBean> resetList, List<FolderPostBean> copyList) {
        // Example with 2 hot rows h1 and h2 and replies r1 and r2: the copy gives [r1, r2]. Adding
        // the title gives [T2, r1, r2], and the hot block then gives [T1, h1, h2, T2, r1, r2]. An
        // empty copy gets only the placeholder row and no hot block.
        resetList.clear();
        resetList.addAll(copyList);

        if (resetList.isEmpty()) {
            addEmptyCommendItem(resetList);
        } else {
            //所有回复的title
            addTitleForAllCommend(resetList);
            addHotAndTitleForList(resetList);
        }
    }

    private void addTitleForAllCommend(List<FolderPostBean> list) {
        FolderPostBean tHotTitle = new FolderPostBean();
        tHotTitle.itemType = 2;
        list.add(0, tHotTitle);
    }

    private void addHotAndTitleForList(List<FolderPostBean> list) {
        if (mHotList.size() > 0) {
            // The last hot row draws no bottom line above the all-replies title.
            mHotList.get(mHotList.size() - 1).hasBottomLine = false;
            // 精彩评论的title
            FolderPostBean tHotTitle = new FolderPostBean();
            tHotTitle.itemType = 1;
            list.addAll(0, mHotList);
            list.add(0, tHotTitle);
        }
    }

    //列表为空时，增加"emptyView部分"。
    private void addEmptyCommendItem(List<FolderPostBean> list) {
        FolderPostBean tHotTitle = new FolderPostBean();
        tHotTitle.itemType = 3;
        list.add(0, tHotTitle);
    }

    /**
     * Removes only the first placeholder found. Returning right after the removal means the
     * for-each loop never continues over the changed list, which would throw
     * ConcurrentModificationException.
     */
    private boolean removeEmptyCommendItem(List<FolderPostBean> list) {
        for (FolderPostBean it : list) {
            if (3 == it.itemType) {
                list.remove(it);
                return true;
            }
        }
        return false;
    }

    private void mergeData(List<FolderPostBean> postList) {
        // An empty page adds nothing. getCommonItemListFromResponse has already cleared the
        // next-page path in that case.
        if (postList == null || postList.isEmpty()) {
            return;
        }
        if (mOrderReverse == ORDER_ASCEND) {
            // The getters clear the bottom line of the last row, so it is set back before new rows
            // follow it.
            addLastItemBottomLine(mAscendList);
            mAscendList.addAll(postList);
        } else {
            addLastItemBottomLine(mDescendList);
            mDescendList.addAll(postList);
        }
    }

    private void addLastItemBottomLine(List<FolderPostBean> list) {
        // Expects a non-empty list.
        FolderPostBean bean = list.get(list.size() - 1);
        bean.hasBottomLine = true;
    }

    public void updateDataListAfterReply(String pid) {
        // Fetches the list with ppid set to the new reply so that it can be inserted without a
        // full refresh.
        sendRequestForPid(pid);
    }

    private void sendRequestForPid(final String pid) {
        // Works on a copy, so the shared parameters keep their ppid and type. A plain
        // CookieRequest is used here, which leaves the next-page paths untouched.
        Map<String, String> tParams = new HashMap<>();
        tParams.putAll(mRequestParams);
        tParams.put("ppid", pid);
        //特殊处理，一定要把type的值置为空，否则刚好在精彩评论-》回复-》回到列表，会将精彩评论列表清空。
        tParams.put("type", "");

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

    private void addReplyDataForList(String responseBody) throws JSONException {
        // 解析数据
        List<FolderPostBean> tPostList = getCommonItemListFromResponse(responseBody);
        // Only the first parsed row is used as the new reply.
        if (tPostList == null || tPostList.isEmpty() || tPostList.get(0) == null) {
            return;
        }

        // The ascending list gets the reply at its end only once every page has been loaded, so
        // later paging does not return it twice.
        if (StringUtils.isEmpty(mOrderAscendNextPageUrl)) {
            // A list holding just the placeholder swaps it for the all-replies title before the
            // reply is appended.
            if (mAscendList.size() == 1 && removeEmptyCommendItem(mAscendList)) {
                addTitleForAllCommend(mAscendList);
            }

            // More than one row means a real row precedes the reply and needs its bottom line
            // back.
            if (mAscendList.size() > 1) {
                addLastItemBottomLine(mAscendList);
            }

            // An ascending list that was never loaded stays empty and will fetch the reply on its
            // own refresh.
            if (!mAscendList.isEmpty()) {
                mAscendList.add(tPostList.get(0));
            }
        }

        // A descending list that was never loaded only triggers a redraw of the current order.
        if (mDescendList.isEmpty()) {
            mResponseCallback.onResponseSuccess(getCurrentOrderData());
        } else {
            if (mDescendList.size() == 1 && removeEmptyCommendItem(mDescendList)) {
                addTitleForAllCommend(mDescendList);
            }
            // The new reply goes right after the header block: the hot title plus hot items, then
            // the all-replies title. Example: 3 hot items give tJumpHot 4, the title at index 4,
            // and the reply at 5. It goes to 6 if item 5 is sticky, so the sticky item stays on
            // top. A list that held only the empty item has no hot block to skip.
            int tJumpHot = mHotList.isEmpty() || mDescendList.get(0).itemType != 1 ? 0 : mHotList.size() + 1;
            if (mDescendList.size() > tJumpHot + 1
                    && mDescendList.get(tJumpHot + 1).sticky) {
                mDescendList.add(tJumpHot + 2, tPostList.get(0));
            } else {
                mDescendList.add(tJumpHot + 1, tPostList.get(0));
            }
            mResponseCallback.onResponseSuccess(getCurrentOrderData());
        }
    }

    /*
     * 点击排序切换列表显示顺序。切换mOrderReverse的值：
     * 如果切换到拿到过数据的列表，直接显示。
     * 没有拿到过数据的列表，进行网络请求，在请求成功之后，按照对应的列表数据显示。
     */
    public void clickUpdateOrderReverse() {
        // Flips between ORDER_ASCEND and ORDER_DESCEND.
        mOrderReverse = (mOrderReverse == 0) ? 1 : 0;
        //切换排序之后，更新请求参数中的排序类型。
        mRequestParams.put("reverse", String.valueOf(mOrderReverse));
        // An order whose list was never filled is fetched as a refresh. Once it has been fetched,
        // even an empty result leaves a placeholder row, so switching back shows the cached rows.
        if ((mOrderReverse == 0 && mAscendList.isEmpty()) || (mOrderReverse == 1 && mDescendList.isEmpty())) {
            mIsRefresh = true;
            sendRequest();
        } else if (mResponseCallback != null) {
            mResponseCallback.onResponseSuccess(getCurrentOrderData());
        }
    }


    /**
     * Returns null when the current order's list is empty, meaning it was never loaded or every
     * row was deleted.
     */
    public List<FolderPostBean> getCurrentOrderData() {
        return mOrderReverse == ORDER_ASCEND ? getAscendList() : getDescendList();
    }

    private List<FolderPostBean> getAscendList() {
        if (mAscendList.isEmpty()) {
            return null;
        }
        // The returned list's last row never shows a bottom line. mergeData and
        // addReplyDataForList set it back before adding after it.
        mAscendList.get(mAscendList.size() - 1).hasBottomLine = false;
        return mAscendList;
    }

    private List<FolderPostBean> getDescendList() {
        if (mDescendList.isEmpty()) {
            return null;
        }
        mDescendList.get(mDescendList.size() - 1).hasBottomLine = false;
        return mDescendList;
    }


    //发送删除的网络请求
    public void sendDeleteRequest(String tPath, Map<String, String> tAgreeParam,
                                  Response.Listener tResponseListener, Response.ErrorListener tResponseErrorListener) {

        // Sends a POST with the given form parameters and the stored cookie. Results go only to
        // the caller's listeners, and the row lists are not changed.
        mQueue.add(new CookieRequest(Request.Method.POST,
                UriUtil.buildUri(ApiManager.getInstance().getPath(tPath)).toString(),
                tAgreeParam, mCookie, tResponseListener, tResponseErrorListener));
    }

    public void deleteSpecailPost(String pid) {
        // Removes from each list the first row whose pid matches, ignoring case. Header rows are
        // skipped when their pid is null. The break is needed because removal shifts indexes and
        // leaves the cached size stale.
        int tAscendSize = mAscendList.size();
        for (int i = 0; i < tAscendSize; i++) {
            FolderPostBean tPost = mAscendList.get(i);
            if (tPost != null && tPost.getPid() != null && tPost.getPid().equalsIgnoreCase(pid)) {
                mAscendList.remove(i);
                break;
            }
        }

        int tDescendSize = mDescendList.size();
        for (int i = 0; i < tDescendSize; i++) {
            FolderPostBean tPost = mDescendList.get(i);
            if (tPost != null && tPost.getPid() != null && tPost.getPid().equalsIgnoreCase(pid)) {
                mDescendList.remove(i);
                break;
            }
        }
        // The current list is redrawn even when no row matched.
        if (mResponseCallback != null) {
            mResponseCallback.onResponseSuccess(getCurrentOrderData());
        }
    }

    public interface ResponseCallback {
        void onUpdateFirstPost(FolderPostBean mFirstPost);

        void onRefreshDownUpdateView();

        void onResponseSuccess(List<FolderPostBean> list);

        void onResponseFail(String message);

        void onNetWorkNotAvailable();
    }

    /*
     * 从响应头的Link中解析下一页的地址，例如：
     * <https://forum.example/thread-1-2-1.html>; rel="next",
     * <https://forum.example/thread-1-3-1.html>; rel="last",
     * <https://forum.example/thread-1-2-1.html>; rel="pre"
     */
    private static class HasMoreListRequest extends CookieRequest {
        /**
         * A soft reference, so a queued request does not hold the outer object strongly. Only the
         * five-argument constructor, which sendRequest uses, sets it.
         */
        private SoftReference<PostDetailListRequest> mQAndADetailListRequestRef;
        /**
         * The order when the request was built, compared again when the headers arrive.
         */
        private int mRequestOrder;

        public HasMoreListRequest(String url, Map<String, String> cookies, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
            super(url, cookies, listener, errorListener);
        }

        public HasMoreListRequest(String url, Map<String, String> cookies, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener, PostDetailListRequest questionsAndAnswersDetailListRequest) {
            super(url, cookies, listener, errorListener);
            mQAndADetailListRequestRef = new SoftReference<>(questionsAndAnswersDetailListRequest);
            mRequestOrder = questionsAndAnswersDetailListRequest.mOrderReverse;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Runs before the listener gets the body, so the next-page path is stored before
            // savePostList reads or clears it.
            saveNextPageUrlPostfix(response.headers);
            return super.parseNetworkResponse(response);
        }

        private void saveNextPageUrlPostfix(Map<String, String> headers) {
            // When the soft reference has been cleared, or the order was switched since the request
            // was sent, the header is ignored.
            if (mQAndADetailListRequestRef.get() != null
                    && mQAndADetailListRequestRef.get().mOrderReverse == mRequestOrder) {
                String tNextPageLink = headers.get("Link");
                String nextPageLinkPostfixString = NO_NEXT_PAGE;
                if (StringUtils.notEmpty(tNextPageLink)) {
                    // When the header has no next link, or is empty, NO_NEXT_PAGE is stored and
                    // hasNextPage turns false for that order.
                    nextPageLinkPostfixString = UriUtil.getNextPageLink(tNextPageLink, NO_NEXT_PAGE);
                }

                if (mQAndADetailListRequestRef.get().mOrderReverse == ORDER_ASCEND) {
                    mQAndADetailListRequestRef.get().mOrderAscendNextPageUrl = nextPageLinkPostfixString;
                } else {
                    mQAndADetailListRequestRef.get().mOrderDescendNextPageUrl = nextPageLinkPostfixString;
                }
            }
        }
    }
}
