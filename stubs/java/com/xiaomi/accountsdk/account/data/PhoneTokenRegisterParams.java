// Stand-in for the account SDK's parameters of a registration by phone: number, ticket, password.
package com.xiaomi.accountsdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneTokenRegisterParams implements Parcelable {

    public final String phone;
    public final String ticketToken;
    public final String password;

    private PhoneTokenRegisterParams(Builder builder) {
        phone = builder.mPhone;
        ticketToken = builder.mTicketToken;
        password = builder.mPassword;
    }

    /** A builder holding the given parameters (none for null). */
    public static Builder copyFrom(PhoneTokenRegisterParams params) {
        Builder builder = new Builder();
        if (params != null) {
            builder.phoneTicketToken(params.phone, params.ticketToken).password(params.password);
        }
        return builder;
    }

    public static class Builder {
        private String mPhone;
        private String mTicketToken;
        private String mPassword;

        public Builder phoneTicketToken(String phone, String ticketToken) {
            mPhone = phone;
            mTicketToken = ticketToken;
            return this;
        }

        public Builder password(String password) {
            mPassword = password;
            return this;
        }

        public PhoneTokenRegisterParams build() {
            return new PhoneTokenRegisterParams(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {phone, ticketToken, password});
    }

    public static final Creator<PhoneTokenRegisterParams> CREATOR = new Creator<PhoneTokenRegisterParams>() {
        @Override
        public PhoneTokenRegisterParams createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            return new Builder().phoneTicketToken(s[0], s[1]).password(s[2]).build();
        }

        @Override
        public PhoneTokenRegisterParams[] newArray(int size) {
            return new PhoneTokenRegisterParams[size];
        }
    };
}
