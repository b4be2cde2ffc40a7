// Stand-in for the account SDK's guard against intents whose extras cannot be read.
package com.xiaomi.accountsdk.utils;

import android.app.Activity;

public class ParcelableAttackGuardian {

    /** False when the activity's extras fail to unparcel. */
    public boolean safeCheck(Activity activity) {
        try {
            if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
                activity.getIntent().getExtras().size();
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
