/*
 * Bottom bar view for Q&A rows, holding a type label, the author name, a relative answer time, the
 * reply count and an answer button. The constructor inflates its layout into this LinearLayout and
 * caches the child views. The setters then update those views one at a time for the list rows.
 */
package com.miui.miuibbs.business.qanda.qandalist.itemview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.FormatUtil;

public class QAndAItemBottom extends LinearLayout {

    private TextView tvType;
    private TextView tvAuthorName;
    private TextView tvTime;
    private TextView tvReplies;
    private LinearLayout llAnswer;


    public QAndAItemBottom(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the parent attaches the inflated children directly to this view.
        View tView = LayoutInflater.from(context).inflate(R.layout.item_q_and_a_bottom, this);
        tvType = (TextView) tView.findViewById(R.id.tvType);
        tvAuthorName = (TextView) tView.findViewById(R.id.tvAuthorName);
        tvTime = (TextView) tView.findViewById(R.id.tvTime);
        tvReplies = (TextView) tView.findViewById(R.id.tvReplies);
        llAnswer = (LinearLayout) tView.findViewById(R.id.llAnswer);

    }

    public void setAuthorName(String authorName) {
        tvAuthorName.setText(authorName);
    }

    // time is in seconds
    public void setAnswerTime(long time) {
        // Seconds are multiplied by 1000 before formatting, so 60 becomes 60000 milliseconds.
        tvTime.setText(FormatUtil.formateRelativeTime(getContext(), time * 1000));
    }

    public void setAnswerTime(String time) {
        // Converts the text with FormatUtil.parseLong and passes the result to the long overload.
        setAnswerTime(FormatUtil.parseLong(time));
    }

    public void setReplies(String replies) {
        tvReplies.setText(replies);
    }

    public void setTimeVisible(boolean isVisible) {
        tvTime.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setAnswerVisible(boolean isVisible) {
        llAnswer.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Only the answer area receives clicks, not the whole bar.
     */
    public void setOnClickAnswerListener(OnClickListener listener) {
        llAnswer.setOnClickListener(listener);
    }
}
