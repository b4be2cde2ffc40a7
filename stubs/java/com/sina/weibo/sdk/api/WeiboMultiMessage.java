// Stand-in for the microblog share SDK's message: text and an optional image.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;

    public boolean checkArgs() {
        if (textObject == null && imageObject == null) {
            return false;
        }
        return (textObject == null || textObject.checkArgs())
                && (imageObject == null || imageObject.checkArgs());
    }
}
