package com.miui.miuibbs.provider;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckStatusInfo implements Parcelable {

    /**
     * These are String values, so any check against them needs equals.
     */
    public static final String ZERO = "0";
    public static final String STATUS_CHECKED = "1";

    private String rich;
    private String checkSign;
    private String lxtimes;
    private WeekSignInfo[] weekSignInfo;
    private CopyRight copyright;
    private Award award;
    /**
     * Reads rich, checkSign and lxtimes in exactly the order writeToParcel writes them. Changing
     * the order in one method without the other would swap the values.
     */
    protected CheckStatusInfo(Parcel in) {
        this.rich = in.readString();
        this.checkSign = in.readString();
        this.lxtimes = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.rich);
        dest.writeString(this.checkSign);
        dest.writeString(this.lxtimes);
    }

    /**
     * Android needs this static CREATOR to rebuild instances from a parcel. It uses the protected
     * Parcel constructor.
     */
    public static final Creator<CheckStatusInfo> CREATOR = new Creator<CheckStatusInfo>() {
        @Override
        public CheckStatusInfo createFromParcel(Parcel in) {
            return new CheckStatusInfo(in);
        }

        @Override
        public CheckStatusInfo[] newArray(int size) {
            return new CheckStatusInfo[size];
        }
    };

    public String getLxtimes() {
        return this.lxtimes;
    }
    public String getRich() {
        return this.rich;
    }
    public String getCheckSign() {
        return this.checkSign;
    }
    public Award getAward() {
        return this.award;
    }
    public WeekSignInfo[] getWeekSignInfo() {
        return this.weekSignInfo;
    }
    public CopyRight getCopyright() {
        return copyright;
    }

    public class WeekSignInfo {
        private String sign;
        private String date;
        private String rich;
        private String credit;
        public String getSign() {
            return this.sign;
        }
        public String getDate() {
            return this.date;
        }
        public String getRich() {
            return this.rich;
        }
        public String getCredit() {
            return this.credit;
        }
    }
    public class Award {
        private String rich;
        private String credit;
        private String rank;
        public String getRich() {
            return this.rich;
        }
        public String getCredit() {
            return this.credit;
        }
        public String getRank() {
            return this.rank;
        }
    }
    public class CopyRight {
        private String word;
        private String button;
        private String url;
        public String getWord() {
            return this.word;
        }
        public String getButton() {
            return this.button;
        }
        public String getUrl() {
            return this.url;
        }
    }
    /**
     * This is the only setter. checkSign is one of the three parceled fields, so a changed value
     * survives writeToParcel.
     */
    public void setCheckSign(String checkSign) {
        this.checkSign = checkSign;
    }
}
