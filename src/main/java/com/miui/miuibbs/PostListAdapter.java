/*
 * Adapts a list of Post objects for TopicViewFragment, choosing one of four row layouts from each
 * post's itemType. Sorting, liking and replying are not done here: the rows call back into the
 * fragment, which calls updatePostInfoView to flip a post's like state. The list is held by
 * reference, so the fragment owns it and must call notifyDataSetChanged after setPostList.
 */
package com.miui.miuibbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.PostInfoView;
import com.miui.miuibbs.widget.SegmentLinearView;

import java.util.List;

/**
 * Rows of TopicViewFragment, picked by Post.itemType: 0 is a post, 1 the hot title, 2 the
 * all-replies title with the sort button, and 3 the empty placeholder.
 */
public class PostListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Post> mPostList;
    private TopicViewFragment mFragment;

    public PostListAdapter(Context context, List<Post> postList, TopicViewFragment fragment) {
        mContext = context;
        mPostList = postList;
        mFragment = fragment;
    }

    /**
     * Only swaps the reference. The caller calls notifyDataSetChanged.
     */
    public void setPostList(List<Post> postList) {
        mPostList = postList;
    }

    @Override
    public int getCount() {
        return mPostList == null ? 0 : mPostList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside the list (footer rows) give null.
        return mPostList == null || position < 0 || position >= mPostList.size() ? null : mPostList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads itemType directly, so mPostList must be set and the value must lie within
        // getViewTypeCount.
        return mPostList.get(position).itemType;
    }

    @Override
    public int getViewTypeCount() {
        // Covers itemType 0..3.
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Post post = mPostList.get(position);
        // Recycling is split by view type, so a convertView here is always a placeholder row and
        // needs no binding.
        if (post.itemType == Post.ITEM_TYPE_NO_COMMEND) {
            return convertView != null ? convertView
                    : LayoutInflater.from(mContext).inflate(R.layout.comment_list_empty, parent, false);
        }
        if (post.itemType == Post.ITEM_TYPE_HOT_TITLE || post.itemType == Post.ITEM_TYPE_ALL_TITLE) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(mContext).inflate(R.layout.q_and_a_post_sort_view, parent, false);
            TextView tvTitle = UiUtil.findById(view, R.id.tvTitle);
            Button btnSort = UiUtil.findById(view, R.id.btnSort);
            // Both title rows share one layout; only the all-replies row shows the sort button.
            if (post.itemType == Post.ITEM_TYPE_HOT_TITLE) {
                btnSort.setVisibility(View.GONE);
                tvTitle.setText(R.string.hot_answers);
            } else {
                btnSort.setVisibility(View.VISIBLE);
                tvTitle.setText(R.string.all_replies);
                // updatePostSortStatus runs on every bind, not only on inflation, so a recycled
                // title row is refreshed too.
                mFragment.updatePostSortStatus(btnSort);
                btnSort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFragment.onClickBtnSort((Button) v);
                    }
                });
            }
            return view;
        }
        // Post rows are rebound on every call, since a recycled row still shows the previous post.
        View view = convertView != null ? convertView : newView(mContext, parent);
        bindView(view, post);
        return view;
    }

    private View newView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.post_list_item, parent, false);
    }

    private void bindView(View view, final Post post) {
        ViewGroup container = (ViewGroup) view;
        ImageView author_avatar = (ImageView) UiUtil.findById(container, R.id.author_avatar);
        UiUtil.loadUserAvater(author_avatar, post.authorid);
        final PostInfoView pi = (PostInfoView) container.findViewById(R.id.post_information);
        pi.updatePost(post, container.getResources().getColor(R.color.blue));
        SegmentLinearView msgContainer = (SegmentLinearView) UiUtil.findById(container, R.id.message);
        msgContainer.fillSegment(post.msgSegments);

        // updatePostInfoView and itemLikeRequest read the row's Post back from this tag.
        pi.setTag(post);
        pi.setLikeCount(String.valueOf(post.likes));
        pi.initLikeStatus(post.isLiked());
        // Listeners are replaced on every bind, and each captures this row's post or PostInfoView,
        // so a recycled row never acts on its former post.
        pi.setOnLikeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.onClickItemLike(pi);
            }
        });
        pi.setOnReplyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.reply(post.author, post.pid);
            }
        });

        author_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Avatar taps open the author's home page except on the English channel, where
                // they do nothing.
                if (!Util.isEnglishChannel()) {
                    ActionUtil.viewHomePage(v.getContext(), post.authorid);
                }
            }
        });
    }

    /**
     * Toggles the like state of the Post tagged on the view; the count never goes below zero. A
     * detached view is redrawn from the Post on its next bind.
     */
    public void updatePostInfoView(PostInfoView postInfoView) {
        Post post = (Post) postInfoView.getTag();
        // A view whose tag was never set by bindView is ignored.
        if (post != null) {
            // Example: a post with 5 likes, not liked, becomes liked with 6; toggled again it goes
            // back to 5, and a liked post at 0 stays at 0 when unliked.
            boolean isLike = !post.isLiked();
            post.isliked = isLike ? Post.IS_LIKE : Post.IS_NOT_LIKE;
            post.likes = isLike ? post.likes + 1 : Math.max(post.likes - 1, 0);
            if (postInfoView.isAttachedToWindow()) {
                postInfoView.updateLikeStatus();
                postInfoView.setLikeCountTextColor(isLike ? R.color.color_main : R.color.forum_head_today_post);
            }
        }
    }
}
