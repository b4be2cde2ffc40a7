/*
 * Holds an array of words and an array of topics, each read through a getter.
 */
package com.miui.miuibbs.search;

import com.miui.miuibbs.provider.Topic;

public class SearchHotContent {
    private String[] word;
    private Topic[] thread;

    public String[] getWord() {
        return word;
    }

    public Topic[] getThread() {
        return thread;
    }
}
