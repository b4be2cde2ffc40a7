// Stand-in for the chat-app share SDK's "send message" request: a message plus the scene (chat or
// timeline) it goes to.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {

        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene = WXSceneSession;

        @Override
        public boolean checkArgs() {
            return message != null
                    && (message.mediaObject == null || message.mediaObject.checkArgs());
        }
    }
}
