/*
 * Binds a text-only Q&A list row with a title, an optional reward amount and the shared bottom
 * bar. newView inflates the layout and caches three child views in a ViewHolder tag. bindView
 * reads that holder back and fills the views from the QAndAInfoResult.
 */
package com.miui.miuibbs.business.qanda.qandalist.itemview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.business.qanda.qandadetail.QAndADetailActivity;
import com.miui.miuibbs.business.qanda.qandalist.QAndABaseViewItemImpl;
import com.miui.miuibbs.business.qanda.qandalist.QAndAInfoResult;

public class OnlyTitleViewItem extends QAndABaseViewItemImpl {

    @Override
    public View newView(Context context, ViewGroup container) {
        View tItemView = LayoutInflater.from(context).inflate(R.layout.item_q_and_a_only_title, container, false);
        ViewHolder tViewHolder = new ViewHolder();
        tViewHolder.tvTitle = (TextView) tItemView.findViewById(R.id.tvTitle);
        tViewHolder.tvRewardWealth = (TextView) tItemView.findViewById(R.id.tvRewardWealth);
        tViewHolder.bottomLayout = (QAndAItemBottom) tItemView.findViewById(R.id.bottomLayout);
        tItemView.setTag(tViewHolder);
        return tItemView;
    }

    @Override
    public void bindView(View view, final Context context, final QAndAInfoResult qAndAInfoResult) {
        // The tag must hold this class's ViewHolder, so the view passed in has to come from this
        // class's newView.
        ViewHolder tViewHolder = (ViewHolder) view.getTag();
        // Uses the same rule as the picture rows. A nonzero price when isRecommendType() is false
        // shows its absolute value (-20 shows as 20), and the title is formatted through
        // start_blank_title.
        if (qAndAInfoResult.rewardprice != 0 && !isRecommendType()) {
            tViewHolder.tvRewardWealth.setVisibility(View.VISIBLE);
            tViewHolder.tvRewardWealth.setText(String.valueOf(Math.abs(qAndAInfoResult.rewardprice)));
            tViewHolder.tvTitle.setText(String.format(context.getResources().getString(R.string.start_blank_title), qAndAInfoResult.title));
        } else {
            tViewHolder.tvRewardWealth.setVisibility(View.GONE);
            tViewHolder.tvTitle.setText(qAndAInfoResult.title);
        }
        // A missing user shows an empty author name. Unlike the picture rows, this row does not
        // set the visibility of the time or the answer button, so both keep their layout values.
        tViewHolder.bottomLayout.setAuthorName(qAndAInfoResult.user != null ? qAndAInfoResult.user.getName() : "");
        tViewHolder.bottomLayout.setAnswerTime(qAndAInfoResult.dateline);
        tViewHolder.bottomLayout.setReplies(qAndAInfoResult.replies);
        // Replaced on every bind, so a reused row opens the detail screen in answer mode for the
        // item it now shows.
        tViewHolder.bottomLayout.setOnClickAnswerListener(new View.OnClickListener() {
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

    private class ViewHolder {
        QAndAItemBottom bottomLayout;
        TextView tvTitle;
        TextView tvRewardWealth;
    }
}
