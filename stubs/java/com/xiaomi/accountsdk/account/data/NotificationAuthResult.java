// Stand-in for the account SDK's result of an identity check on a web page.
package com.xiaomi.accountsdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationAuthResult implements Parcelable {

    public String userId;
    public String serviceToken;
    public String pSecurity_ph;
    public String pSecurity_slh;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {userId, serviceToken, pSecurity_ph, pSecurity_slh});
    }

    public static final Creator<NotificationAuthResult> CREATOR = new Creator<NotificationAuthResult>() {
        @Override
        public NotificationAuthResult createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            NotificationAuthResult result = new NotificationAuthResult();
            result.userId = s[0];
            result.serviceToken = s[1];
            result.pSecurity_ph = s[2];
            result.pSecurity_slh = s[3];
            return result;
        }

        @Override
        public NotificationAuthResult[] newArray(int size) {
            return new NotificationAuthResult[size];
        }
    };
}
