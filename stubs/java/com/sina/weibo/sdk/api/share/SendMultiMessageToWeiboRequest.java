// Stand-in for the microblog share SDK's "post this message" request.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {

    public WeiboMultiMessage multiMessage;

    @Override
    public boolean checkArgs() {
        return multiMessage != null && multiMessage.checkArgs();
    }
}
