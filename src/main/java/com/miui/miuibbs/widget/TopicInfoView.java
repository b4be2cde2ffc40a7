/*
 * Shows a topic's stamp, date, view, reply and like counts, and its forum name, inside an inflated
 * layout. onFinishInflate looks up the child TextViews by id. updateTopic stores the Topic and
 * fills the counts. updateForum then reads that stored Topic to decide the stamp and the forum
 * label, so it does nothing until updateTopic has run with a non-null topic. Tapping the forum
 * label opens ForumViewActivity for that topic's forum.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.Topic;

import java.util.HashMap;

public class TopicInfoView extends RelativeLayout {
    private TextView mStamp;
    private TextView mDate;
    private TextView mViews;
    private TextView mReplies;
    private TextView mLikes;
    private TextView mForum;
    private Topic mTopic;
    private String mTargetName;

    public TopicInfoView(Context context) {
        super(context);
    }

    public TopicInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopicInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mStamp = (TextView) findViewById(R.id.stamp);
        mDate = (TextView) findViewById(R.id.topic_date);
        mViews = (TextView) findViewById(R.id.topic_views);
        mReplies = (TextView) findViewById(R.id.topic_reply);
        mLikes = (TextView) findViewById(R.id.topic_like);
        mForum = (TextView) findViewById(R.id.topic_forum);
    }

    public void updateTopic(final Topic topic, boolean showDate) {
        // A null topic leaves the previous topic and texts in place.
        if (topic == null) return;
        mTopic = topic;

        mDate.setVisibility(showDate ? VISIBLE : GONE);
        // The date text is filled even when the view is hidden.
        mDate.setText(mTopic.getDatelineString(getContext()));

        mViews.setText(String.valueOf(mTopic.getViews()));
        mReplies.setText(String.valueOf(mTopic.getReplies()));
        mLikes.setText(String.valueOf(mTopic.getLikes()));
    }

    public void updateForum(ForumNode[] nodes) {
        updateForum(nodes, true);
    }

    public void updateForum(final ForumNode[] nodes, boolean showStamp) {
        if (mForum == null || mTopic == null) return;
        String fid = mTopic.getFid();
        int stamp = mTopic.getStamp();
        if (showStamp) {
            // The stamp shows when the topic has one, meaning any value but -1, or when its forum
            // counts as a bug report; in the latter case getStampString can receive -1.
            if (stamp != -1 || (ForumNode.isBugReport(nodes, fid))) {
                mStamp.setVisibility(VISIBLE);
                mStamp.setText(Topic.getStampString(getContext(), stamp));
            } else {
                mStamp.setVisibility(GONE);
            }
        } else {
            mStamp.setVisibility(GONE);
        }
        // With no matching node the label is hidden, but mTargetName keeps the name from any
        // earlier match.
        ForumNode node = ForumNode.findById(nodes, fid);
        if (node != null) {
            mTargetName = node.getName();
            mForum.setVisibility(VISIBLE);
            mForum.setText(mTargetName);
            mForum.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mTopic is read at click time, so a later updateTopic changes which forum
                    // opens. The fid travels in a HashMap under the forum_params extra, with the
                    // show_forum_list action.
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("fid", mTopic.getFid());
                    Context context = v.getContext();
                    context.startActivity(
                            new Intent(context, ForumViewActivity.class)
                                    .setAction("show_forum_list")
                                    .putExtra("forum_params", parameters));
                }
            });
        } else {
            mForum.setVisibility(GONE);
        }
    }

    public String getTargetName() {
        return mTargetName;
    }
}
