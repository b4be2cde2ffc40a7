/*
 * Holds the outcome of one request: either a parsed result with its cache entry, or an error, and
 * the factories never fill both. Listener defines start, success, error and finish callbacks.
 * SimpleListener stubs all four, so callers override only the ones they need.
 */
package com.garratia.volley;

public class Response<T> {


    public interface Listener<T> {

        void onStart();

        void onSuccess(T response, boolean isFromCache);

        void onError(VolleyError error);

        void onFinish();
    }


    public static class SimpleListener<T> implements Listener<T> {

        public void onStart() {
        }

        public void onSuccess(T response, boolean isFromCache) {
        }

        public void onError(VolleyError error) {
        }

        public void onFinish() {
        }
    }


    /**
     * Leaves error null, so isSuccess is true even when result is null.
     */
    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response(result, cacheEntry);
    }


    public static <T> Response<T> error(VolleyError error) {
        return new Response(error);
    }


    public final T result;


    public final Cache.Entry cacheEntry;

    public final VolleyError error;

    /**
     * Unlike the final fields, these flags are mutable, start as false and are not set by either
     * factory.
     */
    public boolean intermediate = false;

    public boolean isResponseFromCache = false;

    public boolean isSuccess() {
        return error == null;
    }

    private Response(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    private Response(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
