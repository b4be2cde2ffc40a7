/*
 * A strip of image attachment tiles, each inserted just before the container's last child, which
 * is always kept at the end. mCheckedItems runs parallel to the tiles, so a tile's child index is
 * also its item's list index; removal and the photo viewer both rely on this. The
 * attach_screenshot view, found by id, is hidden when the fourth item is added and shown again
 * after any removal. Thumbnails load asynchronously through ImageUtils, and getAttachmentUris
 * turns the items into file URIs in display order.
 */
package com.miui.miuibbs.widget;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.ComposeActivity;
import com.miui.miuibbs.activity.PhotoViewActivity;
import com.miui.miuibbs.ui.utility.ImageItem;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.IntentExtra;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class FeedbackAttachmentContainer extends LinearLayout implements View.OnClickListener {
    /**
     * Reaching this count in addAttachment hides the attach_screenshot view.
     */
    public static final int MAX_ATTACHMENT = 4;
    /**
     * Selected items in tile order; item i belongs to child view i.
     */
    private ArrayList<ImageItem> mCheckedItems = new ArrayList<>();
    private int mThumbnailWidth;
    /**
     * Holds only the most recently inflated tile.
     */
    View mAttachView;
    private Context mContext;

    public static String TAG = "PhotoViewActivity";

    public FeedbackAttachmentContainer(Context context) {
        super(context);
        mThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.attachment_thumbnail_width);
        mContext = context;
    }

    public FeedbackAttachmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.attachment_thumbnail_width);
        mContext = context;
    }

    public FeedbackAttachmentContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.attachment_thumbnail_width);
        mContext = context;
    }

    public void addAttachment(ImageItem item) {
        // An item already in the list, as decided by ImageItem.equals, is ignored.
        if (!mCheckedItems.contains(item)) {
            mCheckedItems.add(item);

            mAttachView = LayoutInflater.from(getContext()).inflate(
                    R.layout.feedback_screenshot_tile, this, false);
            ImageView ivThumbnail = (ImageView) mAttachView
                    .findViewById(R.id.attachment_thumbnail);

            // Inserting before the last child keeps that child at the end and keeps the tiles at
            // children 0 to n-1.
            addView(mAttachView, getChildCount() - 1);

            // The tag holds the item's list position at add time; a removal makes it stale, so the
            // photo viewer starts at the tile's place instead.
            ivThumbnail.setTag(mCheckedItems.size() - 1);
            ivThumbnail.setOnClickListener(this);

            // Width is passed for both sizes, so thumbnails are requested square. The target holds
            // soft references, so a pending load does not strongly hold this view or the image
            // view.
            ImageUtils.loadUriImage(getContext(), item.getData(),
                    mThumbnailWidth, mThumbnailWidth, new FeedbackViewTarget<>(this, ivThumbnail));

            mAttachView.findViewById(R.id.remove_attachment).setOnClickListener(this);
            if (mCheckedItems.size() == MAX_ATTACHMENT) {
                findViewById(R.id.attach_screenshot).setVisibility(View.GONE);
            }
        }
    }

    public void removeAllAttachment() {
        mCheckedItems.clear();
        // Removes every child except the last, counting down so the remaining indices stay valid.
        for (int i = getChildCount() - 2; i >= 0; i--)
            removeViewAt(i);
        findViewById(R.id.attach_screenshot).setVisibility(View.VISIBLE);
    }

    public ArrayList<Uri> getAttachmentUris() {
        ArrayList<Uri> result = new ArrayList<>();
        for (ImageItem item : mCheckedItems) {
            result.add(UriUtil.buildFileUri(item.getData()));
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.attachment_thumbnail:
                // Only a ComposeActivity host opens the viewer; other contexts ignore thumbnail
                // taps.
                if (mContext instanceof ComposeActivity) {
                    ComposeActivity activity = (ComposeActivity) mContext;
                    Fragment fragment = activity.getFragmentManager().findFragmentById(
                            activity.getContentPaneId());
                    Intent intent = new Intent(activity,
                            PhotoViewActivity.class);
                    intent.putParcelableArrayListExtra("image_list", mCheckedItems);
                    // The tile's child index doubles as its position in the list passed above.
                    intent.putExtra("image_position", indexOfChild((View) v.getParent()));
                    // Started from the fragment in the content pane so the result is delivered to
                    // that fragment.
                    fragment.startActivityForResult(intent, IntentExtra.VIEW_IMAGE_LIST);
                }
                break;

            case R.id.remove_attachment:
                View attachView = (View) v.getParent();
                // The child index equals the list index, so the same index removes the matching
                // item. The add view returns because the count is now below the limit.
                int i = indexOfChild(attachView);
                mCheckedItems.remove(i);
                removeView(attachView);
                findViewById(R.id.attach_screenshot).setVisibility(
                        View.VISIBLE);
                break;
        }
    }

    private static class FeedbackViewTarget<T> extends SimpleTarget<T> {
        private SoftReference<FeedbackAttachmentContainer> mFeedbackAttachmentContainer;
        private SoftReference<ImageView> mImageView;

        public FeedbackViewTarget(FeedbackAttachmentContainer feedbackAttachmentContainer, ImageView imageView) {
            mFeedbackAttachmentContainer = new SoftReference<>(feedbackAttachmentContainer);
            mImageView = new SoftReference<>(imageView);
        }

        @Override
        public void onResourceReady(T resource, GlideAnimation<? super T> glideAnimation) {
            // A load that finishes after either view was reclaimed, or that yields something other
            // than a Bitmap, is dropped.
            if (mFeedbackAttachmentContainer.get() != null && mImageView.get() != null && resource instanceof Bitmap)
                mImageView.get().setImageDrawable(
                        new BitmapDrawable(
                                mFeedbackAttachmentContainer.get().getResources(),
                                (Bitmap) resource));
        }
    }
}
