// Stand-in for the microblog share SDK's request base class: every request carries a transaction id.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {

    public String transaction;

    public boolean checkArgs() {
        return true;
    }
}
