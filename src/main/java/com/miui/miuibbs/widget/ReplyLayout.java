/*
 * Implements a bottom bar for a post that switches between an action row (like and reply count)
 * and a reply editor with image attachments, and reports user actions through OnReplyCallback.
 * Sending takes one of two paths. With no attached images the text goes out at once. Otherwise
 * each path is loaded through ImageUtils into a ReplyViewTarget, which inserts an image span into
 * the editor and calls reply() once every image has either loaded or failed. The grid adapter and
 * mImagePaths share one list. Camera photos arrive through dealTakePhotoCallback, which polls the
 * file with a CountDownTimer while the send button stays disabled.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.miui.miuibbs.R;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UriUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ReplyLayout extends RelativeLayout implements View.OnClickListener, View.OnFocusChangeListener,
        TextWatcher {
    private LikeImageView mLike;
    private NumberImageView mReplies;
    private ViewGroup mActionView;
    private ViewGroup mReplyView;
    private InputMethodManager inputMethodManager;
    private OnReplyCallback mReplyCallback;
    private TextView mReplyButton;
    private TextView mHintText;
    private ComposeEditText mEditText;

    /**
     * True while the image grid is shown. While it is set, showActionView does nothing, so the
     * editor stays open even when it loses focus.
     */
    private boolean isAttachViewVisible;

    private ImageButton mAttachImage;
    private ImageButton mAttachPhoto;
    private GridView mImageGrid;
    private ImageGridAdapter mImageAdapter;
    /**
     * The same list object is handed to ImageGridAdapter, so adding or removing through the
     * adapter changes this list and the count that ReplyViewTarget compares against.
     */
    private ArrayList<String> mImagePaths = new ArrayList<String>();
    private TextView mLoadingView;
    /**
     * Gate set by setReplyButtonStatus. afterTextChanged enables the send button only while this
     * is true, so typing cannot re-enable it during a camera load.
     */
    private boolean mReplyButtonStatus;
    /**
     * Camera output file waiting to be attached. It is non-null only between dealTakePhotoCallback
     * and stopShowingLoadingProgress.
     */
    private File mTempCameraFile;
    /**
     * Images whose load failed during the current send. They count toward completion alongside
     * inserted spans and are reset to 0 in reply().
     */
    private int mFailedImageCount;

    /**
     * The timer polls every 500 ms for up to 8000 ms, so about 16 checks before onFinish.
     */
    private static final int TOTAL_CHECK_TIME = 8000;
    private static final int INTERVAL_CHECK_TIME = 500;
    private CountDownTimer mCountDownTimer;

    public ReplyLayout(Context context) {
        this(context, null);
    }

    public ReplyLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ReplyLayout(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.reply_layout, this);
        mEditText = (ComposeEditText) findViewById(R.id.edit_text);
        mLike = (LikeImageView) findViewById(android.R.id.button1);
        mLike.setOnClickListener(this);
        mReplies = (NumberImageView) findViewById(android.R.id.button2);
        mReplies.setOnClickListener(this);
        mActionView = (ViewGroup) findViewById(R.id.action_view);
        mReplyView = (ViewGroup) findViewById(R.id.reply_view);

        mReplyButton = (TextView) findViewById(android.R.id.button3);
        mReplyButton.setOnClickListener(this);
        mHintText = (TextView) findViewById(R.id.text_hint);
        mHintText.setOnClickListener(this);

        inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        mEditText.setOnFocusChangeListener(this);
        mEditText.addTextChangedListener(this);

        mAttachImage = (ImageButton) findViewById(R.id.attach_image);
        mAttachImage.setOnClickListener(this);

        mAttachPhoto = (ImageButton) findViewById(R.id.attach_photo);
        mAttachPhoto.setOnClickListener(this);

        mImageGrid = (GridView) findViewById(R.id.grid_view);
        mImageAdapter = new ImageGridAdapter(mImagePaths);
        mImageGrid.setAdapter(mImageAdapter);

        mLoadingView = (TextView) findViewById(R.id.tvProgress);
        mReplyButtonStatus = true; // 默认值
        // Polls the camera file. A tick that sees data calls onFinish directly to attach it early.
        // If the timer runs out while the file is still empty, onFinish still attaches the path.
        mCountDownTimer = new CountDownTimer(TOTAL_CHECK_TIME, INTERVAL_CHECK_TIME) {
            @Override
            public void onTick(long millisUntilFinished) {
                // length() returns 0 until the camera has written the file. Once
                // stopShowingLoadingProgress has nulled the field, later ticks and the final
                // onFinish add nothing more.
                if (mTempCameraFile != null && mTempCameraFile.length() > 0) {
                    onFinish();
                }
            }

            @Override
            public void onFinish() {
                stopShowingLoadingProgress();
            }
        };
        mTempCameraFile = null;
    }

    /**
     * Returns to the action row, hides the keyboard and tells the callback whether unsent text
     * remains. It is skipped entirely while the attachment grid is open.
     */
    public void showActionView() {
        if (!isAttachViewVisible) {
            mActionView.setVisibility(View.VISIBLE);
            mReplyView.setVisibility(View.GONE);
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            if (mReplyCallback != null) {
                mReplyCallback.onCancel(!TextUtils.isEmpty(mEditText.getText()));
            }
        }
    }

    /**
     * Closes the image grid and re-enables the attach button. Call it before showActionView when
     * both are wanted, since that method is a no-op while the grid is visible.
     */
    public void hideAttachView() {
        if (isAttachViewVisible) {
            isAttachViewVisible = false;
            mAttachImage.setEnabled(true);
            mImageGrid.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the editor, focuses it and shows the keyboard. A non-null postamble is formatted into
     * the reply_post_hint string; null falls back to the generic reply_hint.
     */
    public void showReplyView(String postamble) {
        mActionView.setVisibility(View.GONE);
        mReplyView.setVisibility(View.VISIBLE);
        mEditText.requestFocus();
        mEditText.setHint(postamble != null
                ? getContext().getString(R.string.reply_post_hint, postamble) : getContext()
                        .getString(R.string.reply_hint));
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void setActionVisible(boolean bool) {
        mLike.setVisibility(bool ? View.VISIBLE : View.GONE);
        mReplies.setVisibility(bool ? View.VISIBLE : View.GONE);
    }

    public void setReplies(long num) {
        mReplies.setNum(FormatUtil.formatNumberal(getContext(), num));
    }

    public void setLike(boolean like) {
        mLike.setActivated(like);
    }

    public void updateLike(boolean like) {
        mLike.setActivated(like);
        if (like) {
            mLike.showAnim();
        }
    }

    public void setReplyCallback(OnReplyCallback replyCallback) {
        mReplyCallback = replyCallback;
    }

    /**
     * Both overloads append through the adapter, which writes into mImagePaths and refreshes the
     * grid.
     */
    public void addImage(String path) {
        mImageAdapter.add(path);
    }

    public void addImage(List<String> list) {
        mImageAdapter.add(list);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button1:
                if (mReplyCallback != null) {
                    mReplyCallback.onLikeClick();
                }
                break;
            case android.R.id.button2:
                if (mReplyCallback != null) {
                    mReplyCallback.onRepliesClick();
                }
                break;
            // Nothing is sent without a callback. With images attached, the send is deferred until
            // every ReplyViewTarget has reported back.
            case android.R.id.button3:
                if (mReplyCallback != null) {
                    if (mImagePaths.size() == 0) {
                        reply();
                    } else {
                        // Each path starts its own asynchronous load. Results may arrive in any
                        // order, and only the one that completes the count triggers reply().
                        for (String path : mImagePaths) {
                            loadUriImage(path);
                        }
                    }
                }
                break;
            case R.id.text_hint:
                if (mReplyCallback != null) {
                    mReplyCallback.onTextHintClick();
                }
                break;
            // Shows the attachment grid in place of the keyboard and disables the button so the
            // grid cannot be opened twice.
            case R.id.attach_image:
                isAttachViewVisible = true;
                mAttachImage.setEnabled(false);
                mImageGrid.setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
                break;
            // Opens the grid the same way as attach_image, but only when a callback exists,
            // because the callback starts the camera.
            case R.id.attach_photo:
                if (mReplyCallback != null) {
                    isAttachViewVisible = true;
                    mAttachImage.setEnabled(false);
                    mImageGrid.setVisibility(View.VISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
                    mReplyCallback.onAttachPhoto();
                }
                break;
        }
    }

    /**
     * The callback receives the text before it is cleared. The grid is hidden first so that
     * showActionView is not skipped, and that step reports onCancel with hasContent reflecting the
     * still-present text. Then the editor, image spans, shared path list and failure count are all
     * reset for the next reply.
     */
    private void reply() {
        mReplyCallback.onReplyClick(mEditText.getText());
        hideAttachView();
        showActionView();
        mEditText.setText("");
        mEditText.clearImageSpan();
        mImageAdapter.clear();
        mImagePaths.clear();
        mFailedImageCount = 0;
    }

    /**
     * Losing focus collapses the editor back to the action row, unless the attachment grid is
     * open.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            showActionView();
        }
    }

    public interface OnReplyCallback {
        void onLikeClick();
        void onAttachPhoto();
        void onRepliesClick();
        void onTextHintClick();
        void onAttachImage();
        void onCancel(Boolean hasContent);
        void onReplyClick(CharSequence content);
    }

    public void getEditTextFocus() {
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
    }

    public void setReplyButtonStatus(boolean status) {
        mReplyButton.setEnabled(status);
        mReplyButtonStatus = status;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: with text "hi" and mReplyButtonStatus true the button is enabled; with an empty
        // string, or while a camera photo is loading, it is disabled.
        if (StringUtils.notEmpty(s.toString()) && mReplyButtonStatus) {
            mReplyButton.setEnabled(true);
        } else {
            mReplyButton.setEnabled(false);
        }
    }

    /**
     * Requests a square bitmap whose sides equal the compose_edittext_image_width dimension,
     * delivered to a target bound to this layout and path.
     */
    private void loadUriImage(String path) {
        final int w = getResources().getDimensionPixelOffset(R.dimen.compose_edittext_image_width);
        final int h = w;
        ImageUtils.loadUriImage(getContext(), path, w, h,
                new ReplyViewTarget<Bitmap>(this, path));
    }

    /**
     * Receives one image load. It holds the layout through a SoftReference so that a pending load
     * does not keep the view strongly reachable, and it drops the result if the layout has been
     * collected.
     */
    private static class ReplyViewTarget<T> extends SimpleTarget<T> {
        private SoftReference<ReplyLayout> mReplyLayout;
        private String mPath;

        public ReplyViewTarget(ReplyLayout replyLayout, String path) {
            mReplyLayout = new SoftReference<ReplyLayout>(replyLayout);
            mPath = path;
        }

        @Override
        public void onResourceReady(T resource, GlideAnimation<? super T> glideAnimation) {
            // A null resource means failure, since onLoadFailed forwards here with null. Example:
            // 3 paths with 2 loaded and 1 failed gives 2 spans + 1 failure = 3, so reply() runs.
            if (mReplyLayout.get() != null) {
                if (resource != null) {
                    mReplyLayout.get().mEditText.insertUriImageSpan((Bitmap) resource,
                            UriUtil.buildFileUri(mPath));
                } else {
                    mReplyLayout.get().mFailedImageCount++;
                }
                // Each loaded image adds one span and each failed image is counted. The reply goes
                // out only when spans plus failures equal the number of attached paths.
                if (mReplyLayout.get().mImagePaths.size() == mReplyLayout.get().mEditText
                        .getImageSpanCount() + mReplyLayout.get().mFailedImageCount) {
                    mReplyLayout.get().reply();
                }
            }
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            // Routes failures through the same counting path as successes, so a failed image still
            // lets the send complete.
            onResourceReady(null, null);
        }
    }

    /**
     * Grid adapter over the shared path list. Its last cell is always an add-image tile, and the
     * cells before it show attached images.
     */
    private class ImageGridAdapter extends BaseAdapter {
        private ArrayList<String> paths;

        public ImageGridAdapter(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        public int getCount() {
            // One extra slot for the add-image tile. For example, 2 attached paths give 3 cells,
            // with the tile at position 2.
            return paths.size() + 1;
        }

        @Override
        public String getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void clear() {
            paths.clear();
            notifyDataSetChanged();
        }

        public void add(String path) {
            paths.add(path);
            notifyDataSetChanged();
        }

        public void add(List<String> list) {
            for (String path : list) {
                paths.add(path);
            }
            notifyDataSetChanged();
        }

        /**
         * Scratch references reassigned on every getView call; they hold no per-row state.
         */
        private ImageView ivContent;
        private ImageView ivRemove;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View result;
            // The tile is inflated fresh each time and never reuses convertView. Its remove icon
            // is hidden, and a tap asks the callback to pick an image.
            if (position == getCount() - 1) {
                result = LayoutInflater.from(getContext()).inflate(R.layout.image_attach_item,
                        parent, false);
                ivContent = (ImageView) result.findViewById(android.R.id.content);
                ivRemove = (ImageView) result.findViewById(R.id.remove_attachment);
                ivContent.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_image));
                ivRemove.setVisibility(View.GONE);
                result.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mReplyCallback != null) {
                            mReplyCallback.onAttachImage();
                        }
                    }
                });
            } else {
                // Image cells may reuse convertView because each pass rebinds the thumbnail, the
                // remove icon and the click listener.
                if (convertView != null) {
                    result = convertView;
                } else {
                    result = LayoutInflater.from(getContext()).inflate(R.layout.image_attach_item,
                            parent, false);
                }
                ivContent = (ImageView) result.findViewById(android.R.id.content);
                ivRemove = (ImageView) result.findViewById(R.id.remove_attachment);
                ImageUtils.loadLimitImage(ivContent, getItem(position), null);
                ivRemove.setVisibility(View.VISIBLE);
                // Tapping an image cell removes the path at the position captured when the cell
                // was bound, then refreshes the grid.
                result.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        paths.remove(position);
                        notifyDataSetChanged();
                    }
                });
            }
            return result;
        }
    }

    public boolean isAttachViewVisible() {
        return isAttachViewVisible;
    }

    public void showLoadingView() {
        mLoadingView.setVisibility(VISIBLE);
    }

    public void hideLoadingView() {
        mLoadingView.setVisibility(GONE);
    }

    /**
     * The path must be non-null. If the file already has data it is attached immediately;
     * otherwise the loading view is shown, send is disabled, and the timer polls for data.
     */
    public void dealTakePhotoCallback(File path) {
        mTempCameraFile = path;
        if (mTempCameraFile.length() > 0) {
            stopShowingLoadingProgress();
        } else {
            showLoadingProgress();
            mCountDownTimer.start();
        }
    }

    private void showLoadingProgress() {
        showLoadingView();
        setReplyButtonStatus(false);
    }

    /**
     * Attaches any pending camera file, hides the loading view and re-enables send. Clearing the
     * field afterwards stops later timer callbacks from attaching the same photo again.
     */
    private void stopShowingLoadingProgress() {
        if (mTempCameraFile != null) {
            addImage(mTempCameraFile.getPath());
        }
        hideLoadingView();
        setReplyButtonStatus(true);
        mTempCameraFile = null;
    }
}
