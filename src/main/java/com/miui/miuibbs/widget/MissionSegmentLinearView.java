/*
 * A segment view whose text segments use the mission text layout; everything else comes from
 * SegmentLinearView.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.miui.miuibbs.R;

public class MissionSegmentLinearView extends SegmentLinearView {

    public MissionSegmentLinearView(Context context) {
        super(context);
    }

    public MissionSegmentLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MissionSegmentLinearView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void addTextView(CharSequence content) {
        addTextView(content, R.layout.mission_segment_text_view);
    }

}
