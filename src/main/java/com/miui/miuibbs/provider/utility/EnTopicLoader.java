/*
 * Adds nothing to TopicLoader: the constructor forwards the context, topic id and error callback
 * unchanged, so loading and parsing match it exactly.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

/**
 * Topic loader of the english build. It sends the same request as TopicLoader and parses the
 * same {error, data} answer.
 */
public class EnTopicLoader extends TopicLoader {

    public EnTopicLoader(Context context, String tid, ErrorCallback errorCallback) {
        super(context, tid, errorCallback);
    }
}
