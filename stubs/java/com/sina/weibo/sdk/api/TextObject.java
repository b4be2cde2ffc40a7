// Stand-in for the microblog share SDK's text object: the text of a post.
package com.sina.weibo.sdk.api;

public class TextObject {

    public String text;

    public boolean checkArgs() {
        return text != null && !text.isEmpty();
    }
}
