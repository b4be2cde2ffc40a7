/*
 * Base adapter for cursor-backed rows. A subclass's read turns one cursor row into an item, and
 * its bind fills the two lines of the platform's simple_list_item_2. readAll copies the cursor
 * into a list, setInfos swaps that list in, and getView binds items by position. The cursor itself
 * is never held once readAll returns.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miui.miuibbs.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a my-space list read from a cursor, each shown as two lines: its text, then its time
 * and what it belongs to.
 */
abstract class CursorInfoAdapter<T> extends BaseAdapter {

    protected final Context mContext;
    /**
     * Starts empty so getCount is 0 before any list is set; it must never become null, as getCount
     * reads it directly.
     */
    private List<T> mInfos = new ArrayList<T>();

    CursorInfoAdapter(Context context) {
        mContext = context;
    }

    /** The row at the cursor's position. */
    protected abstract T read(Cursor cursor);

    /** Shows the row's text and its detail line. */
    protected abstract void bind(T info, TextView text, TextView detail);

    /**
     * Reads every row of the cursor, from the first, into a new list. A null cursor gives an empty
     * list.
     */
    List<T> readAll(Cursor cursor) {
        // The cursor is walked but neither closed nor moved back, so it is left past its last row.
        List<T> infos = new ArrayList<T>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                infos.add(read(cursor));
            } while (cursor.moveToNext());
        }
        return infos;
    }

    /**
     * Callers call notifyDataSetChanged afterwards.
     */
    void setInfos(List<T> infos) {
        // The list itself is kept, not copied, so later changes to it show after the next
        // notifyDataSetChanged.
        mInfos = infos;
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    /**
     * Null past the last row, e.g. for the list's footer position.
     */
    @Override
    public Object getItem(int position) {
        return position < mInfos.size() ? mInfos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // Unlike getItem, this does no bounds check, so position must be below getCount.
        bind(mInfos.get(position), (TextView) convertView.findViewById(android.R.id.text1),
                (TextView) convertView.findViewById(android.R.id.text2));
        return convertView;
    }

    /** The relative time of a dateline given in seconds. */
    protected String time(String dateline) {
        // Seconds become milliseconds, e.g. a dateline of "90" becomes 90000; the multiplication
        // is done in long.
        return FormatUtil.formateRelativeTime(mContext, FormatUtil.parseLong(dateline) * 1000);
    }
}
