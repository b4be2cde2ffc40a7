/*
 * Fetches the user's daily credit figures for the ask-question screen. sendRequest reports
 * onNetWorkNotAvailable when offline. Otherwise an AsyncTask reads the account cookie in the
 * background, stores it in mCookie and queues a Volley CookieRequest for the
 * Q_AND_A_GET_DAILY_CREDIT path. Gson parses the JSON reply into AskQuestionDailyCreditResult,
 * which goes to onResponseSuccess, while parse and network errors go to onResponseFail. Set the
 * callback before sendRequest, or no outcome is reported.
 */
package com.miui.miuibbs.business.qanda.askquestion;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UriUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 发布问题界面每日积分请求
 */
public class AskQuestionDailyCreditRequest {
    private Context mContext;
    private RequestQueue mQueue;

    /**
     * Written in onPostExecute just before sendCreditRequest reads it, so each request carries the
     * cookie fetched for it.
     */
    private Map<String, String> mCookie;

    /**
     * May be null; every call site checks it, so outcomes are then dropped.
     */
    private ResponseCallback mResponseCallback;

    /**
     * Each sendRequest triggers at most one of these, and none when the cookie is null, the body
     * is empty or the parse gives null.
     */
    public interface ResponseCallback {
        void onResponseSuccess(AskQuestionDailyCreditResult result);

        void onResponseFail(String message);

        void onNetWorkNotAvailable();
    }

    public AskQuestionDailyCreditRequest(Context context) {
        mContext = context;
        // The cast requires the application context to be BbsApplication, else it throws
        // ClassCastException.
        mQueue = ((BbsApplication) mContext.getApplicationContext()).getQueue();
    }

    public void setResponseCallback(ResponseCallback responseCallback) {
        mResponseCallback = responseCallback;
    }

    public void sendRequest() {
        if (NetWorkStatusManager.getInstance(mContext).isNotNetworkConnected()) {
            if (mResponseCallback != null) {
                mResponseCallback.onNetWorkNotAvailable();
            }
        } else {
            getCookieRequest();
        }
    }

    /**
     * doInBackground reads the cookie off the main thread, and onPostExecute continues on the main
     * thread; a null cookie ends the request silently.
     */
    private void getCookieRequest() {
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                return BbsAccountManager.getInstance(mContext).getAccountCookie();
            }
            @Override
            protected void onPostExecute(Object o) {
                if(o != null){
                    // Unchecked cast of a raw Map, assumed to hold String keys and values.
                    mCookie = (Map)o;
                    sendCreditRequest();
                }
            }
        }.execute();
    }

    private void sendCreditRequest() {
        // The map stays empty, so the query adds no parameters.
        Map<String, String> tParamsMap = new HashMap<>();
        UriUtil.QueryBuilder queryBuilder = new UriUtil.QueryBuilder(tParamsMap);
        String tRequestUrl = ApiManager.getInstance().getPath(Path.Q_AND_A_GET_DAILY_CREDIT);

        String tFinalUrl = UriUtil.buildUri(tRequestUrl, queryBuilder.build()).toString();
        mQueue.add(new CookieRequest(tFinalUrl, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!StringUtils.isEmpty(response)) {
                    try {
                        dealResult(response);
                    } catch (JsonParseException | JSONException e) {
                        e.printStackTrace();
                        if (mResponseCallback != null) {
                            mResponseCallback.onResponseFail(e.getMessage());
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mResponseCallback != null) {
                    mResponseCallback.onResponseFail(error.getMessage());
                }
            }
        }));
    }

    /**
     * A new Gson maps the reply's fields onto the result class; a null result is not reported.
     */
    private void dealResult(String response) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        AskQuestionDailyCreditResult tResponseResult = gson.fromJson(response, AskQuestionDailyCreditResult.class);
        if (tResponseResult != null && mResponseCallback != null) {
            mResponseCallback.onResponseSuccess(tResponseResult);
        }
    }
}
