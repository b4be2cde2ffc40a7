/*
 * Extends Volley's Request so that the body comes back as a String. Volley calls getHeaders and
 * getParams when it builds the request, parseNetworkResponse on a worker thread once the bytes
 * arrive, and then deliverResponse to hand the text to the listener; errors go to the error
 * listener passed to the superclass.
 */
package com.miui.miuibbs.provider.utility;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.miui.miuibbs.util.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * String request that sends the cookie map as a Cookie header and, for POST, the params as a
 * form body. Null cookies, params and listeners are allowed.
 */
public class CookieRequest extends Request<String> {

    private final Map<String, String> mParams;
    private final Map<String, String> mCookies;
    private final Response.Listener<String> mListener;

    public CookieRequest(String url, Map<String, String> cookies, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // GET carries no params, so no body is built.
        this(Method.GET, url, null, cookies, listener, errorListener);
    }

    public CookieRequest(int method, String url, Map<String, String> params, Map<String, String> cookies,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mParams = params;
        mCookies = cookies;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The superclass headers are copied into a new HashMap so that cookies can be added even
        // when the base map is unmodifiable.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        HttpUtil.addCookie(headers, mCookies);
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returning null makes Volley send no form body.
        if (mParams == null) return null;
        // Null values are left out, as UriUtil.QueryBuilder does, since a form cannot encode them.
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            if (entry.getValue() != null) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the Content-Type header, or is UTF-8 when none is given; an
            // unknown charset name falls back to the platform default below.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        // Cache headers are parsed so that Volley's cache keeps and reuses the text as the server
        // directs.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
