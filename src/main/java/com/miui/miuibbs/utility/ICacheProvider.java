/*
 * Contract for a single-value cache: an availability check, a read that may return null, and a
 * write that reports success.
 */
package com.miui.miuibbs.utility;

public interface ICacheProvider<T> {
    public boolean isCacheAvailable();

    public T readCache();

    public boolean writeCache(T t);

}
