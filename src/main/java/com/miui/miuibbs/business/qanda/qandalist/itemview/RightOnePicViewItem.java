/*
 * Binds a Q&A list row with a title, an optional reward amount, one image from the recommended
 * answer and the shared bottom bar. newView inflates the layout and caches its views in a
 * ViewHolder tag. bindView reads that holder and fills the title, the image and the bottom bar in
 * that order. The reward, the time and the answer button depend on isRecommendType() from the base
 * class.
 */
package com.miui.miuibbs.business.qanda.qandalist.itemview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.business.qanda.qandadetail.QAndADetailActivity;
import com.miui.miuibbs.business.qanda.qandalist.QAndABaseViewItemImpl;
import com.miui.miuibbs.business.qanda.qandalist.QAndAInfoResult;
import com.miui.miuibbs.util.ImageUtils;

public class RightOnePicViewItem extends QAndABaseViewItemImpl {
    @Override
    public View newView(Context context, ViewGroup container) {
        View tItemView = LayoutInflater.from(context).inflate(R.layout.item_q_and_a_right_one_picture, container, false);
        ViewHolder tViewHolder = new ViewHolder();
        tViewHolder.ivImage = (ImageView) tItemView.findViewById(R.id.ivImage);
        tViewHolder.tvTitle = (TextView) tItemView.findViewById(R.id.tvTitle);
        tViewHolder.tvRewardWealth = (TextView) tItemView.findViewById(R.id.tvRewardWealth);
        tViewHolder.bottomLayout = (QAndAItemBottom) tItemView.findViewById(R.id.bottomLayout);

        tItemView.setTag(tViewHolder);
        return tItemView;
    }

    @Override
    public void bindView(View view, final Context context, final QAndAInfoResult qAndAInfoResult) {
        // The result is used without a null check, so callers must pass an item.
        ViewHolder tViewHolder = (ViewHolder) view.getTag();
        setRewardPriceAndTitle(context, tViewHolder, qAndAInfoResult.rewardprice, qAndAInfoResult.title);

        // Reads the first URL directly, so this row needs a result whose recommendAnswer has at
        // least one entry in imgUrls.
        ImageUtils.loadImage(tViewHolder.ivImage, qAndAInfoResult.recommendAnswer.imgUrls.get(0),
                R.drawable.solid_gray_line);
        setBottomLayout(context, tViewHolder, qAndAInfoResult);
    }

    private void setRewardPriceAndTitle(Context context, ViewHolder viewHolder, int rewardPrice, String title) {
        // A nonzero price when isRecommendType() is false shows its absolute value (-10 shows as
        // 10), and the title is formatted through start_blank_title.
        if (rewardPrice != 0 && !isRecommendType()) {
            viewHolder.tvRewardWealth.setVisibility(View.VISIBLE);
            viewHolder.tvRewardWealth.setText(String.valueOf(Math.abs(rewardPrice)));
            viewHolder.tvTitle.setText(String.format(context.getResources().getString(R.string.start_blank_title), title));
        } else {
            viewHolder.tvRewardWealth.setVisibility(View.GONE);
            viewHolder.tvTitle.setText(title);
        }
    }

    private void setBottomLayout(final Context context, ViewHolder viewHolder, final QAndAInfoResult qAndAInfoResult) {
        viewHolder.bottomLayout.setAuthorName(qAndAInfoResult.user != null ? qAndAInfoResult.user.getName() : "");
        viewHolder.bottomLayout.setAnswerTime(qAndAInfoResult.dateline);
        viewHolder.bottomLayout.setReplies(qAndAInfoResult.replies);
        // Both flags are set on every bind, so a reused row does not keep the previous item's
        // visibility.
        viewHolder.bottomLayout.setTimeVisible(!isRecommendType());
        viewHolder.bottomLayout.setAnswerVisible(!isRecommendType());
        // The listener captures the current item and opens the detail screen with answer set to
        // true.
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
     * Holds the views looked up once in newView, which each bind then reuses.
     */
    private class ViewHolder {
        public QAndAItemBottom bottomLayout;
        public ImageView ivImage;
        public TextView tvTitle;
        public TextView tvRewardWealth;
    }
}
