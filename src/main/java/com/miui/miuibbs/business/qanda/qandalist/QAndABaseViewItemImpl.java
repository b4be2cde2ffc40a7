package com.miui.miuibbs.business.qanda.qandalist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * this class is the base class for the attributes of the view item in the ListView
 * of different page in {@link QAndAActivity}
 */
public abstract class QAndABaseViewItemImpl {

    /**
     * Holds a FragmentTypeManager.FragmentType value. A null or unknown value makes
     * isRecommendType false.
     */
    protected String mType;

    protected void setType(String type) {
        this.mType = type;
    }

    // whether the item belongs to the recommend page
    protected boolean isRecommendType() {
        return FragmentTypeManager.FragmentType.RECOMMEND.equals(mType);
    }

    protected abstract View newView(Context context, ViewGroup parent);

    /**
     * Fills a view created by newView from the given result.
     */
    protected abstract void bindView(View view, Context context, QAndAInfoResult info);

}
