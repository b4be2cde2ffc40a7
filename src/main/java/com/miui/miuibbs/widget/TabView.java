/*
 * Segmented tab strip built on SimpleListView. Its labels come from the first entry of the TabView
 * styleable attributes, and item 0 starts activated. Clicks reach a fixed internal listener on the
 * superclass, which forwards them to a wrapper. The wrapper calls the user's listener and then
 * moves the activated state from mPosition to the tapped index.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.UiUtil;

public class TabView extends SimpleListView {

    private TabViewAdapter mAdapter;
    private int mPosition;
    private OnItemClickListenerWrapper mListenerWrapper;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TabView, defStyle, 0);
        CharSequence[] array = a.getTextArray(0);
        // The text array is read before recycle, since the TypedArray's values are not to be used
        // afterwards.
        a.recycle();
        mAdapter = new TabViewAdapter(getContext());
        mAdapter.addAll(array);
        setAdapter(mAdapter);
        mPosition = 0;
        setActivated(mPosition, true);

        // Registered once on the superclass so that the public setter below can be overridden to
        // wrap the listener instead of replacing this one.
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (mListenerWrapper != null) {
                    mListenerWrapper.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener l) {
        // Each call replaces the wrapper. Until the first call the wrapper is null and taps do not
        // move the highlight. A null listener still gets a wrapper, so the highlight then moves
        // with no callback.
        mListenerWrapper = new OnItemClickListenerWrapper(l);
    }

    public class OnItemClickListenerWrapper {
        private OnItemClickListener mListener;

        public OnItemClickListenerWrapper(OnItemClickListener l) {
            mListener = l;
        }

        /**
         * The user's listener runs before the highlight moves, so inside it mPosition still holds
         * the previous tab.
         */
        public void onItemClick(View v, int position) {
            if (mListener != null) {
                mListener.onItemClick(v, position);
            }
            setActivated(mPosition, false);
            mPosition = position;
            setActivated(mPosition, true);
        }

    }

    private class TabViewAdapter extends SimpleAdapter<CharSequence> {
        public TabViewAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(ViewGroup parent, int position) {
            View v = LayoutInflater.from(getContext())
                    .inflate(R.layout.tab_item, parent, false);
            TextView tv = UiUtil.findTextViewById(v, R.id.item_view);
            tv.setText(getItem(position));
            // Gives the first and last items their end backgrounds; a single item gets the left
            // one because position 0 is tested first.
            if (position == 0) {
                tv.setBackgroundResource(R.drawable.item_left_bg);
            } else if (position == size() - 1) {
                tv.setBackgroundResource(R.drawable.item_right_bg);
            } else {
                tv.setBackgroundResource(R.drawable.item_middle_bg);
            }
            return v;
        }
    }
}
