// Stand-in for the sign-in SDK's reader of the SIM numbers the vendor activated: the app gives the
// SDK no access to SIM cards, so there is none.
package com.xiaomi.passport.v2.utils;

import android.content.Context;

import com.xiaomi.accountsdk.account.data.ActivatorPhoneInfo;

public class ActivatorPhoneController {

    public interface PhoneNumCallback {
        void onSingleSIM(ActivatorPhoneInfo activatorPhoneInfo);

        void onDualSIM(ActivatorPhoneInfo activatorPhoneInfo1, ActivatorPhoneInfo activatorPhoneInfo2);

        void onNone();
    }

    public ActivatorPhoneController(Context context) {
    }

    public void getLocalActivatorPhone(PhoneNumCallback callback, boolean useLocalCache) {
        callback.onNone();
    }

    /** There is no SIM to verify. */
    public void startVerifyPhoneNum(int slotId) {
    }
}
