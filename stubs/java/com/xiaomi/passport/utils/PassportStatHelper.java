// Stand-in for the sign-in SDK's statistics helper: hands the events to AccountStatInterface.
package com.xiaomi.passport.utils;

import com.xiaomi.accountsdk.account.stat.AccountStatInterface;

public final class PassportStatHelper {

    private PassportStatHelper() {
    }

    public static void statEmailRegFailureReasonCountEvent(String key) {
        AccountStatInterface.getInstance().statCountEvent("email_reg_failure", key, null);
    }

    public static void statVerifyPhoneFailureReasonCountEvent(String key) {
        AccountStatInterface.getInstance().statCountEvent("verify_phone_failure", key, null);
    }

    public static void statPhoneRegisterCountEvent(String key, boolean upLink, boolean onSetupGuide,
            String callerPackage) {
        AccountStatInterface.getInstance().statCountEvent(upLink ? "uplink_reg" : "downlink_reg", key, null);
    }
}
