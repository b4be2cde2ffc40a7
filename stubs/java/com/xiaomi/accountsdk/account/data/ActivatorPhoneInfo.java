// Stand-in for the account SDK's activated SIM number of one slot.
package com.xiaomi.accountsdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ActivatorPhoneInfo implements Parcelable {

    public String phone;
    public int slotId;
    public String copyWriter;
    public String operatorLink;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(phone);
        out.writeInt(slotId);
        out.writeString(copyWriter);
        out.writeString(operatorLink);
    }

    public static final Creator<ActivatorPhoneInfo> CREATOR = new Creator<ActivatorPhoneInfo>() {
        @Override
        public ActivatorPhoneInfo createFromParcel(Parcel in) {
            ActivatorPhoneInfo info = new ActivatorPhoneInfo();
            info.phone = in.readString();
            info.slotId = in.readInt();
            info.copyWriter = in.readString();
            info.operatorLink = in.readString();
            return info;
        }

        @Override
        public ActivatorPhoneInfo[] newArray(int size) {
            return new ActivatorPhoneInfo[size];
        }
    };
}
