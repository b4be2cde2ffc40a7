/*
 * Shows one inflated tile per attached Uri and keeps a list of those Uris in the same order as the
 * tiles. Each tile gets a thumbnail, the file's name and size, and a remove button. Child position
 * and list position stay in step only while tiles are added and removed through this class.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ThumbnailLoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttachmentContainer extends LinearLayout implements View.OnClickListener {
    /**
     * Entry i belongs to child view i. onClick relies on this to find which Uri to drop.
     */
    private List<Uri> mAttachmentUris = new ArrayList<Uri>();

    public AttachmentContainer(Context context) {
        super(context);
    }

    public AttachmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addAttachment(final Uri uri) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View attachView = inflater.inflate(R.layout.attachment_tile, this, false);
        // The view is added before the Uri, so both go to the same position at the end.
        addView(attachView);
        mAttachmentUris.add(uri);

        final ThumbnailView thumbnail = (ThumbnailView)attachView.findViewById(R.id.attachment_thumbnail);
        thumbnail.setDefaultImageResId(R.drawable.file_icon_picture);
        // Posting defers the load to a later message on the view's queue, so it starts after this
        // method has finished building the tile.
        thumbnail.post(new Runnable() {
            @Override
            public void run() {
                ThumbnailLoadTask.load(uri, thumbnail);
            }
        });

        TextView name = (TextView)attachView.findViewById(R.id.attachment_name);
        TextView info = (TextView)attachView.findViewById(R.id.attachment_info);
        File file = new File(UriUtil.resolveFilePath(getContext(), uri));
        // If the resolved path names no existing file, both labels show "---" instead of a name
        // and size.
        if (file.exists()) {
            name.setText(file.getName());
            info.setText(getFileInfo(file));
        } else {
            name.setText("---");
            info.setText("---");
        }

        attachView.findViewById(R.id.remove_attachment).setOnClickListener(this);
    }

    /**
     * Divides by 1024 with integer division, so values are truncated. For example, 1536 bytes
     * gives "1KB", and 5,000,000 bytes gives 4882 KB and then "4MB". Anything of 1024 MB or more
     * gives "---".
     */
    public String getFileInfo(File file) {
        String info;
        long size = file.length();
        if (size < 1024) {
            info = String.format("%dB", size);
        } else {
            size /= 1024;
            if (size < 1024) {
                info = String.format("%dKB", size);
            } else {
                size /= 1024;
                if (size < 1024) {
                    info = String.format("%dMB", size);
                } else {
                    info = "---";
                }
            }
        }

        return info;
    }

    /**
     * Returns a copy, so callers cannot change the container's own list.
     */
    public ArrayList<Uri> getAttachmentUris() {
        return new ArrayList<Uri>(mAttachmentUris);
    }

    @Override
    public void onClick(View v) {
        // The clicked view is the tile's remove button, and its parent is the tile. The index must
        // be read before removeView, because removal shifts the positions of later children.
        int idx = indexOfChild((View)v.getParent());
        mAttachmentUris.remove(idx);
        removeView((View) v.getParent());
    }
}
