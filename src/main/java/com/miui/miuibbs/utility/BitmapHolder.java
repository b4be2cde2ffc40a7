/*
 * Declares what a thumbnail target provides and receives: a content resolver, its thumbnail size,
 * and callbacks for a loaded bitmap, default image or failure.
 */
package com.miui.miuibbs.utility;

import android.content.ContentResolver;
import android.graphics.Bitmap;

public interface BitmapHolder {
    public ContentResolver getResolver();
    public int getThumbnailWidth();
    public int getThumbnailHeight();
    public boolean bitmapSetToDefault();
    public void setThumbnail(Bitmap thumbnail);
    public void setThumbnailToDefault();
    public void thumbnailLoadFailed();
}
