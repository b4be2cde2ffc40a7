// Stand-in for the account SDK's "captcha needed" error and the captcha address.
package com.xiaomi.accountsdk.account.exception;

public class NeedCaptchaException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String mCaptchaUrl;

    public NeedCaptchaException(String detail, String captchaUrl) {
        super(detail);
        mCaptchaUrl = captchaUrl;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }
}
