/*
 * Holds a single value in memory; a null value counts as no cache, and every write, including
 * null, replaces the old value and reports success.
 */
package com.miui.miuibbs.utility;

public class SimpleCacheProvider<T> implements ICacheProvider<T> {
    private T mCache;

    @Override
    public boolean isCacheAvailable() {
        return mCache != null;
    }

    @Override
    public T readCache() {
        return mCache;
    }

    @Override
    public boolean writeCache(T newCache) {
        mCache = newCache;
        return true;
    }
}
