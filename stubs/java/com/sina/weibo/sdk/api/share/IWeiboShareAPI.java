// Stand-in for the microblog share SDK's API object.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

    boolean isWeiboAppInstalled();

    boolean registerApp();

    /** Passes a response carried by the intent to the handler; false if it carries none. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

    /** Sends a request to the microblog app; false when it could not be sent. */
    boolean sendRequest(Activity activity, BaseRequest request);
}
