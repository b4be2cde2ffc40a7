// Stand-in for the chat-app share SDK's API object.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean isWXAppInstalled();

    /** Sends a request to the chat app; false when it could not be sent. */
    boolean sendReq(BaseReq req);
}
