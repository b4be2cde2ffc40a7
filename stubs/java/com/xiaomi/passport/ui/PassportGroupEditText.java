// Stand-in for the sign-in SDK's text field that is drawn as part of a group of fields.
package com.xiaomi.passport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class PassportGroupEditText extends EditText {

    public enum Style {
        FirstItem, LastItem, SingleItem
    }

    public PassportGroupEditText(Context context) {
        super(context);
    }

    public PassportGroupEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The position in its group; the stand-in draws every field alike. */
    public void setStyle(Style style) {
    }
}
