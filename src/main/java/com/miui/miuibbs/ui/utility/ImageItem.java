/*
 * Holds one picture as a file path plus a byte size, built from a media store cursor row, from a
 * bare path or from a Parcel. The Parcel layout is the path, then the size, so writeToParcel and
 * the Parcel constructor must keep that order. Equality and hashing look only at the path, so an
 * item built from a cursor and one built from the same path match in sets and lists.
 */
package com.miui.miuibbs.ui.utility;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * A picture from the media store: its file path and size. Two items are equal when their paths
 * are.
 */
public class ImageItem implements Parcelable {

    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };

    private String mData;
    private long mSize;

    /**
     * Reads the current row of a MediaStore images cursor; throws if it lacks the data or size
     * column.
     */
    public ImageItem(Cursor cursor) {
        mData = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        // The size is kept in bytes; getSize converts it on each call.
        mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
    }

    /**
     * A picture known by its file path only, as the image picker returns it.
     */
    public ImageItem(String data) {
        // The size stays 0 here, so getSize reports 0 MB for items built from a path.
        mData = data;
    }

    protected ImageItem(Parcel in) {
        mData = in.readString();
        // The read order must match writeToParcel: the string first, then the long.
        mSize = in.readLong();
    }

    /**
     * The file path.
     */
    public String getData() {
        return mData;
    }

    /**
     * The size in MB, e.g. 1.5 for 1572864 bytes.
     */
    public float getSize() {
        // Float division keeps fractions, so files under 1 MB do not truncate to 0, e.g. 524288
        // bytes gives 0.5.
        return mSize / 1024f / 1024f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mData);
        dest.writeLong(mSize);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImageItem that = (ImageItem) o;
        // Two null paths count as equal, which agrees with hashCode giving 0 for null.
        return mData == null ? that.mData == null : mData.equals(that.mData);
    }

    @Override
    public int hashCode() {
        return mData == null ? 0 : mData.hashCode();
    }
}
