// Stand-in for the account SDK's parameters of a query about a phone number's account.
// No server of the stand-in reads them, so they are only built.
package com.xiaomi.accountsdk.account.data;

public class QueryPhoneInfoParams {

    public static class Builder {

        public Builder phoneHashActivatorToken(ActivatorPhoneInfo activatorPhoneInfo) {
            return this;
        }

        public Builder phoneTicket(String phone, String ticket) {
            return this;
        }

        public QueryPhoneInfoParams build() {
            return new QueryPhoneInfoParams();
        }
    }
}
