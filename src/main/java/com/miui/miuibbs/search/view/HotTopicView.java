/*
 * A compound view that inflates a titled block listing hot topics, fills it from an adapter and
 * opens the tapped topic. Every constructor ends in init, so the title, list and adapter fields
 * are set before any public method can run. Callers push data through updateHotTopic and hook the
 * title icon through setOnIconClickListener.
 */
package com.miui.miuibbs.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.widget.SimpleAdapter;
import com.miui.miuibbs.widget.SimpleListView;

public class HotTopicView extends FrameLayout {
    private SearchTitleView mTopicTitleView;
    private SimpleListView mHotTopicList;
    private HotTopicAdapter mHotTopicAdapter;
    /**
     * The shorter constructors chain to the three-argument one with null attributes and default
     * style 0, so init runs exactly once per instance.
     */
    public HotTopicView(Context context) {
        this(context, null);
    }

    public HotTopicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotTopicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating with this as root attaches the layout as a child of this FrameLayout, so the
        // lookups below search the inflated children.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.hot_topic_view, this);
        mTopicTitleView = (SearchTitleView) root.findViewById(R.id.search_recommend_topic_title);
        mTopicTitleView.setTitle(R.string.hot_topic);
        mTopicTitleView.setIcon(R.drawable.search_hot_update);
        mHotTopicList = (SimpleListView) root.findViewById(R.id.search_recommend_topic);
        mHotTopicAdapter = new HotTopicAdapter(getContext());
        mHotTopicList.setAdapter(mHotTopicAdapter);
        mHotTopicList.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The list position indexes the adapter directly; only the topic's tid is passed
                // on, with null as the last argument.
                Topic topic = mHotTopicAdapter.getItem(position);
                ActionUtil.viewTopic(getContext(), topic.getTid(), null);
            }
        });
    }

    public void setOnIconClickListener(OnClickListener onClickListener) {
        mTopicTitleView.setOnIconClickListener(onClickListener);
    }

    public void updateHotTopic(Topic[] topics) {
        // A null or empty array leaves the current topics on screen; for example, new Topic[0]
        // keeps the previous list rather than clearing it.
        if (mHotTopicAdapter != null && topics != null && topics.length > 0) {
            mHotTopicAdapter.clear();
            mHotTopicAdapter.addAll(topics);
        }
    }

    /**
     * Builds each row by inflating a fresh layout on every call, with no view reuse, and shows
     * only the topic subject.
     */
    public static class HotTopicAdapter extends SimpleAdapter<Topic> {
        public HotTopicAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(ViewGroup parent, int position) {
            // attachToRoot is false, so parent only supplies layout parameters and the caller adds
            // the returned row.
            View item = LayoutInflater.from(getContext()).inflate(R.layout.search_hot_topic_item, parent, false);
            Topic topic = getItem(position);
            TextView topicText = (TextView) item.findViewById(R.id.search_hot_topic_textview);
            topicText.setText(topic.getSubject());
            return item;
        }
    }
}
