// Stand-in for the sign-in SDK's outcome of a sign-in attempt: the account, or an error code
// (1 wrong password, 2 network, 3 server, 4 access denied, 5 captcha needed, 6 second step needed,
// 7 unknown account, 8 web confirmation needed, 9 device id, 10 SSL handshake).
package com.xiaomi.passport.data;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.MetaLoginData;

public class LoginResult {

    private final AccountInfo mAccountInfo;
    private final int mError;
    private final String mCaptchaUrl;
    private final String mNotificationUrl;

    public LoginResult(AccountInfo accountInfo, int error, String captchaUrl, String notificationUrl) {
        mAccountInfo = accountInfo;
        mError = error;
        mCaptchaUrl = captchaUrl;
        mNotificationUrl = notificationUrl;
    }

    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    public int getError() {
        return mError;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }

    /** The stand-in asks for no second step. */
    public String getStep1Token() {
        return null;
    }

    public MetaLoginData getMetaLoginDataStep2() {
        return null;
    }

    public String getNotificationUrl() {
        return mNotificationUrl;
    }
}
