/*
 * Implements a LinearLayout that builds one child per SimpleAdapter item. It registers an observer
 * on the adapter and rebuilds every child whenever the adapter reports a change, so child index
 * always matches adapter position.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SimpleListView extends LinearLayout {
    private SimpleAdapter mAdapter;
    private OnItemClickListener mListener;
    private BbsAdapterDataSetObserver mDataSetObserver;

    public SimpleListView(Context context) {
        this(context, null);
    }

    public SimpleListView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SimpleListView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
    }

    /**
     * Detaches the observer from any previous adapter before switching. A null adapter leaves the
     * existing children in place and registers nothing.
     */
    public void setAdapter(SimpleAdapter adapter) {
        if (mAdapter != null && mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mDataSetObserver = new BbsAdapterDataSetObserver();
            mAdapter.registerDataSetObserver(mDataSetObserver);
            inflate();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * The position is used as a child index, which matches the adapter position because inflate
     * adds children in adapter order.
     */
    public void setActivated(int position, boolean active) {
        getChildAt(position).setActivated(active);
    }

    /**
     * Discards all children and rebuilds them from position 0 up. Each click listener captures its
     * own position, which stays correct because any data change rebuilds every child.
     */
    private void inflate() {
        removeAllViews();
        for (int i = 0; i < mAdapter.size(); i++) {
            View view = mAdapter.getView(this, i);
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(v, position);
                    }
                }
            });
            addView(view);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    private class BbsAdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            inflate();
        }
    }
}
