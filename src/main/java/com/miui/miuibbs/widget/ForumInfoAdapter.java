package com.miui.miuibbs.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miui.miuibbs.provider.ForumInfo;
import com.miui.miuibbs.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Topics of a my-space list (my topics, liked, favourites): the title, then the post time and the
 * forum name.
 */
public class ForumInfoAdapter extends BaseAdapter {

    private final Context mContext;
    private List<ForumInfo> mForumInfos = new ArrayList<ForumInfo>();

    public ForumInfoAdapter(Context context) {
        mContext = context;
    }

    /**
     * Reads every row of the cursor, from the first, into a new list. A null cursor gives an empty
     * list.
     */
    public List<ForumInfo> getForumInfos(Cursor cursor) {
        List<ForumInfo> infos = new ArrayList<ForumInfo>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                infos.add(new ForumInfo(cursor));
            } while (cursor.moveToNext());
        }
        return infos;
    }

    /**
     * Callers call notifyDataSetChanged afterwards.
     */
    public void setForumInfos(List<ForumInfo> forumInfos) {
        mForumInfos = forumInfos;
    }

    @Override
    public int getCount() {
        return mForumInfos.size();
    }

    /**
     * Null past the last row, e.g. for the list's footer position.
     */
    @Override
    public Object getItem(int position) {
        return position < mForumInfos.size() ? mForumInfos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ForumInfo info = mForumInfos.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(info.getTitle());
        // The dateline is in seconds.
        String detail = FormatUtil.formateRelativeTime(mContext,
                FormatUtil.parseLong(info.getDateline()) * 1000);
        if (info.getForum() != null && info.getForum().getName() != null) {
            detail += "  " + info.getForum().getName();
        }
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(detail);
        return convertView;
    }
}
