// Stand-in for the chat-app share SDK's request base class: every request carries a transaction id.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;

    /** Whether the request holds what it needs to be sent. */
    public boolean checkArgs() {
        return true;
    }
}
