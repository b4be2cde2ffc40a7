/*
 * Feeds the thread detail list from a list of FolderPostBean whose itemType picks one of four row
 * kinds. These are an empty-comments placeholder, a hot title, an all-answers title with a sort
 * button, and a normal reply. The list is held as given by setDataList and read on each call, and
 * the fragment supplies context, strings, sort state and click handling. Normal rows tag their
 * PostInfoView with the bean, so updateQAndAPostInfoView can flip the like state on the bean
 * itself and refresh the view when it is attached.
 */
package com.miui.miuibbs.business.postdetail;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.business.qanda.qandadetail.ToHisSpaceClickSpan;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.widget.SegmentLinearView;

import java.util.List;

public class PostDetailListAdapter extends BaseAdapter {

	private PostDetailFragment mFragment;

	private List<FolderPostBean> mDataList;

	public PostDetailListAdapter(PostDetailFragment fragment) {
		super();
		mFragment = fragment;
	}

	@Override
	public int getCount() {
		// A null or empty list yields zero rows.
		return mDataList == null || mDataList.isEmpty() ? 0 : mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions or missing data return null rather than throwing.
		return mDataList == null || position < 0 || mDataList.size() <= position ? null : mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public int getItemViewType(int position) {
		// The bean's itemType is the view type; it must stay within 0..3 to match
		// getViewTypeCount.
		return mDataList == null || position < 0 || mDataList.size() <= position ? 0 : mDataList.get(position).itemType;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int tItemViewType = getItemViewType(position);
		if(FolderPostBean.ITEM_TYPE_NO_COMMEND==getItemViewType(position)){
			return dealNoCommendView(convertView,parent);
		}
		else if ((FolderPostBean.ITEM_TYPE_HOT_TITLE == tItemViewType) || (FolderPostBean.ITEM_TYPE_ALL_TITLE == tItemViewType)) {
			return dealTitleView(position, convertView, parent, tItemViewType);
		} else if (getItemViewType(position) == FolderPostBean.ITEM_TYPE_NORMAL) {
			return dealItemView(position, convertView, parent);
		}
		// Reached only if itemType lies outside the four known kinds.
		return null;
	}

	private View dealNoCommendView(View convertView, ViewGroup parent) {
		// Text is set only on first inflation because the placeholder content never changes and
		// recycled views of this type already carry it.
		if(convertView==null){
			convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.comment_list_empty, parent,false);

			final TextView tvRemarkLine1= (TextView) convertView.findViewById(R.id.tvRemarkLine1);
			tvRemarkLine1.setText(mFragment.getActivity().getString(R.string.for_the_first_place));
			TextView tvRemarkLine2= (TextView) convertView.findViewById(R.id.tvRemarkLine2);
			tvRemarkLine2.setVisibility(View.GONE);
		}
		return convertView;

	}

	private View dealTitleView(int position, View convertView, ViewGroup parent, int tItemViewType) {
		TitleViewHolder tTitleViewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.q_and_a_post_sort_view, parent, false);
			tTitleViewHolder = new TitleViewHolder();
			tTitleViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			tTitleViewHolder.btnSort = (Button) convertView.findViewById(R.id.btnSort);
			tTitleViewHolder.vLeftBlue = convertView.findViewById(R.id.vLeftBlue);
			tTitleViewHolder.vLeftBlue.setVisibility(View.GONE);
			convertView.setTag(tTitleViewHolder);
		} else {
			tTitleViewHolder = (TitleViewHolder) convertView.getTag();
		}

		// The hot title shows its label and hides sorting. The all-answers title hides the label
		// and shows the sort button, whose state the fragment refreshes on every bind.
		if (FolderPostBean.ITEM_TYPE_HOT_TITLE == tItemViewType) {
			tTitleViewHolder.btnSort.setVisibility(View.GONE);
			tTitleViewHolder.tvTitle.setText(mFragment.getActivity().getString(R.string.hot_answers));
		} else {
			tTitleViewHolder.btnSort.setVisibility(View.VISIBLE);
			tTitleViewHolder.tvTitle.setVisibility(View.GONE);
			mFragment.updatePostSortStatus(tTitleViewHolder.btnSort);
			tTitleViewHolder.btnSort.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mFragment.onClickBtnSort((Button) view);
				}
			});
		}
		return convertView;
	}

	private View dealItemView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder tItemViewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.item_post_detail_list, parent, false);
			tItemViewHolder = new ItemViewHolder();
			tItemViewHolder.ivAuthorAvatar = (ImageView) convertView.findViewById(R.id.ivAuthorAvatar);
			tItemViewHolder.postInfoView = (PostInfoView) convertView.findViewById(R.id.postInfoView);
			tItemViewHolder.segmentLinearView = (SegmentLinearView) convertView.findViewById(R.id.segmentLinearView);
			tItemViewHolder.ivBestMark = (ImageView) convertView.findViewById(R.id.ivBestMark);
			tItemViewHolder.vBottomLine = convertView.findViewById(R.id.vBottomLine);
			convertView.setTag(tItemViewHolder);
		} else {
			tItemViewHolder = (ItemViewHolder) convertView.getTag();
		}

		final FolderPostBean tFolderPostBean = (FolderPostBean) getItem(position);

		tItemViewHolder.ivAuthorAvatar.setTag(R.id.avatar_image_id, tFolderPostBean.authorid);
		UiUtil.loadUserAvater(tItemViewHolder.ivAuthorAvatar, tFolderPostBean.authorid);

		tItemViewHolder.postInfoView.updatePost(tFolderPostBean);

		// The bean tag is what updateQAndAPostInfoView reads back when the like button is pressed.
		tItemViewHolder.postInfoView.setTag(tFolderPostBean);
		// Segments are filled together with the optional reply prefix from addPrefixText, which
		// may be null.
		tItemViewHolder.segmentLinearView.fillSegment(tFolderPostBean.msgSegments,addPrefixText(tFolderPostBean));

		tItemViewHolder.ivAuthorAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActionUtil.viewHomePage(view.getContext(), tFolderPostBean.authorid);
			}
		});

		tItemViewHolder.postInfoView.setLikeCount(String.valueOf(tFolderPostBean.likes));
		tItemViewHolder.postInfoView.setLikeImageViewBackground(R.drawable.action_button_like_orange_bg);
		tItemViewHolder.postInfoView.setAnimTextColor(R.color.color_main);
		tItemViewHolder.postInfoView.initLikeStatus(tFolderPostBean.isLiked());
		final PostInfoView tPostInfoView = tItemViewHolder.postInfoView;
		tItemViewHolder.postInfoView.setOnLikeClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The captured PostInfoView, not the clicked view, is passed so the fragment gets
				// the view holding the bean tag.
				mFragment.onClickItemLike(tPostInfoView);
			}
		});
		tItemViewHolder.ivBestMark.setVisibility(tFolderPostBean.isBestAnswer() ? View.VISIBLE : View.GONE);
		// INVISIBLE keeps the divider's space so row heights stay equal.
		tItemViewHolder.vBottomLine.setVisibility(!tFolderPostBean.hasBottomLine ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}

	public CharSequence addPrefixText(FolderPostBean folderPostBean) {
		SpannableStringBuilder replyPrefixString = null;
		// Null is returned for a null bean, an empty topid or a fragment that is not added, since
		// Fragment.getString needs an attached fragment.
		if(folderPostBean==null || StringUtils.isEmpty(folderPostBean.topid) || mFragment ==null || !mFragment.isAdded()){
			return replyPrefixString;
		}
		// No prefix is built when there is no reply user name or the reply targets the top post
		// directly, that is when topid equals ppid.
		if(StringUtils.isEmpty(folderPostBean.replyUsername) || folderPostBean.topid.equals(folderPostBean.ppid)){
			return replyPrefixString;
		}


		String s = mFragment.getString(R.string.reply);
		replyPrefixString = new SpannableStringBuilder(s);
		int start =  s.length();
		// The span covers the user name and assumes reply_colon formats it at the start. If the
		// reply text is 2 characters and the name is "Tom", the clickable span runs from 2 to 5.
		int end=start + folderPostBean.replyUsername.length() ;
		SpannableStringBuilder suffixStr = replyPrefixString.append(String.format(mFragment.getString(R.string.reply_colon),folderPostBean.replyUsername));
		suffixStr.setSpan(new ToHisSpaceClickSpan(mFragment.getActivity(), folderPostBean.replyUid), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return replyPrefixString;
	}

	public void updateQAndAPostInfoView(PostInfoView postInfoView) {
		FolderPostBean tItemPost = (FolderPostBean) postInfoView.getTag();
		if (tItemPost != null) {
			boolean tIsLike = !tItemPost.isLiked();
			tItemPost.isliked = tIsLike?FolderPostBean.IS_LIKE:FolderPostBean.IS_NOT_LIKE;
			// Liking adds one; unliking subtracts one but never drops below zero, so likes 3
			// becomes 2 and likes 0 stays 0.
			tItemPost.likes = tIsLike ? (tItemPost.likes + 1) : (tItemPost.likes - 1 >= 0 ? tItemPost.likes - 1 : 0);
			// The bean is updated even when the view is detached, so the next bind shows the new
			// state.
			if (postInfoView.isAttachedToWindow()) {
				postInfoView.updateLikeStatus();
				postInfoView.setLikeCountTextColor(tIsLike ? R.color.color_main : R.color.forum_head_today_post);
			}
		}
	}

	public void setDataList(List<FolderPostBean> dataList) {
		mDataList = dataList;
	}

	public static class ItemViewHolder {
		ImageView ivAuthorAvatar;
		PostInfoView postInfoView;
		SegmentLinearView segmentLinearView;

		ImageView ivBestMark;
		View vBottomLine;
	}

	public static class TitleViewHolder {
		TextView tvTitle;
		Button btnSort;
		View vLeftBlue;
	}

}
