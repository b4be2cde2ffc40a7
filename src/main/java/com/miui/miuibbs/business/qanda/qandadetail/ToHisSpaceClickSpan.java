/*
 * Makes a text span that opens the given author's home page when tapped, drawn in a fixed color
 * without an underline.
 */
package com.miui.miuibbs.business.qanda.qandadetail;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.miui.miuibbs.util.ActionUtil;

public class ToHisSpaceClickSpan extends ClickableSpan {
    private Context mContext;
    private String mAuthorId;

    public ToHisSpaceClickSpan(Context context, String authorId) {
        this.mContext = context;
        this.mAuthorId = authorId;
    }

    @Override
    public void onClick(View widget) {
        ActionUtil.viewHomePage(mContext, mAuthorId);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The superclass sets the default link style first, which the next two lines then
        // override.
        super.updateDrawState(ds);
        ds.setColor(0xFF51ABEC);
        ds.setUnderlineText(false);
    }
}
