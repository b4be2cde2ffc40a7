/*
 * Binds topic rows. Cursor rows become ForumInfo objects through the base adapter's readAll, and
 * each is shown as its title over a detail line made from its relative time and its forum name.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.miui.miuibbs.provider.ForumInfo;

import java.util.List;

/**
 * Topics of a my-space list (my topics, liked, favourites): the title, then the post time and the
 * forum name.
 */
public class ForumInfoAdapter extends CursorInfoAdapter<ForumInfo> {

    public ForumInfoAdapter(Context context) {
        super(context);
    }

    public List<ForumInfo> getForumInfos(Cursor cursor) {
        return readAll(cursor);
    }

    public void setForumInfos(List<ForumInfo> forumInfos) {
        setInfos(forumInfos);
    }

    @Override
    protected ForumInfo read(Cursor cursor) {
        return new ForumInfo(cursor);
    }

    @Override
    protected void bind(ForumInfo info, TextView text, TextView detail) {
        text.setText(info.getTitle());
        String line = time(info.getDateline());
        if (info.getForum() != null && info.getForum().getName() != null) {
            // Two spaces separate the time from the forum name; with no forum or no name, the line
            // is just the time.
            line += "  " + info.getForum().getName();
        }
        detail.setText(line);
    }
}
