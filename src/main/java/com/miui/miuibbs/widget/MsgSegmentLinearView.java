/*
 * A segment view whose text segments use the message text layout; everything else comes from
 * SegmentLinearView.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.miui.miuibbs.R;

public class MsgSegmentLinearView extends SegmentLinearView {

    public MsgSegmentLinearView(Context context) {
        super(context);
    }

    public MsgSegmentLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MsgSegmentLinearView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void addTextView(CharSequence content) {
        addTextView(content, R.layout.msg_segment_text_view);
    }

}
