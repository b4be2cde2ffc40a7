// Stand-in for the account SDK's parameters of a sign-in by phone number and SMS ticket.
// No server of the stand-in reads them, so they are only built.
package com.xiaomi.accountsdk.account.data;

public class PhoneTicketLoginParams {

    public static class Builder {

        public Builder phoneTicketToken(String phone, String ticketToken) {
            return this;
        }

        public Builder activatorPhoneTicket(ActivatorPhoneInfo activatorPhoneInfo, String ticket) {
            return this;
        }

        public PhoneTicketLoginParams build() {
            return new PhoneTicketLoginParams();
        }
    }
}
