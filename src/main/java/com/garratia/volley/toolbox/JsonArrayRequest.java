/*
 * Request that sends an optional JSON body and parses the reply as a JSONArray. The constructors
 * turn every body form (string, array or object) into a string or null before handing it to
 * JsonRequest. The url-only forms pick the method from whether a body exists. parseNetworkResponse
 * decodes the bytes with the charset taken from the headers and wraps the array with cache
 * metadata, or returns a ParseError.
 */
package com.garratia.volley.toolbox;

import com.garratia.volley.NetworkResponse;
import com.garratia.volley.ParseError;
import com.garratia.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayRequest extends JsonRequest<JSONArray> {

    public JsonArrayRequest(String url, Response.Listener<JSONArray> listener) {
        // Defaults to method 0 with no body; the String cast selects the String overload, since a
        // bare null would be ambiguous between overloads.
        this(0, url, (String) null, listener);
    }

    public JsonArrayRequest(int method, String url, String jsonRequest,
                            Response.Listener<JSONArray> listener) {
        super(method, url, jsonRequest, listener);
    }

    public JsonArrayRequest(int method, String url, Response.Listener<JSONArray> listener) {
        super(method, url, (String) null, listener);
    }

    public JsonArrayRequest(int method, String url, JSONArray jsonRequest,
                            Response.Listener<JSONArray> listener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener);
    }

    public JsonArrayRequest(int method, String url, JSONObject jsonRequest,
                            Response.Listener<JSONArray> listener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener);
    }

    public JsonArrayRequest(String url, JSONArray jsonRequest,
                            Response.Listener<JSONArray> listener) {
        // A null array picks method 0 and any other picks 1; for example, new JSONArray().put(5)
        // is sent as the body [5] with method 1.
        this(jsonRequest == null ? 0 : 1, url, jsonRequest,
                listener);
    }

    public JsonArrayRequest(String url, JSONObject jsonRequest,
                            Response.Listener<JSONArray> listener) {
        this(jsonRequest == null ? 0 : 1, url, jsonRequest,
                listener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        Response<JSONArray> result;
        try {
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
            // A body that is valid JSON but not an array, such as {}, throws JSONException and
            // becomes a ParseError.
            result = Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }
}
