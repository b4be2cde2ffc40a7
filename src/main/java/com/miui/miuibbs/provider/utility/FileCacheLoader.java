/*
 * Gives a SoapLoader a FileCacheProvider over the given file, so each subclass supplies only the
 * URL, the cache file and parseContent.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.miui.miuibbs.utility.FileCacheProvider;

import java.io.File;

/**
 * Remote loader whose raw response is kept in a file, so a load within a week of the last write
 * reads the file instead of the network.
 */
public abstract class FileCacheLoader extends SoapLoader {

    public FileCacheLoader(Context context, String url, File cache) {
        super(context, url);
        // The transformer is the identity both ways: the file holds the raw response text, and
        // cached text goes through the same parseContent as fresh text.
        setCacheProvider(new FileCacheProvider<String>(cache, new FileCacheProvider.Transformer<String>() {
            @Override
            public String deserialize(String raw) {
                return raw;
            }

            @Override
            public String serialize(String content) {
                return content;
            }
        }));
    }
}
