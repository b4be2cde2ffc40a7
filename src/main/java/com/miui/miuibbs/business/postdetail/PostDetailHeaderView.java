/*
 * Header of the thread detail list, showing the subject, answer count, the first post's author
 * avatar, an info bar and the message segments. Child views are looked up in onFinishInflate, so
 * the view must be inflated from a layout holding those ids before any setter is called.
 * updateFirstPost fills the segments at once only when the view is attached; otherwise it sets a
 * flag and onAttachedToWindow fills them later. The owner must forward its lifecycle through
 * onResume, onPause and onDestroy to the segment view.
 */
package com.miui.miuibbs.business.postdetail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.MsgSegmentLinearView;

public class PostDetailHeaderView extends RelativeLayout {

	private TextView tvSubject;

	private TextView tvAnswerCounts;
	private ImageView ivAuthorAvatar;
	private PostInfoView postInfoView;
	private MsgSegmentLinearView msgSegmentLinearView;
	private View vBelowTitleLine;

	private TextView tvGoToOriginQuestion;
	private TextView tvReport;

	/**
	 * Written by the attach callback and read by updateFirstPost; together with the next flag it
	 * defers segment filling until the view is attached.
	 */
	private volatile boolean mIsAttachedToWindow;
	private volatile boolean mIsNeedUpdateAfterWindowAttached;

	private  FolderPostBean mFirstPost;

	public PostDetailHeaderView(Context context) {
		super(context);
	}

	public PostDetailHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PostDetailHeaderView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();

		tvSubject = (TextView) findViewById(R.id.tvSubject);
		tvSubject.getPaint().setFakeBoldText(true);
		tvAnswerCounts = (TextView) findViewById(R.id.tvAnswerCounts);
		vBelowTitleLine = findViewById(R.id.vBelowTitleLine);
		ivAuthorAvatar = (ImageView) findViewById(R.id.ivAuthorAvatar);
		postInfoView = (PostInfoView) findViewById(R.id.postInfoView);
		msgSegmentLinearView = (MsgSegmentLinearView) findViewById(R.id.msgSegmentLinearView);

		tvGoToOriginQuestion = (TextView) findViewById(R.id.tvGoToOriginQuestion);
		tvReport = (TextView) findViewById(R.id.tvReport);

		//隐藏举报
		if (Util.isEnglishChannel()){
			tvReport.setVisibility(View.GONE);
		}
	}

	public void hideTitleLayout(){
		tvSubject.setVisibility(View.GONE);
		tvAnswerCounts.setVisibility(View.GONE);
		vBelowTitleLine.setVisibility(View.GONE);
	}

	public void setgotoOriginQuestionText(int id) {
		tvGoToOriginQuestion.setText(id);
	}

	public void setgotoOriginQuestionText(String gotoOriginQuestionTextStr) {
		tvGoToOriginQuestion.setText(gotoOriginQuestionTextStr);
	}

	public void setOnReportClickListener(OnClickListener l) {
		tvReport.setOnClickListener(l);
	}

	public void updateTopic(Topic topic) {
		if (topic != null) {
			tvSubject.setText(topic.getSubject());
			// The plural form is picked from replies cast to int, and the long count fills it, so
			// 1 reply selects the singular quantity.
			tvAnswerCounts.setText(String.format(getResources().getQuantityString(R.plurals.n_reply_answer,
					(int) topic.getReplies()), topic.getReplies()));
		}
	}

	/**
	 * The subject and the go-to-origin text share one listener; the answer count gets its own.
	 */
	public void setOnGotoOriginHeaderPositionListener(OnClickListener l) {
		tvSubject.setOnClickListener(l);
		tvGoToOriginQuestion.setOnClickListener(l);
	}

	public void setOnGotoOriginPostPositionListener(OnClickListener l) {
		tvAnswerCounts.setOnClickListener(l);
	}

	public void updateFirstPost(FolderPostBean folderPost) {
		// The bean is kept so onAttachedToWindow can fill its segments later if the view is not
		// yet attached.
		mFirstPost = folderPost;
		updateAuthorAvatar(mFirstPost.authorid);
		updatePostInfoView(mFirstPost);
		if (mIsAttachedToWindow){
			msgSegmentLinearView.fillSegment(mFirstPost.msgSegments);
		}
		else {
			mIsNeedUpdateAfterWindowAttached = true;
		}

	}

	private void updateAuthorAvatar(final String authorId) {
		UiUtil.loadUserAvater(ivAuthorAvatar, authorId);
		ivAuthorAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ActionUtil.viewHomePage(view.getContext(), authorId);
			}
		});
	}



	private void updatePostInfoView(FolderPostBean post) {
		postInfoView.updatePost( post);
		// Tagging the view with the bean lets like handlers recover and toggle it, as
		// PostDetailListAdapter.updateQAndAPostInfoView does through getTag.
		postInfoView.setTag(post);
		postInfoView.setLikeCount(String.valueOf(post.likes));
		postInfoView.setLikeImageViewBackground(R.drawable.action_button_like_orange_bg);
		postInfoView.setAnimTextColor(R.color.color_main);
		postInfoView.initLikeStatus(post.isLiked());
	}

	public void setOnLikeClickListener(OnClickListener onLikeListener) {
		postInfoView.setOnLikeClickListener(onLikeListener);
	}

	public PostInfoView getPostInfoView(){
		return postInfoView;
	}

	public void onResume(){
		msgSegmentLinearView.onResume();
	}

	public void onPause(){
		msgSegmentLinearView.onPause();
	}

	public void onDestroy(){
		msgSegmentLinearView.onDestroy();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mIsAttachedToWindow = true;

		//重新attach上去之后才填充segments
		if (mIsNeedUpdateAfterWindowAttached){
			// mFirstPost is non-null here because the flag is only raised by updateFirstPost after
			// it stores the bean.
			msgSegmentLinearView.fillSegment(mFirstPost.msgSegments);
			mIsNeedUpdateAfterWindowAttached = false;
		}
	}
}
