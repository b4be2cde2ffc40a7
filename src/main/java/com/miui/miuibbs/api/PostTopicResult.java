/*
 * Extends BizResult, so callers check success as for any BizResult before reading tid or pid.
 */
package com.miui.miuibbs.api;

/**
 * Result of posting a topic or a reply: the topic id and, for a reply, the new post id.
 */
public class PostTopicResult extends BizResult {
    private String tid;
    public String pid;

    public String getTid() {
        return tid;
    }
}
