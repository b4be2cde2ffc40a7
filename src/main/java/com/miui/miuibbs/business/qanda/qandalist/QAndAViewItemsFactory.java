/*
 * Keeps one item-view handler per list layout in a lazily created singleton, keyed by the types 0
 * to 3. The adapter asks getItemViewType for an entry's layout, then newView and bindView forward
 * to the handler stored under that type. The handlers are shared by every list, so the fragment
 * type is set on a handler just before each bind. clear empties the map and drops the singleton,
 * so the next getInstance builds a fresh one.
 */
package com.miui.miuibbs.business.qanda.qandalist;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.miui.miuibbs.business.qanda.qandalist.itemview.AdViewItem;
import com.miui.miuibbs.business.qanda.qandalist.itemview.MorePicsViewItem;
import com.miui.miuibbs.business.qanda.qandalist.itemview.OnlyTitleViewItem;
import com.miui.miuibbs.business.qanda.qandalist.itemview.RightOnePicViewItem;

public class QAndAViewItemsFactory {

    private SparseArray<QAndABaseViewItemImpl> mItemViews;

    private static final int TYPE_RIGHT_ONE_PICTURE = 0;
    private static final int TYPE_MORE_PICTURE = 1;
    private static final int TYPE_AD = 2;
    private static final int TYPE_ONLY_TITLE = 3;

    private static QAndAViewItemsFactory sInstance;


    private QAndAViewItemsFactory(){
        mItemViews = new SparseArray<QAndABaseViewItemImpl>();
        mItemViews.put(TYPE_RIGHT_ONE_PICTURE, new RightOnePicViewItem());
        mItemViews.put(TYPE_MORE_PICTURE, new MorePicsViewItem());
        mItemViews.put(TYPE_AD, new AdViewItem());
        mItemViews.put(TYPE_ONLY_TITLE, new OnlyTitleViewItem());
    }

    /**
     * There is no locking; the instance is created on the first call.
     */
    public static QAndAViewItemsFactory getInstance(){
        if(sInstance == null){
            sInstance = new QAndAViewItemsFactory();
        }
        return sInstance;
    }

    /**
     * Gives 4 after construction, matching keys 0 to 3, which ListView needs to lie below the
     * count.
     */
    int getViewTypeCount() {
        return mItemViews.size();
    }

    int getItemViewType(QAndAInfoResult qAndAInfoResult) {
        // Order matters: ad first, then title-only (also a question without a recommended
        // answer), then exactly one image gives the right-picture layout. Zero or several images
        // use the multi-picture layout. A missing imgUrls list counts as zero images.
        int tItemType = TYPE_MORE_PICTURE;
        if (qAndAInfoResult.isAdType()) {
            tItemType = TYPE_AD;
        } else if (qAndAInfoResult.recommendAnswer == null || qAndAInfoResult.isOnlyTitle()) {
            tItemType = TYPE_ONLY_TITLE;
        } else if (qAndAInfoResult.recommendAnswer.imgUrls != null
                && qAndAInfoResult.recommendAnswer.imgUrls.size() == 1) {
            tItemType = TYPE_RIGHT_ONE_PICTURE;
        }
        return tItemType;
    }

    protected View newView(Context context, ViewGroup parent, int type) {
        // An unknown type gives null instead of a view.
        if (mItemViews.get(type) != null) {
            return mItemViews.get(type).newView(context, parent);
        }
        return null;
    }

    protected void bindView(View view, Context context, QAndAInfoResult qAndAInfoResult, int type, String fragmentType) {
        if (mItemViews.get(type) != null) {
            // The handler is shared across lists, so its type is set right before each bind.
            mItemViews.get(type).setType(fragmentType);
            mItemViews.get(type).bindView(view, context, qAndAInfoResult);
        }
    }

    public void clear() {
        mItemViews.clear();
        sInstance = null;
    }
}
