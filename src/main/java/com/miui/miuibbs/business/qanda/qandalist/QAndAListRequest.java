/*
 * Loads pages of Q&A entries for one "type" through Volley, collects every received entry in one
 * list and reports to a ResponseCallback. The first page's URL is built from the Q&A list API path
 * and the query parameters. Later pages use the path taken from the previous response's Link
 * header, which is saved while the response is parsed. Callers set the type and callback before
 * sendRequest(true), and use sendRequest(false) only after hasNextPage is true. mBeforeRequestUrl
 * holds the URL in flight so that repeat calls for it are dropped.
 */
package com.miui.miuibbs.business.qanda.qandalist;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UriUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class QAndAListRequest {
    public interface ResponseCallback {
        void onResponseSuccess(List<QAndAInfoResult> resultList, boolean isRefresh);

        void onResponseFail(String desc, boolean isRefresh);

        void onNetWorkNotAvailable();
    }

    private Context mContext;
    private ResponseCallback mResponseCallback;
    private RequestQueue mQueue;

    /**
     * Query parameters for the first page; "type" is the only key set here.
     */
    private Map<String, String> mRequestParams = new HashMap<String, String>();
    /**
     * Every entry received since the last refresh; this same instance is handed to
     * onResponseSuccess.
     */
    private LinkedList<QAndAInfoResult> mQAndAList = new LinkedList<QAndAInfoResult>();
    /**
     * Path of the next page from the Link header, or empty when the last response had none.
     */
    private String mQAndAListNextPageUrl;
    private boolean mIsRefresh;

    /**
     * URL of the request in flight, reset to "" when it completes or fails.
     */
    private String mBeforeRequestUrl;

    public QAndAListRequest(Context context) {
        mContext = context;
        mQueue = ((BbsApplication) mContext.getApplicationContext()).getQueue();
    }

    public void setResponseCallback(ResponseCallback responseCallback) {
        mResponseCallback = responseCallback;
    }

    public void setRequestParams(String type) {
        mRequestParams.put("type", type);
    }

    public void sendRequest(boolean isRefresh) {
        // Without network the callback is told and nothing is sent; mIsRefresh keeps its old
        // value.
        if (NetWorkStatusManager.getInstance(mContext).isNotNetworkConnected()) {
            if (mResponseCallback != null) {
                mResponseCallback.onNetWorkNotAvailable();
            }
        } else {
            mIsRefresh = isRefresh;
            String url;
            if (mIsRefresh) {
                url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.Q_AND_A_LIST),
                        new UriUtil.QueryBuilder(mRequestParams).build()).toString();
            } else {
                // Joins the remote authority with the saved next-page path.
                url = UriUtil.getRemoteAuthority().toString() + mQAndAListNextPageUrl;
            }
            // Calls for the URL already in flight are dropped; for example, reaching the list foot
            // twice before page 2 arrives sends page 2 once. After completion the field is "", so
            // the same URL can be requested again.
            if (!url.equals(mBeforeRequestUrl)) {
                mBeforeRequestUrl = url;
                sendRequest();
            }
        }
    }

    private void sendRequest() {
        // The flag is captured per request because another sendRequest can change mIsRefresh
        // before this response arrives; onResponse restores it before savePostList reads it.
        final boolean isRefresh = mIsRefresh;
        mQueue.add(new HasMoreListRequest(mBeforeRequestUrl, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mBeforeRequestUrl = "";
                mIsRefresh = isRefresh;
                // An empty body leads to no callback.
                if (!StringUtils.isEmpty(response)) {
                    // A parse failure is only logged and leads to no callback.
                    try {
                        savePostList(response);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mBeforeRequestUrl = "";
                if (mResponseCallback != null) {
                    mResponseCallback.onResponseFail(error.getMessage(), isRefresh);
                }
            }
        }));
    }

    public boolean hasNextPage() {
        return StringUtils.notEmpty(mQAndAListNextPageUrl);
    }

    /**
     * Gson reads the body as a JSON array of entries. A null or empty result changes nothing and
     * leads to no callback. A refresh clears the list first, so a 20-entry first page followed by
     * a 20-entry next page reports 40 entries with isRefresh false.
     */
    private void savePostList(String response) throws JSONException, JsonSyntaxException {
        List<QAndAInfoResult> tResultList = new Gson().fromJson(response,
                new TypeToken<List<QAndAInfoResult>>() {
                }.getType());
        if (tResultList != null && !tResultList.isEmpty()) {
            if (mIsRefresh) {
                mQAndAList.clear();
            }
            mQAndAList.addAll(tResultList);

            if (mResponseCallback != null) {
                mResponseCallback.onResponseSuccess(mQAndAList, mIsRefresh);
            }
        }
    }

    public List<QAndAInfoResult> getData() {
        return mQAndAList;
    }

    private class HasMoreListRequest extends CookieRequest {
        public HasMoreListRequest(String url, Map<String, String> cookies, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
            super(url, cookies, listener, errorListener);
        }

        //保存下一页的url
        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Volley runs this on its network thread before delivering the result, so the
            // next-page path is set before onResponse runs.
            saveNextPageUrlPostfix(response.headers);

            return super.parseNetworkResponse(response);
        }

        private void saveNextPageUrlPostfix(Map<String, String> headers) {
            // Link header: <next-page-url>; rel="next"
            String tNextPageLink = headers.get("Link");
            String nextPageLinkPostfixString = "";
            if (StringUtils.notEmpty(tNextPageLink)) {
                // The address of the next entry. For example, <abc>; rel="next" gives "abc".
                nextPageLinkPostfixString = UriUtil.getNextPageLink(tNextPageLink, "");
            }
            // Always overwritten, so a response without a Link header makes hasNextPage false.
            mQAndAListNextPageUrl = nextPageLinkPostfixString;
        }
    }
}
