// Stand-in for the account SDK's parameters of a check whether a phone number may register.
// No server of the stand-in reads them, so they are only built.
package com.xiaomi.accountsdk.account.data;

import android.app.Application;

public class CheckRegPhoneParams {

    public static class Builder {

        public Builder phoneTicket(String phone, String ticket) {
            return this;
        }

        public Builder activatedPhone(String hashedSimId, String vKey2, String vKey2Nonce) {
            return this;
        }

        public Builder deviceId(String deviceId) {
            return this;
        }

        public Builder region(String region) {
            return this;
        }

        public Builder application(Application application) {
            return this;
        }

        public CheckRegPhoneParams build() {
            return new CheckRegPhoneParams();
        }
    }
}
