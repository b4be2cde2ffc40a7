/*
 * RecyclerView adapter for topic search results; each row shows the subject, the summary and topic
 * info, and opens the topic when tapped. The topics and the forum array are set separately, and
 * each setter refreshes the whole list. The item count follows the topic list only.
 */
package com.miui.miuibbs.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.widget.TopicInfoView;

import java.util.ArrayList;

public class SearchRecyclerAdapter extends  RecyclerView.Adapter<SearchRecyclerAdapter.SearchViewHolder> {

    public ArrayList<Topic> mTopic;
    /**
     * A single forum array shared by every row and passed to each row's TopicInfoView.
     */
    public ForumNode[] mForum;

    public void setTopic(ArrayList<Topic> topic) {
        mTopic = topic;
        notifyDataSetChanged();
    }

    public void setForums(ForumNode[] topic) {
        mForum = topic;
        notifyDataSetChanged();
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        if (holder != null) {
            holder.updateView(mTopic, position);
        }
    }

    @Override
    public int getItemCount() {
        // With no topics set the list is empty, even if forums are set.
        return mTopic != null ? mTopic.size() : 0;
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        private View mItemView;
        private TextView mTitle;
        private TextView mSummary;
        private TopicInfoView mTopicInfo;

        public SearchViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mTitle = (TextView) itemView.findViewById(R.id.topic_title);
            mSummary = (TextView) itemView.findViewById(R.id.topic_summary);
            mTopicInfo = (TopicInfoView) itemView.findViewById(R.id.topic_info_view);
        }

        /**
         * A null entry at the position leaves the row's previous text and click listener in place.
         */
        public void updateView(ArrayList<Topic> topicList, int position) {
            final Topic topic = topicList.get(position);
            if (topic != null) {
                mTitle.setText(topic.getSubject());
                mSummary.setText(topic.getSummary());
                mTopicInfo.updateTopic(topic, true);
                mTopicInfo.updateForum(mForum, false);
                // The listener captures this row's topic, so a recycled row gets a new listener on
                // each bind.
                mItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionUtil.viewTopic(view.getContext(), topic.getTid(), null);
                    }
                });
            }
        }
    }

}
