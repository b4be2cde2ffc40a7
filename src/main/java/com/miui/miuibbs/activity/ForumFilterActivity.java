/*
 * Lets the user pick one value per filter category for a forum, then opens the forum list with
 * those choices. The "forum_params" map from the starting intent seeds the selections and supplies
 * the fid handed to ForumFilterLoader. When the categories arrive, updateContent sorts them and
 * builds a titled grid row with its own adapter for each, and initData then marks the current
 * selections. Item clicks rewrite mParams for that row's key, and the submit button sends mParams
 * on to ForumViewActivity and closes this screen.
 */
package com.miui.miuibbs.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.ForumFilterInfo;
import com.miui.miuibbs.provider.utility.ForumFilterLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 论坛筛选界面
 *
 */
public class ForumFilterActivity extends SwipeBaseActivity
        implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {
    public static final String TAG = "ForumFilterActivity";
    public static final int RESULT_CODE_FINISH = 1;

    /**
     * Loader id; onCreateLoader and onLoadFinished only act on this value.
     */
    private static final int FILTER_CONDITION_LOADER = 0;

    /**
     * Stays empty until the first load, which is how onLoadFinished tells a first delivery from a
     * repeat one.
     */
    private List<ForumFilterInfo> mFilterList;
    /**
     * Chosen value per category key; item clicks edit it and submit passes it on whole.
     */
    private HashMap<String, String> mParams;
    /**
     * One adapter per category row, kept so initData can refresh every row after marking
     * selections.
     */
    private ArrayList<FilterAdapter> mAdapters;
    private LinearLayout mFilterGroup;
    private String mFid;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_filter);
        mAdapters = new ArrayList<>();
        mFilterList = new ArrayList<>();
        mParams = new HashMap<>();
        // Without an incoming map an empty one is used and mFid stays null, and that null is
        // passed to the loader as is.
        mParams = (HashMap<String, String>) getIntent().
                getSerializableExtra("forum_params");
        if (mParams != null) {
            mFid = mParams.get("fid");
        } else {
            mParams = new HashMap<>();
        }
        setLeftTitleStyle(R.string.filter_module);
        initView();
        // Started after initView because the results are built into mFilterGroup.
        getLoaderManager().initLoader(FILTER_CONDITION_LOADER, null, this);
    }

    private void initView() {
        mFilterGroup = (LinearLayout) findViewById(R.id.filter_group_layout);
        //确定按钮
        findViewById(R.id.submit_button).setOnClickListener(this);
    }

    /**
     * 初始化选中项
     */
    private void initData() {
        for (ForumFilterInfo forum : mFilterList) {
            String key = forum.getKey();
            String value = mParams.get(key);
            // With no saved value for a key the first option becomes the default, so a fresh
            // screen highlights each row's first entry.
            if ((value == null) && forum.getValues() != null) {
                forum.getValues()[0].setSelected(true);
                continue;
            }
            if (value != null) {
                for (ForumFilterInfo.Values v : forum.getValues()) {
                    if (value.equals(v.getValue())) {
                        v.setSelected(true);
                    }
                }
            }

        }
        // The adapters already hold these same Values objects, so a refresh is all that is needed
        // to show the new highlights.
        for (FilterAdapter adapter : mAdapters) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case FILTER_CONDITION_LOADER: {
                loader = new ForumFilterLoader(this, mFid);
            }
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case FILTER_CONDITION_LOADER: {
                // The size check keeps a repeated delivery from adding a second copy of every row.
                if (data != null && mFilterList.size() == 0) {
                    mFilterList = Arrays.asList((ForumFilterInfo[]) data);
                    // Rows and adapters must exist before initData marks selections and notifies
                    // them.
                    updateContent();
                    initData();
                }
            }
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * 根据加载过来的数据更新内容
     */
    private void updateContent() {
        // Ranks keys into fixed groups, e.g. keys stamp, type, sort, other become sort, type,
        // stamp, other; Collections.sort is stable, so equal ranks keep their loaded order.
        Collections.sort(mFilterList, new Comparator<ForumFilterInfo>() {
            @Override
            public int compare(ForumFilterInfo lhs, ForumFilterInfo rhs) {
                return (getSort(lhs) - getSort(rhs));
            }

            private int getSort(ForumFilterInfo filter) {
                String key = filter.getKey();
                if ("sort".equals(key) || "version".equals(key)) {
                    return 0;
                }
                if ("type".equals(key) || "status".equals(key)) {
                    return 1;
                }
                if ("stamp".equals(key)) {
                    return 2;
                }
                // Unknown keys go last; ranks are never negative, so the subtraction in compare
                // cannot overflow.
                return Integer.MAX_VALUE;
            }
        });
        LayoutInflater inflater = LayoutInflater.from(this);
        for (ForumFilterInfo forum : mFilterList) {
            View child = inflater.inflate(R.layout.forum_filter_layout, mFilterGroup, false);
            GridView gridView = (GridView) child.findViewById(R.id.filter_gridview);
            TextView title = (TextView) child.findViewById(R.id.filter_title);

            title.setText(forum.getName());
            mFilterGroup.addView(child);

            FilterAdapter adapter = new FilterAdapter(this);
            adapter.addAll(forum.getValues());
            gridView.setAdapter(adapter);
            mAdapters.add(adapter);
            // Each listener is bound to its own category and adapter, so a tap changes only that
            // row and its key.
            gridView.setOnItemClickListener(new FilterOnItemListener(forum, adapter));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_button:
                startActivity(new Intent(this, ForumViewActivity.class)
                        .setAction("show_forum_list")
                        .putExtra("forum_params", mParams));
                // Tells the calling activity, through result code 1, that this filter flow ended
                // by opening the list.
                setResult(RESULT_CODE_FINISH);
                finish();
                break;
        }
    }

    /**
     * 点击事件
     */
    private class FilterOnItemListener implements AdapterView.OnItemClickListener {
        private ForumFilterInfo mFilter;
        private FilterAdapter mAdapter;

        public FilterOnItemListener(ForumFilterInfo forum, FilterAdapter adapter) {
            mFilter = forum;
            mAdapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ForumFilterInfo.Values values
                    = (ForumFilterInfo.Values) parent.getAdapter().getItem(position);
            // The category's initValues runs before the tapped value is marked, and the put
            // overwrites the key, so each key carries a single chosen value.
            mFilter.initValues();
            values.setSelected(true);
            mParams.put(mFilter.getKey(), values.getValue());
            mAdapter.notifyDataSetChanged();
        }

    }

    private class FilterAdapter extends ArrayAdapter<ForumFilterInfo.Values> {
        public FilterAdapter(Context context) {
            // Resource 0 is fine because getView inflates forum_filter_item itself.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup root = (ViewGroup) (convertView != null ? convertView :
                    LayoutInflater.from(getContext())
                            .inflate(R.layout.forum_filter_item, parent, false));
            ForumFilterInfo.Values values = getItem(position);
            TextView item = (TextView) root.findViewById(R.id.forum_filter_item);
            // Both branches set the background and colour because a recycled row keeps the style
            // of the item it last showed.
            if (values.isSelected()) {
                item.setBackground(getContext().getResources()
                        .getDrawable(R.drawable.forum_pressed_button));
                item.setTextColor(getContext().getResources()
                        .getColor(R.color.forum_pressed));
            } else {
                item.setBackground(getContext().getResources()
                        .getDrawable(R.drawable.forum_normal_button));
                item.setTextColor(getContext().getResources()
                        .getColor(R.color.forum_normal));
            }
            item.setText(values.getLabel());
            return root;
        }
    }


}
