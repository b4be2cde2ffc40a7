/*
 * Share entry whose click hands the stored title and URL to ActionUtil.shareInPlainText, without
 * calling recordShare.
 */
package com.miui.miuibbs.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.miui.miuibbs.util.ActionUtil;

public class ShareMoreEntry extends ShareEntry {

    public ShareMoreEntry(CharSequence label, Drawable icon, String shareTitle, String shareUrl) {
        super(label, icon, shareTitle, shareUrl);
    }

    @Override
    public void onClick(Context context) {
        ActionUtil.shareInPlainText(context, shareTitle, shareUrl);
    }
}
