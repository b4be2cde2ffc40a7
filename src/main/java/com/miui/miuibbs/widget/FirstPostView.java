/*
 * Shows the opening post of a topic: author avatar, subject, post and topic info rows, and a
 * segmented message body. Child views are looked up in onFinishInflate, so the view must be
 * inflated from a layout with those ids before any update call. updateTopic fills the header and
 * keeps the topic for later clicks. updateFirstPost fills the body only once the view is attached
 * to a window, otherwise it sets a pending flag that onAttachedToWindow consumes. onResume,
 * onPause and onDestroy forward to the message view and must be driven by the host's lifecycle.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.UiUtil;

public class FirstPostView extends LinearLayout {

    private ImageView           mAvatar;
    private PostInfoView        mPostInfoView;
    private TopicInfoView       mTopicInfoView;
    private TextView            mSubject;
    private MsgSegmentLinearView  mMessage;

    private Topic mTopic;
    private Post mFirstPost;

    /**
     * Set when updateFirstPost arrives before attachment and cleared once onAttachedToWindow has
     * run the deferred fill.
     */
    private volatile boolean mIsNeedUpdateAfterWindowAttached;
    private volatile boolean mIsAttachedToWindow;

    public FirstPostView(Context context) {
        super(context);
    }

    public FirstPostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FirstPostView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAvatar = (ImageView) findViewById(R.id.author_avatar);
        mPostInfoView = (PostInfoView) findViewById(R.id.post_info_view);
        mTopicInfoView = (TopicInfoView) findViewById(R.id.topic_info_view);
        mSubject = (TextView) findViewById(R.id.subject);
        mMessage = (MsgSegmentLinearView) findViewById(R.id.message);
    }

    /**
     * A null argument keeps the previously stored topic, so the first call must pass a non-null
     * topic or the reads of mTopic below have nothing to use.
     */
    public void updateTopic(Topic topic) {
        if (topic != null) {
            mTopic = topic;
        }
        
        UiUtil.loadUserAvater(mAvatar, mTopic.getAuthorid());
        
        mPostInfoView.updateTopic(mTopic);
        mSubject.setText(mTopic.getSubject());
        mTopicInfoView.updateTopic(mTopic, false);

        // The listener reads mTopic at click time, so a later updateTopic changes which author's
        // home page opens without re-registering.
        mAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionUtil.viewHomePage(v.getContext(), mTopic.getAuthorid());
            }
        });

    }

    public void updateForums(ForumNode[] forums) {
        mTopicInfoView.updateForum(forums);
    }
    
    /**
     * The post is stored before the attachment check so the deferred fill can read it; its
     * msgSegments are read either now or on attach, so firstPost must be non-null.
     */
    public void updateFirstPost(Post firstPost) {
        mFirstPost = firstPost;

        if (mIsAttachedToWindow) {
            mMessage.fillSegment(mFirstPost.msgSegments);
        } else {
            mIsNeedUpdateAfterWindowAttached = true;
        }
    }

    public void onResume() {
        mMessage.onResume();
    }

    public void onPause() {
        mMessage.onPause();

    }

    public void onDestroy() {
        mMessage.onDestroy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        mIsAttachedToWindow =true;
        // The fill reads the latest stored post, so several updates before attachment result in
        // one fill with the last post given.
        if (mIsNeedUpdateAfterWindowAttached) {
            mMessage.fillSegment(mFirstPost.msgSegments);
            mIsNeedUpdateAfterWindowAttached = false;
        }
    }
    
    public MsgSegmentLinearView getMessage() {
        return mMessage;
    }
    
    public void hideLikeView() {
        mPostInfoView.hideLikeView();
    }
    
    public void hideReplyView() {
        mPostInfoView.hideReplyView();
    }

    public String getTargetName() {
        return mTopicInfoView.getTargetName();
    }
}
