package com.miui.miuibbs.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miui.miuibbs.provider.PostInfo;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.UriUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Replies of a my-space list: the reply text, then the reply time and the title of the topic
 * replied to.
 */
public class PostInfoAdapter extends BaseAdapter {

    private final Context mContext;
    private List<PostInfo> mPostInfos = new ArrayList<PostInfo>();

    public PostInfoAdapter(Context context) {
        mContext = context;
    }

    /**
     * Reads every row of the cursor, from the first, into a new list. A null cursor gives an empty
     * list.
     */
    public List<PostInfo> getPostInfos(Cursor cursor) {
        List<PostInfo> infos = new ArrayList<PostInfo>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                infos.add(new PostInfo(cursor));
            } while (cursor.moveToNext());
        }
        return infos;
    }

    /**
     * Callers call notifyDataSetChanged afterwards.
     */
    public void setPostInfos(List<PostInfo> postInfos) {
        mPostInfos = postInfos;
    }

    @Override
    public int getCount() {
        return mPostInfos.size();
    }

    /**
     * Null past the last row, e.g. for the list's footer position.
     */
    @Override
    public Object getItem(int position) {
        return position < mPostInfos.size() ? mPostInfos.get(position) : null;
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
        PostInfo info = mPostInfos.get(position);
        // Links in the message are shown as their plain text.
        ((TextView) convertView.findViewById(android.R.id.text1))
                .setText(UriUtil.parseTagLink(info.getMessage()).toString());
        // The dateline is in seconds.
        String detail = FormatUtil.formateRelativeTime(mContext,
                FormatUtil.parseLong(info.getDateline()) * 1000);
        if (info.getThreadInfo() != null) {
            detail += "  " + info.getThreadInfo().getTitle();
        }
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(detail);
        return convertView;
    }
}
