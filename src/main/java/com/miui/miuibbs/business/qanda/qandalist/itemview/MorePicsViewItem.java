/*
 * Binds a Q&A list row that shows a title, an optional reward amount, a summary of the recommended
 * answer, a row of two or three answer images and a bottom bar. newView inflates the layout and
 * caches its child views in a ViewHolder tag. bindView reads that holder back and runs four
 * setters in turn, each filling its own part from the QAndAInfoResult. The reward, the time and
 * the answer button depend on isRecommendType() from the base class, and the answer button opens
 * the detail screen in answer mode.
 */
package com.miui.miuibbs.business.qanda.qandalist.itemview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.business.qanda.qandadetail.QAndADetailActivity;
import com.miui.miuibbs.business.qanda.qandalist.QAndABaseViewItemImpl;
import com.miui.miuibbs.business.qanda.qandalist.QAndAInfoResult;
import com.miui.miuibbs.business.qanda.qandalist.RecommendAnswer;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.StringUtils;

public class MorePicsViewItem extends QAndABaseViewItemImpl {

    @Override
    public View newView(Context context, ViewGroup container) {
        View tItemView = LayoutInflater.from(context).inflate(R.layout.item_q_and_a_more_picture, container, false);
        ViewHolder tViewHolder = new ViewHolder();
        tViewHolder.tvTitle = (TextView) tItemView.findViewById(R.id.tvTitle);
        tViewHolder.tvRewardWealth = (TextView) tItemView.findViewById(R.id.tvRewardWealth);
        tViewHolder.tvSummary = (TextView) tItemView.findViewById(R.id.tvSummary);
        tViewHolder.llImage = (LinearLayout) tItemView.findViewById(R.id.llImage);
        tViewHolder.ivOne = (ImageView) tItemView.findViewById(R.id.ivOne);
        tViewHolder.ivTwo = (ImageView) tItemView.findViewById(R.id.ivTwo);
        tViewHolder.ivThree = (ImageView) tItemView.findViewById(R.id.ivThree);

        tViewHolder.bottomLayout = (QAndAItemBottom) tItemView.findViewById(R.id.bottomLayout);
        tItemView.setTag(tViewHolder);
        return tItemView;
    }

    @Override
    public void bindView(View view, final Context context, final QAndAInfoResult qAndAInfoResult) {
        // A null result returns early, so a reused view keeps showing whatever it was last bound
        // to.
        if (qAndAInfoResult == null) {
            return;
        }

        ViewHolder tViewHolder = (ViewHolder) view.getTag();
        setRewardPriceAndTitle(context, tViewHolder, qAndAInfoResult.rewardprice, qAndAInfoResult.title);
        setContentMessage(context, tViewHolder, qAndAInfoResult.recommendAnswer);
        setImages(tViewHolder, qAndAInfoResult.recommendAnswer);
        setBottomLayout(context, tViewHolder, qAndAInfoResult);
    }

    private void setRewardPriceAndTitle(Context context, ViewHolder viewHolder, int rewardPrice, String title) {
        // The reward shows only for a nonzero price when isRecommendType() is false. The sign is
        // dropped, so -50 shows as 50, and the title then goes through the start_blank_title
        // format string.
        if (rewardPrice != 0 && !isRecommendType()) {
            viewHolder.tvRewardWealth.setVisibility(View.VISIBLE);
            viewHolder.tvRewardWealth.setText(String.valueOf(Math.abs(rewardPrice)));
            viewHolder.tvTitle.setText(String.format(context.getResources().getString(R.string.start_blank_title), title));
        } else {
            viewHolder.tvRewardWealth.setVisibility(View.GONE);
            viewHolder.tvTitle.setText(title);
        }
    }

    private void setContentMessage(Context context, ViewHolder viewHolder, RecommendAnswer recommendAnswer) {

        if (recommendAnswer == null) {
            viewHolder.tvSummary.setVisibility(View.GONE);
        } else if (StringUtils.isEmpty(recommendAnswer.message)) {
            viewHolder.tvSummary.setVisibility(View.GONE);
        } else if (StringUtils.isEmpty(recommendAnswer.likes) || "0".equals(recommendAnswer.likes)) {
            viewHolder.tvSummary.setVisibility(View.VISIBLE);
            viewHolder.tvSummary.setText(recommendAnswer.message);
        } else {
            viewHolder.tvSummary.setVisibility(View.VISIBLE);

            Resources tResources = context.getResources();
            String tStartBold = tResources.getQuantityString(R.plurals.start_bold, Integer.parseInt(recommendAnswer.likes));
            viewHolder.tvSummary.setText(Html.fromHtml(String.format(tStartBold, recommendAnswer.likes, recommendAnswer.message)));
        }
    }

    private void setImages(ViewHolder viewHolder, RecommendAnswer recommendAnswer) {
        // Fewer than two URLs hides the whole image row, so a single image is never shown in this
        // layout.
        if (recommendAnswer == null || recommendAnswer.imgUrls == null || recommendAnswer.imgUrls.size() <= 1) {
            viewHolder.llImage.setVisibility(View.GONE);
        } else {
            viewHolder.llImage.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(viewHolder.ivOne, recommendAnswer.imgUrls.get(0), R.drawable.solid_gray_line);
            ImageUtils.loadImage(viewHolder.ivTwo, recommendAnswer.imgUrls.get(1), R.drawable.solid_gray_line);
            if (recommendAnswer.imgUrls.size() > 2) {
                ImageUtils.loadImage(viewHolder.ivThree, recommendAnswer.imgUrls.get(2), R.drawable.solid_gray_line);
                viewHolder.ivThree.setVisibility(View.VISIBLE);
            } else {
                // With exactly two URLs the third slot is set to INVISIBLE rather than GONE, so it
                // keeps its space in the row.
                viewHolder.ivThree.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setBottomLayout(final Context context, ViewHolder viewHolder, final QAndAInfoResult qAndAInfoResult) {
        viewHolder.bottomLayout.setAuthorName(qAndAInfoResult.user != null ? qAndAInfoResult.user.getName() : "");
        viewHolder.bottomLayout.setAnswerTime(qAndAInfoResult.dateline);
        viewHolder.bottomLayout.setReplies(qAndAInfoResult.replies);
        // The time and the answer button are hidden for the recommend type. Both are set on every
        // bind because views are reused between items.
        viewHolder.bottomLayout.setTimeVisible(!isRecommendType());
        viewHolder.bottomLayout.setAnswerVisible(!isRecommendType());
        // A new listener is attached on each bind, so a reused row opens the detail screen for its
        // current item, with answer set to true.
        viewHolder.bottomLayout.setOnClickAnswerListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tIntent = new Intent(context, QAndADetailActivity.class);
                tIntent.setAction("show_detail");
                tIntent.putExtra("tid", qAndAInfoResult.id);
                tIntent.putExtra("pid", qAndAInfoResult.pid);
                tIntent.putExtra("answer", true);
                context.startActivity(tIntent);
            }
        });
    }

    /**
     * Caches the child views found once in newView, so bindView does not look them up again.
     */
    private class ViewHolder {
        QAndAItemBottom bottomLayout;
        TextView tvTitle;
        TextView tvRewardWealth;
        TextView tvSummary;
        LinearLayout llImage;
        ImageView ivOne;
        ImageView ivTwo;
        ImageView ivThree;
    }
}
