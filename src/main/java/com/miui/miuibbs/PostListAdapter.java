package com.miui.miuibbs;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.widget.PostInfoView;
import com.miui.miuibbs.widget.SegmentLinearView;

public class PostListAdapter extends CursorAdapter {

    public PostListAdapter(Context context) {
        // Starts with no cursor and flags 0, so it neither requeries nor observes. The cursor must
        // be supplied through swapCursor or changeCursor.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.post_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A Post is parsed from the current cursor row on every bind.
        final Post post = new Post(cursor);
        ViewGroup container = (ViewGroup) view;
        ImageView author_avatar = (ImageView) UiUtil.findById(container, R.id.author_avatar);
        UiUtil.loadUserAvater(author_avatar, post.authorid);
        PostInfoView pi = (PostInfoView) container.findViewById(R.id.post_information);
        pi.updatePost(post, container.getResources().getColor(R.color.blue));
        SegmentLinearView msgContainer = (SegmentLinearView) UiUtil.findById(container, R.id.message);
        msgContainer.fillSegment(post.msgSegments);
        
        // Views are recycled, so the listener is replaced on each bind and captures this row's
        // post.
        author_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"english".equals("english")) {
                    ActionUtil.viewHomePage(v.getContext(), post.authorid);
                }
            }
        });
    }

}
