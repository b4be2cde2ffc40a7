/*
 * Adapts index-recommend cursor rows to four layouts through RecommendListViewHolder. The type
 * comes from the ad-type column first, then from the shape of the image column. newView builds the
 * holder for that type, and bindView reuses the type the holder recorded instead of reading the
 * cursor again.
 */
package com.miui.miuibbs.fragment;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.miui.miuibbs.provider.IndexRecommendInfo;
import com.miui.miuibbs.util.StringUtils;

public class IndexRecommendAdapter extends CursorAdapter {
    private static final int BIG_PICTURE_TYPE = 0;
    private static final int ONE_PICTURE_TYPE = 1;
    private static final int MORE_PICTURE_TYPE = 2;
    public static final int AD_TYPE = 3;
    private static final int TYPE_COUNT = 4;

    public IndexRecommendAdapter(Context context) {
        super(context, null, 0);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    private int getItemViewType(Cursor cursor) {
        int tType;
        // Both columns must exist in the cursor; the image column must also be non-null for non-ad
        // rows.
        String tAdType = cursor.getString(cursor.getColumnIndex(IndexRecommendInfo.AD_TYPE));
        String tImage = cursor.getString(cursor.getColumnIndex(IndexRecommendInfo.IMAGE));
        if (StringUtils.notEmpty(tAdType)) {
            tType = AD_TYPE;
        } else {
            // An image value starting with "@" is one picture, checked before splitting.
            // Otherwise, for example, "a\r\nb" splits into two parts and gives MORE_PICTURE_TYPE,
            // while "a" gives BIG_PICTURE_TYPE.
            if (tImage.startsWith("@")) {
                tType = ONE_PICTURE_TYPE;
            } else {
                String[] tImgArr = tImage.split("\\r\\n");
                if (tImgArr.length > 1) {
                    tType = MORE_PICTURE_TYPE;
                } else {
                    tType = BIG_PICTURE_TYPE;
                }
            }
        }
        return tType;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor tCursor = (Cursor) getItem(position);
        return getItemViewType(tCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int tType = getItemViewType(cursor);
        RecommendListViewHolder holder = new RecommendListViewHolder();
        return holder.setHolder(null, context, parent, tType);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final IndexRecommendInfo tInfo = new IndexRecommendInfo(cursor);
        RecommendListViewHolder tHolder = (RecommendListViewHolder) view.getTag();
        // The type is taken from the holder, which set it when the view was built, so it always
        // matches the inflated layout.
        int tType = tHolder.mType;
        tHolder.updateData(context, tHolder, tInfo, tType);
    }

}
