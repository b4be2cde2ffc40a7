/*
 * Shows share targets as a grid of labelled icons. addAll sets the column count before appending
 * entries to an ArrayAdapter, and item clicks are passed straight to the grid's listener.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ShareEntry;

import java.util.List;

public class ShareView extends FrameLayout {
    private NoScrollGridView mShareView;
    private ShareGridAdapter mAdapter;
    /**
     * Upper bound on grid columns. Fewer entries use one column each, so a short list fills a
     * single row.
     */
    private final int MAX_COLUMN = 4;

    public ShareView(Context context) {
        super(context);
        init();
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.share_view, this);
        mShareView = (NoScrollGridView) rootView.findViewById(R.id.share_grid_view);

        mAdapter = new ShareGridAdapter(getContext());
        mShareView.setAdapter(mAdapter);
    }

    public void addAll(List<ShareEntry> shareList) {
        if (shareList != null) {
            // Columns equal the total entry count after the add, capped at 4. For example, 0
            // existing plus 3 new gives 3 columns, while 2 existing plus 5 new gives 4.
            mShareView.setNumColumns(mAdapter.getCount() + shareList.size() >= MAX_COLUMN ? MAX_COLUMN
                    : mAdapter.getCount() + shareList.size());
            mAdapter.addAll(shareList);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mShareView.setOnItemClickListener(listener);
    }

    /**
     * ArrayAdapter built with resource id 0. That resource is never used because getView inflates
     * share_gridview_item itself.
     */
    public static class ShareGridAdapter extends ArrayAdapter<ShareEntry> {
        /**
         * Field initializers run after the super constructor has stored the context, so
         * getContext() is usable here.
         */
        private final int ICON_WIDTH = (int) getContext().getResources().getDimension(R.dimen.share_icon_width);
        private final int ICON_HEIGHT = (int) getContext().getResources().getDimension(R.dimen.share_icon_height);

        public ShareGridAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup result = (ViewGroup) (convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(R.layout.share_gridview_item, parent, false));
            ShareEntry entry = getItem(position);
            TextView shareView = UiUtil.findTextViewById(result, R.id.share_textview);
            shareView.setText(entry.getLabel());

            // Each icon is given fixed bounds from the share_icon dimensions and drawn above its
            // label as a compound drawable, so icons of any native size line up.
            final Drawable iconDrawable = entry.getIcon();
            iconDrawable.setBounds(0, 0, ICON_WIDTH, ICON_HEIGHT);
            shareView.setCompoundDrawables(null, iconDrawable, null, null);
            return result;
        }
    }
}
