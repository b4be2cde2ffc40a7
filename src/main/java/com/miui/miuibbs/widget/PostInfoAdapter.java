/*
 * Binds reply rows. Cursor rows become PostInfo objects through the base adapter's readAll, and
 * each shows its message text over a detail line of relative time and the title of the topic
 * replied to.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.miui.miuibbs.provider.PostInfo;
import com.miui.miuibbs.util.UriUtil;

import java.util.List;

/**
 * Replies of a my-space list: the reply text, then the reply time and the title of the topic
 * replied to.
 */
public class PostInfoAdapter extends CursorInfoAdapter<PostInfo> {

    public PostInfoAdapter(Context context) {
        super(context);
    }

    public List<PostInfo> getPostInfos(Cursor cursor) {
        return readAll(cursor);
    }

    public void setPostInfos(List<PostInfo> postInfos) {
        setInfos(postInfos);
    }

    @Override
    protected PostInfo read(Cursor cursor) {
        return new PostInfo(cursor);
    }

    @Override
    protected void bind(PostInfo info, TextView text, TextView detail) {
        // Links in the message are shown as their plain text.
        text.setText(UriUtil.parseTagLink(info.getMessage()).toString());
        // time turns the dateline, given in seconds, into a relative string.
        String line = time(info.getDateline());
        // Two spaces separate the time from the title; without thread info, the line is just the
        // time.
        if (info.getThreadInfo() != null) {
            line += "  " + info.getThreadInfo().getTitle();
        }
        detail.setText(line);
    }
}
