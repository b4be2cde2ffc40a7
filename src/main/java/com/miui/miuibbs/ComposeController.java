/*
 * Lets a screen set up a compose-style header: a title and left title by resource id or text, a
 * positive button with its listener, and a negative-button listener.
 */
package com.miui.miuibbs;

import android.view.View;

public interface ComposeController {
    void setTitle(int resId);

    void setTitle(CharSequence title);

    void setLeftTitle(int resId);

    void setLeftTitle(CharSequence title);

    void setPositiveButton(int resId, View.OnClickListener listener);

    void setPositiveButton(CharSequence title, View.OnClickListener listener);

    void setNegativeButton(View.OnClickListener listener);
}
