// Stand-in for the sign-in SDK's progress dialog: the platform progress dialog under the SDK's name.
package com.xiaomi.passport.widget;

import android.content.Context;

@SuppressWarnings("deprecation")
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
    }
}
