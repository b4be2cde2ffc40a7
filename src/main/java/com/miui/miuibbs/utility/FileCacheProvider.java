/*
 * Cache of one value in one file. An entry counts as valid while the file exists and its
 * last-modified time is younger than the limit, which defaults to seven days. A Transformer
 * converts the value to and from the string written by Util.writeFile and read by Util.readFile.
 */
package com.miui.miuibbs.utility;

import java.io.File;
import java.io.IOException;

public class FileCacheProvider<T> implements ICacheProvider<T> {

    private final File mCache;
    private final Transformer<T> mTransformer;
    private final long mLimit;

    public FileCacheProvider(File cache, Transformer<T> transformer) {
        // 7 * 24 * 60 * 60 * 1000L = 604,800,000 ms; the L suffix keeps the product in long
        // arithmetic.
        this(cache, transformer, 7 * 24 * 60 * 60 * 1000L);
    }

    public FileCacheProvider(File cache, Transformer<T> transformer, long limitMillis) {
        mCache = cache;
        mTransformer = transformer;
        mLimit = limitMillis;
    }

    @Override
    public boolean isCacheAvailable() {
        // Age comes from the file's modification time, so each writeCache restarts the validity
        // window.
        return (mCache.exists() && System.currentTimeMillis() - mCache.lastModified() < mLimit);
    }

    @Override
    public T readCache() {
        // Returns null when the file is missing, expired or unreadable, and also when deserialize
        // returns null, so callers cannot tell these cases apart.
        try {
            if (isCacheAvailable()) {
                return mTransformer.deserialize(Util.readFile(mCache));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean writeCache(T t) {
        try {
            // Returns false only on IOException; any runtime exception from serialize propagates.
            Util.writeFile(mCache, mTransformer.serialize(t));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public interface Transformer<T> {
        public T deserialize(String raw);
        public String serialize(T t);
    }
}
