/*
 * A URL span that opens its URL on click through ActionUtil.viewUrl, using the clicked view's
 * context.
 */
package com.miui.miuibbs.widget;

import android.text.style.URLSpan;
import android.view.View;

import com.miui.miuibbs.util.ActionUtil;

public class ViewableSpan extends URLSpan {

    public ViewableSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        String url = getURL();
        ActionUtil.viewUrl(widget.getContext(), url);
    }
}
