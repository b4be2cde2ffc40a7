/*
 * Compound view showing a post's author line and actions: each constructor inflates its layout
 * into the view and looks up the children, then updatePost fills the author name, group badge,
 * relative date, floor number and client label from a Post. Like and reply handling is passed
 * straight to the child LikeImageView and reply container, so callers wire listeners and like
 * state through this view.
 */
package com.miui.miuibbs.business.qanda.qandadetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.provider.User;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ShapeBuilder;
import com.miui.miuibbs.widget.LikeImageView;

public class QAndAPostInfoView extends FrameLayout {

    private TextView tvAuthorName;
    private TextView tvAuthorGroup;
    private TextView tvDateline;
    private TextView tvFromClient;
    private TextView tvPosition;
    private View flReply;
    private LikeImageView likeImageView;

    public QAndAPostInfoView(Context context) {
        super(context);
        initView();
    }

    public QAndAPostInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public QAndAPostInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Inflating with this view as root attaches the layout as its children; the lookups below must
     * run after it.
     */
    private void initView() {
        View tRoot = LayoutInflater.from(getContext()).inflate(R.layout.q_and_a_post_info_layout, this);

        tvAuthorName = UiUtil.findTextViewById(tRoot, R.id.tvAuthorName);
        tvAuthorGroup = UiUtil.findTextViewById(tRoot, R.id.tvAuthorGroup);
        tvDateline = UiUtil.findTextViewById(tRoot, R.id.tvDateline);
        tvFromClient = UiUtil.findTextViewById(tRoot, R.id.tvFromClient);
        tvPosition = UiUtil.findTextViewById(tRoot, R.id.tvPosition);
        flReply = UiUtil.findById(tRoot, R.id.flReply);
        likeImageView = (LikeImageView) UiUtil.findById(tRoot, R.id.likeImageView);
    }

    public void setAuthorName(String authorName) {
        tvAuthorName.setText(authorName);
    }

    public void setAuthorColor(int colorRes) {
        tvAuthorName.setTextColor(colorRes);
    }


    /**
     * Makes the date visible each time it is set, whatever visibility it had before.
     */
    public void setDateline(String dateline) {
        tvDateline.setVisibility(VISIBLE);
        tvDateline.setText(dateline);
    }

    /**
     * Shows the position as text through the floors format string.
     */
    public void setPosition(long position) {
        tvPosition.setText(getContext().getString(R.string.floors, String.valueOf(position)));
    }

    /**
     * A null post leaves every field as it was. Tapping the author name opens that author's home
     * page by authorid; the listener is replaced on each call, so a reused view follows its latest
     * post.
     */
    public void updatePost(Post post){
        if (post != null) {
            setAuthorName(post.author);
            setAuthorGroup(post.groupid, post.grouptitle);
            setDateline(FormatUtil.formateRelativeTime(getContext(), post.dateline));
            setPosition(post.position);
            tvAuthorName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActionUtil.viewHomePage(view.getContext(), post.authorid);
                }
            });
            setFromClient(post.fromClient);
        }
    }

    public void setLikeCount(String likeCount) {
        likeImageView.setLikeCount(likeCount);
    }

    public void setOnLikeClickListener(OnClickListener likeClickListener) {
        likeImageView.setOnLikeIconClickListener(likeClickListener);
    }

    public void setOnReplyClickListener(OnClickListener replyClickListener) {
        flReply.setOnClickListener(replyClickListener);
    }

    public void setLikeImageViewBackground(int sourceId) {
        likeImageView.setLikeIconBackground(sourceId);
    }

    public void initLikeStatus(boolean isLiked) {
        likeImageView.initLikeStatus(isLiked);
    }

    public void updateLikeStatus() {
        likeImageView.updateLikeStatus();
    }

    public void setAnimTextColor(int colorId) {
        likeImageView.setAnimTextColor(colorId);
    }

    public void setLikeCountTextColor(int colorId) {
        likeImageView.setLikeCountTextColor(colorId);
    }

    /**
     * The group id picks both the badge background color and the text color; the badge shape is a
     * rectangle drawable recolored by ShapeBuilder.
     */
    private void setAuthorGroup(String groupid, String authorGroup) {
        tvAuthorGroup.setText(authorGroup);
        Integer tGroupId = FormatUtil.parseInt(groupid);
        Drawable tLabelBg = new ShapeBuilder(getContext(), R.drawable.solid_transparent_rectangle).
                setSolidColor(User.getGroupBgColorRes(tGroupId)).create();
        tvAuthorGroup.setBackground(tLabelBg);
        tvAuthorGroup.setTextColor(ContextCompat.getColor(getContext(), User.getGroupTextColorRes(tGroupId)));
    }

    /**
     * Cuts the formatted label at its first hyphen, so a label reading "a-b" shows as "a"; a label
     * without a hyphen is shown whole.
     */
    private void setFromClient(String fromClient) {
        String tFromClient = getContext().getString(R.string.from,fromClient);
        String tResult = tFromClient;
        if (tFromClient.contains("-")) {
            tResult = tFromClient.substring(0, tFromClient.indexOf("-"));
        }
        tvFromClient.setText(tResult);
    }
}
