/*
 * Combines a header area, a floating overlay area, a RecyclerView list and a progress view in one
 * inflated layout. Reaching the last item while scrolling calls onScrollFoot on the listener at
 * most once per second. An adapter observer switches between the progress view and the list each
 * time the adapter reports a full data change, depending on whether it is empty.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miui.miuibbs.R;
import com.miui.miuibbs.search.SearchRecyclerAdapter;

public class CombinedListView extends FrameLayout {

    private ViewGroup mTopView;

    private ViewGroup mFloatView;

    private RecyclerView mRecyclerView;

    private LinearLayoutManager mLayoutManager;

    private SearchRecyclerAdapter mAdapter;

    private OnScrollEdgeListener mListener;

    private View mProgress;

    /**
     * Time of the last onScrollFoot callback in epoch milliseconds; starting at zero lets the
     * first qualifying scroll fire.
     */
    private long lastUpdateTime = 0;

    public CombinedListView(Context context) {
        this(context, null);
    }

    public CombinedListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CombinedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.combined_listview, this);
        mTopView = (ViewGroup) root.findViewById(R.id.top_view);
        mFloatView = (ViewGroup) root.findViewById(R.id.float_view);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView = (RecyclerView) root.findViewById(android.R.id.list);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (mAdapter != null) {
                    long curTime = System.currentTimeMillis();
                    int size = mAdapter.getItemCount();
                    // Fires only if more than 1000 ms have passed since the last callback and the
                    // last visible position reaches the final index. With 20 items and position 19
                    // visible, it fires. With an empty adapter, size-1 is -1, and the no-position
                    // value -1 from the layout manager also passes the test.
                    if (curTime - lastUpdateTime > 1000 && mListener != null && mLayoutManager.findLastVisibleItemPosition() >= size-1) {
                        mListener.onScrollFoot();
                        lastUpdateTime = System.currentTimeMillis();
                    }
                }
            }
        });
        mProgress = root.findViewById(R.id.combined_list_progress);
    }

    public void addTopView(View view) {
        mTopView.addView(view);
    }

    public void addFloatView(View view) {
        mFloatView.addView(view);
    }

    /**
     * A null adapter is ignored. Any other adapter must be a SearchRecyclerAdapter, since the cast
     * throws otherwise; the empty observer is registered on it so list visibility follows its
     * data.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (adapter != null) {
            mRecyclerView.setAdapter(adapter);
            mAdapter = (SearchRecyclerAdapter) adapter;
            mAdapter.registerAdapterDataObserver(mEmptyObserver);
        }
    }

    public void setOnScrollChangedListener(OnScrollEdgeListener listener) {
        mListener = listener;
    }

    public int getFirstVisiblePosition() {
        return mLayoutManager.findFirstVisibleItemPosition();
    }

    public void setSelection(int position) {
        mRecyclerView.scrollToPosition(position);
    }

    /**
     * True shows the progress view in place of the list, while results load; false shows the list.
     */
    public void setChildrenVisibility(boolean loading) {
        mProgress.setVisibility(loading ? VISIBLE : GONE);
        mRecyclerView.setVisibility(loading ? GONE : VISIBLE);
    }

    /**
     * Created by a field initializer, which runs before the constructor body, so it exists when
     * setAdapter registers it. Only onChanged is overridden, so item-range notifications leave
     * visibility unchanged. The progress view doubles as the view shown while the adapter is
     * empty.
     */
    private RecyclerView.AdapterDataObserver mEmptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (mAdapter != null && mProgress != null) {
                boolean empty = mAdapter.getItemCount() == 0;
                mProgress.setVisibility(empty ? VISIBLE : GONE);
                mRecyclerView.setVisibility(empty ? GONE : VISIBLE);
            }
        }
    };
}
