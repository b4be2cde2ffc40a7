/*
 * Base for loaders that fetch a string over the shared Volley queue with the account cookie
 * attached. It routes replies and errors into RemoteLoader's cache-then-reload cycle. Subclasses
 * supply the starting URL and parseContent.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;

public abstract class SoapLoader extends RemoteLoader<String> {

    /**
     * Lets a subclass pass a server-side error message back to its caller.
     */
    public interface ErrorCallback {
        void onErrorCallback(String errorMsg);
    }

    private final RequestQueue mQueue;
    private String mUrl;
    /**
     * Replies are cached by onSuccessResponse before any parsing happens.
     */
    private Response.Listener<String> mResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            onSuccessResponse(response);
        }
    };
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onFailureResponse(error);
        }
    };

    public SoapLoader(Context context, String url) {
        super(context);
        // Requires the application context to be a BbsApplication.
        mQueue = ((BbsApplication) context.getApplicationContext()).getQueue();
        mUrl = url;
    }

    public void setUrl(final String url) {
        // Used by subclasses such as ReplyPostLoader before calling remoteLoad.
        mUrl = url;
    }

    @Override
    public void onRemoteLoad() {
        // mUrl is read when the thread runs, not when onRemoteLoad is called.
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
}
