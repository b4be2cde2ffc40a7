/*
 * Adapts a list of Q&A entries to a ListView. Choosing, inflating and binding each row's layout is
 * left to the shared QAndAViewItemsFactory, and the fragment type is passed on to it at every
 * bind.
 */
package com.miui.miuibbs.business.qanda.qandalist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class QAndAListAdapter extends BaseAdapter {

    private Context mContext;
    private List<QAndAInfoResult> mDataList;
    private String mFragmentType;

    public QAndAListAdapter(Context context, String fragmentType) {
        mContext = context;
        mFragmentType = fragmentType;
    }

    @Override
    public int getCount() {
        // A null or empty list gives no rows.
        return mDataList != null && !mDataList.isEmpty() ? mDataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mDataList != null && (position >= 0 && mDataList.size() > position) ?
                mDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside the list fall back to type 0, the one-picture layout.
        return mDataList != null && (position >= 0 && mDataList.size() > position) ? QAndAViewItemsFactory
                .getInstance().getItemViewType(mDataList.get(position)) : 0;
    }

    @Override
    public int getViewTypeCount() {
        return QAndAViewItemsFactory.getInstance().getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int tItemViewType = getItemViewType(position);
        // A new view is inflated only when none is offered. ListView recycles views only within
        // the same getItemViewType, so a reused view already has the right layout.
        if (convertView == null){
            convertView = QAndAViewItemsFactory.getInstance().newView(mContext,
                    parent, tItemViewType);
        }
        QAndAViewItemsFactory.getInstance().bindView(convertView, mContext,
                (QAndAInfoResult) getItem(position), tItemViewType, mFragmentType);
        return convertView;
    }

    /**
     * The list is kept by reference and nothing is refreshed here; the caller calls
     * notifyDataSetChanged afterwards.
     */
    public void setDataList(List<QAndAInfoResult> dataList) {
        mDataList = dataList;
    }
}
