/*
 * Backs the answer list of a Q&A detail screen, turning each Post into one of four row kinds
 * chosen by its itemType: answer rows (0), a hot-answers header (1), an all-replies header with a
 * sort button (2) and an empty placeholder (3). The fragment passed in supplies the inflation
 * context and handles sort, reply and like clicks. setDataList must be given a list before any
 * rows show. Like toggles come back through updateQAndAPostInfoView, which edits the Post tagged
 * on the row's info view.
 */
package com.miui.miuibbs.business.qanda.qandadetail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.UiUtil;

import java.util.List;

public class QAndAPostListAdapter extends BaseAdapter {

    /**
     * Owner fragment; its activity inflates every row and it receives the sort, reply and like
     * callbacks, so it must be attached to an activity while rows are built.
     */
    private QAndADetailFragment mFragment;
    /**
     * Held by reference from setDataList rather than copied, and null until that call.
     */
    private List<Post> mDataList;

    public QAndAPostListAdapter(QAndADetailFragment fragment){
        this.mFragment = fragment;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both count as zero rows.
        return mDataList != null && !mDataList.isEmpty() ? mDataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A negative or out-of-range position, or no list yet, gives null instead of throwing.
        return  mDataList != null && position >=0 && mDataList.size() > position ? mDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The Post's itemType picks the row kind; it must stay within 0..3 because
        // getViewTypeCount reports 4 and ListView recycles views separately per type.
        return mDataList != null && position >= 0 && mDataList.size() > position ? mDataList.get(position).itemType : 0;
    }


    @Override
    public int getViewTypeCount() {
        // Four kinds: 0 answer, 1 hot header, 2 all-replies header, 3 empty placeholder.
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Dispatches by type; a value outside 0..3 matches no branch and yields null.
        int tItemViewType = getItemViewType(position);

        if(3 == getItemViewType(position)){
            return dealNoCommendView(convertView,parent);
        }

        if(1 == tItemViewType || 2 == tItemViewType){
            return dealTitleView(position,convertView,parent,tItemViewType);
        }

        if(getItemViewType(position) == 0){
            return dealItemView(position,convertView,parent);
        }

        return null;
    }

    /**
     * The placeholder row has no data to bind, so a recycled view is returned unchanged.
     */
    private View dealNoCommendView(View convertView, ViewGroup parent){
        if(convertView == null){
            convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.comment_list_empty,parent,false);
        }
        return convertView;
    }

    /**
     * Caches the header's child views in the row tag so a recycled row skips findViewById.
     */
    public static class TitleViewHolder{
        TextView tvTitle;
        Button btnSort;
    }

    /**
     * Type 1 shows the hot-answers title with the sort button hidden; type 2 shows all replies,
     * lets the fragment set the button's sort state and routes its clicks to the fragment. Both
     * branches set visibility, so a reused view never keeps a stale state.
     */
    private View dealTitleView(int position, View convertView, ViewGroup parent,int itemViewType){
        TitleViewHolder tTitleViewHolder;
        if(convertView == null){
            convertView =  LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.q_and_a_post_sort_view,parent,false);
            tTitleViewHolder = new TitleViewHolder();
            tTitleViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            tTitleViewHolder.btnSort = (Button) convertView.findViewById(R.id.btnSort);
            convertView.setTag(tTitleViewHolder);
        }else{
            tTitleViewHolder = (TitleViewHolder) convertView.getTag();
        }

        if(1 == itemViewType){
            tTitleViewHolder.btnSort.setVisibility(View.GONE);
            tTitleViewHolder.tvTitle.setText(mFragment.getActivity().getString(R.string.hot_answers));
        }else{
            tTitleViewHolder.btnSort.setVisibility(View.VISIBLE);
            tTitleViewHolder.tvTitle.setText(mFragment.getActivity().getString(R.string.all_replies));
            mFragment.updatePostSortStatus(tTitleViewHolder.btnSort);
            tTitleViewHolder.btnSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragment.onClickBtnSort((Button) v);
                }
            });
        }

        return convertView;
    }

    /**
     * Holds the answer row's child views, stored as the row tag on first inflation.
     */
    public static class ItemViewHolder{
        ImageView ivAuthorAvatar;
        QAndAPostInfoView qAndAPostInfoView;
        FolderMessageView folderMessageView;
        ImageView ivBestMark;
        View vBottomLine;
    }

    /**
     * Binds one answer row. Every listener is reattached on each bind so that a recycled row acts
     * on the Post now at its position, not the one it showed before.
     */
    private View dealItemView(int position, View convertView, ViewGroup parent){
        ItemViewHolder tItemViewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.item_forder_post_list,parent,false);
            tItemViewHolder = new ItemViewHolder();
            tItemViewHolder.ivAuthorAvatar = (ImageView) convertView.findViewById(R.id.ivAuthorAvatar);
            tItemViewHolder.qAndAPostInfoView = (QAndAPostInfoView) convertView.findViewById(R.id.qAndAPostInfoView);
            tItemViewHolder.folderMessageView = (FolderMessageView) convertView.findViewById(R.id.folderMessageView);
            tItemViewHolder.ivBestMark = (ImageView) convertView.findViewById(R.id.ivBestMark);
            tItemViewHolder.vBottomLine = convertView.findViewById(R.id.vBottomLine);
            convertView.setTag(tItemViewHolder);

        }else{
            tItemViewHolder = (ItemViewHolder) convertView.getTag();
        }

        // Final so the click listeners below can capture this row's Post.
        final Post post = (Post)getItem(position);
        tItemViewHolder.ivAuthorAvatar.setTag(R.id.avatar_image_id,post.authorid);
        UiUtil.loadUserAvater(tItemViewHolder.ivAuthorAvatar,post.authorid);
        tItemViewHolder.qAndAPostInfoView.updatePost(post);
        // This tag is what updateQAndAPostInfoView reads back when the like button is toggled.
        tItemViewHolder.qAndAPostInfoView.setTag(post);
        tItemViewHolder.folderMessageView.updateData(post.msgSegments,post.comment,post.authorid);
        tItemViewHolder.ivAuthorAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionUtil.viewHomePage(v.getContext(),post.authorid);
            }
        });

        tItemViewHolder.qAndAPostInfoView.setLikeCount(String.valueOf(post.likes));
        tItemViewHolder.qAndAPostInfoView.setLikeImageViewBackground(R.drawable.action_button_like_orange_bg);
        tItemViewHolder.qAndAPostInfoView.setAnimTextColor(R.color.color_main);
        tItemViewHolder.qAndAPostInfoView.initLikeStatus(post.isLiked());
        tItemViewHolder.qAndAPostInfoView.setOnReplyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.reply(post.author,post.pid);
            }
        });

        // Copied to a final local so the anonymous listener can hand this row's info view to the
        // fragment.
        final QAndAPostInfoView tQAndAPostInfoView = tItemViewHolder.qAndAPostInfoView;
        tItemViewHolder.qAndAPostInfoView.setOnLikeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.onClickItemLike(tQAndAPostInfoView);
            }
        });
        tItemViewHolder.ivBestMark.setVisibility(post.isBestAnswer() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the divider's space, so the row height stays the same
        // with or without the line.
        tItemViewHolder.vBottomLine.setVisibility(post.hasBottomLine ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * Flips the like state of the Post tagged on the given view: not liked with 5 likes becomes
     * liked with 6; liked with 0 likes becomes unliked and stays at 0 because the decrement is
     * clamped. The Post is changed in place, so later binds of that row show the new values.
     */
    public void updateQAndAPostInfoView(QAndAPostInfoView qAndAPostInfoView){
        Post tItemPost = (Post) qAndAPostInfoView.getTag();

        if(tItemPost != null){
            boolean tIsLike = !tItemPost.isLiked();
            tItemPost.isliked = tIsLike ? "1" : "0";
            tItemPost.likes = tIsLike ? tItemPost.likes + 1 : tItemPost.likes - 1 < 0 ? 0 : tItemPost.likes - 1;

            // Only the visual refresh waits on attachment; the data change above happens either
            // way.
            if (qAndAPostInfoView.isAttachedToWindow()) {
                qAndAPostInfoView.updateLikeStatus();
                qAndAPostInfoView.setLikeCountTextColor(tIsLike ? R.color.color_main : R.color.forum_head_today_post);
            }
        }
    }

    /**
     * Only swaps the reference; the list redraws once notifyDataSetChanged is called.
     */
    public void setDataList(List<Post> dataList) {
        this.mDataList = dataList;
    }
}
