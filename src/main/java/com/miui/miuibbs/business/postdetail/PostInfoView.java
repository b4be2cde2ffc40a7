/*
 * Shows the author line of a post: name, group label, relative time, the client the post was sent
 * from, the floor number, and a like widget. updatePost fills the text fields from a
 * FolderPostBean and makes the name open the author's home page. The like methods pass straight
 * through to the LikeImageView. Every constructor calls initView, so the child views are bound
 * before any setter runs.
 */
package com.miui.miuibbs.business.postdetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.User;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ShapeBuilder;
import com.miui.miuibbs.widget.LikeImageView;

public class PostInfoView extends FrameLayout {
    private TextView tvAuthorName;
    private TextView tvAuthorGroup;
    private TextView tvDateline;
    private LikeImageView likeImageView;
    private TextView tvFromClient;
    private TextView tvPosition;

    public PostInfoView(Context context) {
        super(context);
        initView();
    }

    public PostInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PostInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Passing this as the root attaches the inflated children directly inside this frame.
        View tRoot = LayoutInflater.from(getContext()).inflate(R.layout.author_info_layout, this);

        tvAuthorName = UiUtil.findTextViewById(tRoot, R.id.tvAuthorName);
        tvAuthorGroup = UiUtil.findTextViewById(tRoot, R.id.tvAuthorGroup);
        tvDateline = UiUtil.findTextViewById(tRoot, R.id.tvDateline);
        tvFromClient = UiUtil.findTextViewById(tRoot, R.id.tvFromClient);

        tvPosition = UiUtil.findTextViewById(tRoot, R.id.tvPosition);
        likeImageView = (LikeImageView) UiUtil.findById(tRoot, R.id.likeImageView);
    }

    public void setAuthorName(String authorName) {
        tvAuthorName.setText(authorName);
    }

    public void setAuthorColor(int colorRes) {
        // The value reaches setTextColor as a color value, not as a resource to be resolved.
        tvAuthorName.setTextColor(colorRes);
    }

    public void setDateline(String dateline) {
        // The date view is made visible whenever a date is set.
        tvDateline.setVisibility(VISIBLE);
        tvDateline.setText(dateline);
    }

    public void setPosition(long position) {
        // The floor number is formatted through the R.string.floors template.
        tvPosition.setText(getContext().getString(R.string.floors, String.valueOf(position)));
    }

    public void updatePost(final FolderPostBean folderPostBean) {
        // A null bean leaves every view as it was.
        if (folderPostBean != null) {
            setAuthorName(folderPostBean.author);
            setAuthorGroup(folderPostBean.groupid, folderPostBean.grouptitle);
            setDateline(FormatUtil.formateRelativeTime(getContext(), folderPostBean.dateline));
            // The listener captures this bean, so a recycled view gets a new listener on each
            // update.
            tvAuthorName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionUtil.viewHomePage(v.getContext(), folderPostBean.authorid);
                }
            });
            setFromClient(folderPostBean.fromClient);
            setPosition(folderPostBean.position);
        }
    }

    public void setLikeCount(String likeCount) {
        likeImageView.setLikeCount(likeCount);
    }

    public void setOnLikeClickListener(OnClickListener onClickLike) {
        likeImageView.setOnLikeIconClickListener(onClickLike);
    }

    public void setLikeImageViewBackground(int sourceId) {
        likeImageView.setLikeIconBackground(sourceId);
    }

    public void initLikeStatus(boolean like) {
        likeImageView.initLikeStatus(like);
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

    private void setAuthorGroup(String groupid, String authorGroup) {
        tvAuthorGroup.setText(authorGroup);
        // Both the label background and the text color are picked by the parsed group id. The text
        // color is a resource resolved through ContextCompat.
        Integer tGroupId = FormatUtil.parseInt(groupid);

        Drawable tLabelBg = new ShapeBuilder(getContext(), R.drawable.solid_transparent_rectangle)
                .setSolidColor(User.getGroupBgColorRes(tGroupId)).create();
        tvAuthorGroup.setBackground(tLabelBg);

        tvAuthorGroup.setTextColor(ContextCompat.getColor(getContext(), User.getGroupTextColorRes(tGroupId)));
    }

    private void setFromClient(String fromClient) {
        String tFromClientString = getContext().getString(R.string.from, fromClient);
        // The formatted text is cut at its first hyphen, so "X 5-Pro" would show as "X 5". Text
        // without a hyphen is kept whole.
        tFromClientString = tFromClientString.contains("-") ? tFromClientString.substring(0,
                tFromClientString.indexOf("-")) : tFromClientString;
        tvFromClient.setText(tFromClientString);
    }
}
