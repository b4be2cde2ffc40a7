/*
 * Fetches a forum section as JSON from a settable URL, sending the account cookie through the
 * application's shared Volley queue. It caches the reply string with RemoteLoader's default
 * provider and parses the cached text into a SectionInfo with Gson.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.provider.SectionInfo;
import com.miui.miuibbs.util.LogUtils;

public class SectionLoader extends RemoteLoader<String> {

    private RequestQueue mQueue;
    private String mUrl;
    /**
     * Volley replies go to onSuccessResponse, which caches the string and triggers the parsing
     * reload.
     */
    private Response.Listener<String> mResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            onSuccessResponse(response);
        }
    };
    /**
     * Errors go to onFailureResponse, which marks the next load to hit the network again.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onFailureResponse(error);
        }
    };

    public SectionLoader(Context context, String url) {
        super(context);
        // The application context must be a BbsApplication or this cast fails.
        mQueue = ((BbsApplication) context.getApplicationContext()).getQueue();
        mUrl = url;
    }

    @Override
    public void onRemoteLoad() {
        // The cookie lookup and queueing run on a new thread. mUrl is read when that thread runs,
        // so a setUrl made in between changes the request.
        new Thread() {
            @Override
            public void run() {
                CookieRequest request = new CookieRequest(
                        mUrl, BbsAccountManager.getInstance(getContext()).getAccountCookie(),
                        mResponseListener, mErrorListener);
                mQueue.add(request);
            }
        }.start();
    }

    @Override
    protected Object parseContent(String content) {
        Object result = null;
        if (content != null) {
            try {
                result = new Gson().fromJson(content, SectionInfo.class);
            } catch (JsonSyntaxException e) {
                LogUtils.errorReport("SectionLoader", null, null, null, content);
            }
        }
        return result;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(final String url) {
        // Takes effect on the next network request only.
        mUrl = url;
    }
}
