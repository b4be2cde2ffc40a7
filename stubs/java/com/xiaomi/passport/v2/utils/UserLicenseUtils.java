// Stand-in for the sign-in SDK's terms check box on the sign-in and registration screens.
package com.xiaomi.passport.v2.utils;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.xiaomi.passport.utils.SysHelper;

public class UserLicenseUtils {

    public void initLoginCheckBox(Activity activity, CheckBox checkBox,
            CompoundButton.OnCheckedChangeListener listener) {
        init(activity, checkBox, listener);
    }

    public void initRegisterCheckBox(Activity activity, CheckBox checkBox,
            CompoundButton.OnCheckedChangeListener listener) {
        init(activity, checkBox, listener);
    }

    private void init(Activity activity, CheckBox checkBox, CompoundButton.OnCheckedChangeListener listener) {
        if (checkBox != null) {
            SysHelper.setLicense(activity, checkBox);
            checkBox.setOnCheckedChangeListener(listener);
        }
    }
}
