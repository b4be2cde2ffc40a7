/*
 * Renders the header of a question detail: author avatar, name and group badge, date, source
 * client, reward, subject, reply and like counts, and the first post's message segments. Child
 * views are bound only in onFinishInflate, so the view must be inflated from a layout before any
 * update method runs. updateTopic fills the author details and counts from a Topic.
 * updateFirstPost fills the message body, deferring it until the view is attached to a window if
 * needed. onResume, onPause and onDestroy forward the host's lifecycle to the segment view.
 */
package com.miui.miuibbs.business.qanda.qandadetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.provider.User;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ShapeBuilder;
import com.miui.miuibbs.widget.MsgSegmentLinearView;

public class QAndADetailHeaderView extends RelativeLayout {

	private ImageView ivAuthorAvatar;
	private TextView tvAuthorName;
	private TextView tvAuthorGroup;
	private TextView tvDateline;
	private TextView tvFromClient;
	private TextView tvReplies;
	private TextView tvLikes;
	private TextView tvRewardWealth;
	private TextView tvSubject;
	private MsgSegmentLinearView msgSegmentLinearView;
	private Post mFirstPost;
	/**
	 * Set in onAttachedToWindow and never cleared here.
	 */
	private volatile boolean mIsAttachedToWindow;
	/**
	 * Records that updateFirstPost arrived before attachment, so onAttachedToWindow must fill the
	 * segments.
	 */
	private volatile boolean mIsNeedUpdateAfterWindowAttached;

	public QAndADetailHeaderView(Context context) {
		super(context);
	}

	public QAndADetailHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QAndADetailHeaderView(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ivAuthorAvatar = (ImageView) findViewById(R.id.ivAuthorAvatar);
		tvAuthorName = (TextView) findViewById(R.id.tvAuthorName);
		tvAuthorGroup = (TextView) findViewById(R.id.tvAuthorGroup);
		tvDateline = (TextView) findViewById(R.id.tvDateline);
		tvFromClient = (TextView) findViewById(R.id.tvFromClient);
		tvRewardWealth = (TextView) findViewById(R.id.tvRewardWealth);
		tvSubject = (TextView) findViewById(R.id.tvSubject);
		// Bolds the subject through the paint, keeping the typeface unchanged.
		tvSubject.getPaint().setFakeBoldText(true);
		msgSegmentLinearView = (MsgSegmentLinearView) findViewById(R.id.msgSegmentLinearView);
		tvReplies = (TextView) findViewById(R.id.tvReplies);
		tvLikes = (TextView) findViewById(R.id.tvLikes);
	}

	public void updateTopic(final Topic topic) {
		// A null topic leaves every field as it was.
		if (topic == null) {
			return;
		}
		updateAuthorInfo(topic);
		tvSubject.setText(topic.getSubject());
		tvReplies.setText(String.valueOf(topic.getReplies()));
		tvLikes.setText(String.valueOf(topic.getLikes()));
	}

	private void updateAuthorInfo(final Topic topic) {
		if (topic == null) {
			return;
		}
		UiUtil.loadUserAvater(ivAuthorAvatar, topic.getAuthorid());
		// The avatar and the name both open the author's home page, using the id captured from
		// this topic.
		ivAuthorAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionUtil.viewHomePage(v.getContext(), topic.getAuthorid());
			}
		});
		setAuthorName(topic.getAuthor());
		tvAuthorName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionUtil.viewHomePage(v.getContext(), topic.getAuthorid());
			}
		});
		setAuthorGroup(topic.getGroupid(), topic.getGrouptitle());
		setDateline(topic.getDatelineString(getContext()));
		// Hidden when there is no reward or its price is 0; otherwise shown as an absolute value,
		// so -20 displays as 20.
		if (topic.reward != null && topic.reward.rewardprice != 0){
			setRewardWealth(topic.reward.rewardprice);
			tvRewardWealth.setVisibility(VISIBLE);
		}else {
			tvRewardWealth.setVisibility(GONE);
		}
		setFromClient(topic.getFromClient());
	}

	private void setAuthorName(String authorName) {
		tvAuthorName.setText(authorName);
	}

	private void setDateline(String dateline) {
		tvDateline.setVisibility(VISIBLE);
		tvDateline.setText(dateline);
	}

	private void setRewardWealth(int rewardWealth){
		tvRewardWealth.setText(String.valueOf(Math.abs(rewardWealth)));
	}

	private void setAuthorGroup(String groupid, String authorGroup) {
		tvAuthorGroup.setText(authorGroup);
		// The parsed id picks both the badge's background colour and its text colour from User;
		// the background is a rectangle shape filled with that colour.
		Integer tGroupId = FormatUtil.parseInt(groupid);
		Drawable tLabelBg = new ShapeBuilder(getContext(), R.drawable.solid_transparent_rectangle).setSolidColor(User.getGroupBgColorRes(tGroupId)).create();
		tvAuthorGroup.setBackground(tLabelBg);
		tvAuthorGroup.setTextColor(ContextCompat.getColor(getContext(), User.getGroupTextColorRes(tGroupId)));
	}

	private void setFromClient(String fromClient) {
		String string = getContext().getString(R.string.from, fromClient);
		// Cuts at the first hyphen of the formatted text: if it reads "A-B", only "A" is shown.
		string = string.contains("-") ? string.substring(0, string.indexOf("-")) : string;
		tvFromClient.setText(string);
	}

	public void updateFirstPost(Post post) {
		mFirstPost = post;
		// If the view is not yet attached, only the post is stored and the segments are filled in
		// onAttachedToWindow; once attached, each call fills them immediately.
		if (mIsAttachedToWindow) {
			msgSegmentLinearView.fillSegment(mFirstPost.msgSegments);
		} else {
			mIsNeedUpdateAfterWindowAttached = true;
		}
	}

	/**
	 * Call these from the host's matching lifecycle callbacks so the segment view follows them.
	 */
	public void onResume() {
		msgSegmentLinearView.onResume();
	}

	public void onPause() {
		msgSegmentLinearView.onPause();
	}

	public void onDestroy() {
		msgSegmentLinearView.onDestroy();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The flag is set before the deferred fill, so later updateFirstPost calls fill directly.
		mIsAttachedToWindow = true;
		if (mIsNeedUpdateAfterWindowAttached) {
			// Uses the post stored by the most recent updateFirstPost call, then clears the flag
			// so the deferred fill runs only once.
			msgSegmentLinearView.fillSegment(mFirstPost.msgSegments);
			mIsNeedUpdateAfterWindowAttached = false;
		}
	}
}
