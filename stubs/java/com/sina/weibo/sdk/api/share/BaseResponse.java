// Stand-in for the microblog share SDK's response: a result code (0 success, 1 cancelled, 2 failed),
// a message and the transaction it answers. It travels as extras of the Intent that comes back.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public class BaseResponse {

    public static final String EXTRA_ERR_CODE = "share_response_code";
    public static final String EXTRA_ERR_MSG = "share_response_message";
    public static final String EXTRA_TRANSACTION = "share_response_transaction";

    public int errCode;
    public String errMsg;
    public String transaction;

    /** Writes this response into the extras of an Intent. */
    public Intent toIntent(Intent intent) {
        return intent.putExtra(EXTRA_ERR_CODE, errCode)
                .putExtra(EXTRA_ERR_MSG, errMsg)
                .putExtra(EXTRA_TRANSACTION, transaction);
    }

    /** Reads a response from an Intent, or returns null if it carries none. */
    static BaseResponse fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return null;
        }
        BaseResponse response = new BaseResponse();
        response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 2);
        response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
        response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        return response;
    }
}
