/*
 * Array adapter that draws each ForumNode as a grid cell showing the forum's icon and name,
 * inflating a cell only when no recycled view is supplied.
 */
package com.miui.miuibbs.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.util.ImageUtils;

public class SearchGridAdapter extends ArrayAdapter<ForumNode> {
    public SearchGridAdapter(Context context) {
        // Passes resource 0 because getView inflates its own layout rather than relying on the
        // base class.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_result_forum_item, parent, false);
        }
        ForumNode forumNode = getItem(position);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        ImageUtils.loadImage(imageView, forumNode.getIcon(), 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
        TextView textView = (TextView) convertView.findViewById(R.id.text);
        textView.setText(forumNode.getName());
        return convertView;
    }
}
