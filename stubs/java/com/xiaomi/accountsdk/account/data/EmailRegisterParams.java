// Stand-in for the account SDK's parameters of a registration by e-mail.
package com.xiaomi.accountsdk.account.data;

import android.app.Application;

public class EmailRegisterParams {

    public final String email;
    public final String password;
    public final String captchaCode;
    public final String captchaIck;
    public final String region;

    private EmailRegisterParams(Builder builder) {
        email = builder.mEmail;
        password = builder.mPassword;
        captchaCode = builder.mCaptchaCode;
        captchaIck = builder.mCaptchaIck;
        region = builder.mRegion;
    }

    public static class Builder {
        private String mEmail;
        private String mPassword;
        private String mCaptchaCode;
        private String mCaptchaIck;
        private String mRegion;

        public Builder email(String email) {
            mEmail = email;
            return this;
        }

        public Builder password(String password) {
            mPassword = password;
            return this;
        }

        public Builder captchaCode(String captchaCode, String ick) {
            mCaptchaCode = captchaCode;
            mCaptchaIck = ick;
            return this;
        }

        public Builder application(Application application) {
            return this;
        }

        public Builder region(String region) {
            mRegion = region;
            return this;
        }

        public EmailRegisterParams build() {
            return new EmailRegisterParams(this);
        }
    }
}
