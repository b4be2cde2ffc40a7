/*
 * Request that sends an optional JSON body and parses the reply as a JSONObject, accepting only
 * string or object bodies. The constructors turn the body into a string or null for JsonRequest.
 * Parsing returns either the object with cache metadata from the headers or a ParseError.
 */
package com.garratia.volley.toolbox;

import com.garratia.volley.NetworkResponse;
import com.garratia.volley.ParseError;
import com.garratia.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends JsonRequest<JSONObject> {

    public JsonObjectRequest(String url, Response.Listener<JSONObject> listener) {
        this(0, url, (String) null, listener);
    }

    public JsonObjectRequest(int method, String url, String jsonRequest,
                             Response.Listener<JSONObject> listener) {
        super(method, url, jsonRequest, listener);
    }

    public JsonObjectRequest(int method, String url, Response.Listener<JSONObject> listener) {
        super(method, url, (String) null, listener);
    }

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<JSONObject> listener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener);
    }

    public JsonObjectRequest(String url, JSONObject jsonRequest,
                             Response.Listener<JSONObject> listener) {
        // The method is chosen from the body: null gives 0, otherwise 1, so a non-null object is
        // always sent with method 1.
        this(jsonRequest == null ? 0 : 1, url, jsonRequest, listener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            // An unknown charset name makes the String constructor throw
            // UnsupportedEncodingException, which is caught below as a ParseError.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }
}
