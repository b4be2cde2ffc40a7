/*
 * A like button made of an icon, a floating hint text and a count. initLikeStatus sets the
 * starting liked state and the count colour, and setLikeCount shows a count and parses it into
 * mLikeCount. updateLikeStatus then toggles the state locally: it flips the icon's activated
 * state, plays the hint animation when becoming liked, and moves the count by one. setLikeCount
 * should be called before updateLikeStatus so the toggle starts from the shown count.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.FormatUtil;

public class LikeImageView extends RelativeLayout {

    private View vLayout;
    private ImageView ivLikeIcon;
    private FrameLayout flLikeIconParent;
    private TextView tvLikeHint;
    private TextView tvLikeCount;

    private int mLikeCount;
    private boolean mHasLiked;

    public LikeImageView(Context context) {
        this(context, null);
    }

    public LikeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public LikeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // With this view as root, inflate attaches the layout and returns the root, so vLayout is
        // this widget itself and the click listener covers the whole widget.
        vLayout = LayoutInflater.from(getContext()).inflate(R.layout.like_image_view, this);
        ivLikeIcon = (ImageView) findViewById(R.id.ivLikeIcon);
        flLikeIconParent = (FrameLayout) findViewById(R.id.flLikeIconParent);
        tvLikeHint = (TextView) findViewById(R.id.tvLikeHint);
        tvLikeCount = (TextView) findViewById(R.id.tvLikeCount);
    }

    /**
     * Only the icon is activated; super is not called, so the activated state of this layout
     * itself stays unchanged.
     */
    @Override
    public void setActivated(boolean activated) {
        ivLikeIcon.setActivated(activated);
    }

    public void showAnim() {
        tvLikeHint.setVisibility(VISIBLE);
        tvLikeHint.startAnimation(AnimationUtils.loadAnimation(getContext().getApplicationContext(),
                R.anim.transpiration));
        // Hiding right after starting still shows the hint while it animates, because a ViewGroup
        // draws a non-visible child that has an animation; afterwards it stays hidden.
        tvLikeHint.setVisibility(INVISIBLE);
    }

    public void setAnimTextColor(int resId) {
        tvLikeHint.setTextColor(getResources().getColor(resId));
    }

    public void setLikeCountTextColor(int resId) {
        tvLikeCount.setTextColor(getResources().getColor(resId));
    }

    public void setLikeCount(String likeCount) {
        tvLikeCount.setVisibility(View.VISIBLE);
        tvLikeCount.setText(likeCount);
        mLikeCount = FormatUtil.parseInt(likeCount);
    }

    public void initLikeStatus(boolean status) {
        mHasLiked = status;
        setActivated(mHasLiked);
        // The liked state picks the main colour for the count, the not-liked state a muted one.
        setLikeCountTextColor(status ? R.color.color_main : R.color.forum_head_today_post);
    }

    public void setOnLikeIconClickListener(View.OnClickListener onClickListener) {
        vLayout.setOnClickListener(onClickListener);
    }

    public void updateLikeStatus() {
        mHasLiked = !mHasLiked;
        setActivated(mHasLiked);
        if (mHasLiked) {
            showAnim();
        }
        // Example: liked from 3 gives 4, unliked from 1 gives 0, and unliked from 0 stays 0
        // because the decrement is clamped.
        mLikeCount = mHasLiked ? mLikeCount + 1 : (mLikeCount - 1 > 0 ? mLikeCount - 1 : 0);
        // The text is rewritten as plain digits, replacing whatever string setLikeCount displayed.
        tvLikeCount.setText(String.valueOf(mLikeCount));
    }

    public void setLikeIconBackground(int resId) {
        ivLikeIcon.setBackgroundResource(resId);
    }

    public void hideLikeView() {
        setVisibility(GONE);
    }
}
