/*
 * Array adapter that shows topic search results with the same row layout as the recycler adapter:
 * subject, summary, and topic info drawn with one forum array shared by all rows.
 */
package com.miui.miuibbs.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.widget.TopicInfoView;

public class SearchResultAdapter extends ArrayAdapter<Topic> {
    private ForumNode[] mForums;

    public SearchResultAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Only stores the array; each row reads it when it is next drawn.
     */
    public void setForums(ForumNode[] forums) {
        this.mForums = forums;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        if (resultView == null) {
            resultView = LayoutInflater.from(getContext()).inflate(R.layout.search_result_item, parent, false);
        }

        Topic topic = getItem(position);
        // A null item leaves a recycled row showing its earlier topic.
        if (topic != null) {
            UiUtil.findTextViewById(resultView, R.id.topic_title).setText(topic.getSubject());
            UiUtil.findTextViewById(resultView, R.id.topic_summary).setText(topic.getSummary());
            TopicInfoView tiv = (TopicInfoView) UiUtil.findViewById(resultView, R.id.topic_info_view);
            tiv.updateTopic(topic, true);
            tiv.updateForum(mForums, false);
        }

        return resultView;
    }
}
