// Stand-in for the account SDK's answer about a phone number: whether it is registered, and to whom.
package com.xiaomi.accountsdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterUserInfo implements Parcelable {

    public enum RegisterStatus {
        STATUS_NOT_REGISTERED, STATUS_USED_POSSIBLY_RECYCLED, STATUS_REGISTERED_NOT_RECYCLED
    }

    public RegisterStatus status;
    public String userId;
    public String userName;
    public String maskedUserId;
    public String avatarAddress;
    public String ticketToken;
    public String phone;

    public RegisterUserInfo() {
    }

    public String getUserId() {
        return userId;
    }

    public String getAvartarAddress() {
        return avatarAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status == null ? -1 : status.ordinal());
        out.writeStringArray(new String[] {userId, userName, maskedUserId, avatarAddress, ticketToken, phone});
    }

    public static final Creator<RegisterUserInfo> CREATOR = new Creator<RegisterUserInfo>() {
        @Override
        public RegisterUserInfo createFromParcel(Parcel in) {
            RegisterUserInfo info = new RegisterUserInfo();
            int status = in.readInt();
            info.status = status < 0 ? null : RegisterStatus.values()[status];
            String[] s = in.createStringArray();
            info.userId = s[0];
            info.userName = s[1];
            info.maskedUserId = s[2];
            info.avatarAddress = s[3];
            info.ticketToken = s[4];
            info.phone = s[5];
            return info;
        }

        @Override
        public RegisterUserInfo[] newArray(int size) {
            return new RegisterUserInfo[size];
        }
    };
}
