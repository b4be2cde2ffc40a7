/*
 * Passes a null error callback, so a server error object yields only a null result.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

/**
 * Post loader of the english build: the same request as PostLoader, without an error callback.
 */
public class PostLoaderDelegate extends PostLoader {

    public PostLoaderDelegate(Context context, String tid, String pid) {
        super(context, tid, pid, null);
    }
}
