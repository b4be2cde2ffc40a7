/*
 * Reuses ArrayAdapter's row inflation and recycling with simple_list_item_1 and only replaces the
 * row text with the item's title.
 */
package com.miui.miuibbs.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miui.miuibbs.provider.ForumStickyInfo;

import java.util.List;

/**
 * Sticky topics above a forum's topic list, one title per row. The list is held, not copied, so
 * the owner refills it in place and calls notifyDataSetChanged.
 */
public class ForumStickyAdapter extends ArrayAdapter<ForumStickyInfo> {

    public ForumStickyAdapter(Context context, List<ForumStickyInfo> stickyInfos) {
        // simple_list_item_1 supplies a row whose text view has the id text1, which getView fills.
        super(context, android.R.layout.simple_list_item_1, stickyInfos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
        return view;
    }
}
