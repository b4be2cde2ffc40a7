// Stand-in for the account SDK's "wrong password" error; a captcha address when one is asked for.
package com.xiaomi.accountsdk.account.exception;

public class InvalidCredentialException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String mCaptchaUrl;

    public InvalidCredentialException(String detail, String captchaUrl) {
        super(detail);
        mCaptchaUrl = captchaUrl;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }
}
