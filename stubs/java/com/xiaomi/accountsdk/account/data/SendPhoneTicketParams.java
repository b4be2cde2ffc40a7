// Stand-in for the account SDK's parameters of a request to send an SMS code.
// No server of the stand-in reads them, so they are only built.
package com.xiaomi.accountsdk.account.data;

public class SendPhoneTicketParams {

    public static class Builder {

        public Builder phone(String phone) {
            return this;
        }

        public Builder phoneHashActivatorToken(ActivatorPhoneInfo activatorPhoneInfo) {
            return this;
        }

        public Builder serviceId(String serviceId) {
            return this;
        }

        public Builder captchaCode(String captchaCode, String ick) {
            return this;
        }

        public Builder region(String region) {
            return this;
        }

        public SendPhoneTicketParams build() {
            return new SendPhoneTicketParams();
        }
    }
}
