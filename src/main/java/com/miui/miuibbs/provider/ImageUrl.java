/*
 * Holds small, big and original-size image URLs, the original's size text, and a flag for whether
 * the original is shown, and passes them through an Android Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, because Parcel values are read back by position.
 * CREATOR is the hook Android uses to rebuild instances and arrays.
 */
package com.miui.miuibbs.provider;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageUrl implements Parcelable {
    private String mSmallImageUrl;
    private String mBigImageUrl;
    private String mOriImageUrl;
    private String mOriSize;
    /**
     * Starts false on construction and changes only through setShowOri; getIsLoadOri returns it.
     */
    private boolean mIsShowOri;

    public ImageUrl(String smallImageUrl, String bigImageUrl, String oriImageUrl, String oriSize){
        mSmallImageUrl = smallImageUrl;
        mBigImageUrl = bigImageUrl;
        mOriImageUrl = oriImageUrl;
        mOriSize = oriSize;
    }

    public String getSmallImageUrl(){
        return mSmallImageUrl;
    }

    public String getBigImageUrl(){
        return mBigImageUrl;
    }

    public String getOriImageUrl(){
        return mOriImageUrl;
    }

    public boolean getIsLoadOri(){
        return mIsShowOri;
    }

    public String getOriSize(){
        return mOriSize;
    }

    public void setShowOri(boolean showOri){
        mIsShowOri = showOri;
    }

    /**
     * Returns 0 because the object holds no file descriptors.
     */
    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSmallImageUrl);
        dest.writeString(mBigImageUrl);
        dest.writeString(mOriImageUrl);
        dest.writeString(mOriSize);
        // Parcel has no boolean write here, so the flag goes out as a byte, 1 or 0.
        dest.writeByte((byte)(mIsShowOri? 1 : 0));
    }

    /**
     * Reads in exactly the order writeToParcel writes: three URLs, the size, then the flag byte,
     * where any non-zero value means true.
     */
    protected ImageUrl(Parcel in) {
        mSmallImageUrl = in.readString();
        mBigImageUrl = in.readString();
        mOriImageUrl = in.readString();
        mOriSize = in.readString();
        mIsShowOri = (in.readByte() !=0);
    }

    public static final Creator<ImageUrl> CREATOR = new Creator<ImageUrl>() {
        @Override
        public ImageUrl createFromParcel(Parcel in) {
            return new ImageUrl(in);
        }

        @Override
        public ImageUrl[] newArray(int size) {
            return new ImageUrl[size];
        }
    };
}
