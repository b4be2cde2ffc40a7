// Stand-in for the chat-app share SDK's message: title, description, thumbnail bytes and the
// shared object.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    /** The object a message shares (a web page, an image, ...). */
    public interface IMediaObject {
        boolean checkArgs();
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
