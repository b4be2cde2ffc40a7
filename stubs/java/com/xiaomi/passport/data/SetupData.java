// Stand-in for the sign-in SDK's state of the running registration: the account last registered.
package com.xiaomi.passport.data;

public final class SetupData {

    private static volatile RegAccountInfo sRegAccount;

    private SetupData() {
    }

    public static void setRegAccount(RegAccountInfo regAccount) {
        sRegAccount = regAccount;
    }
}
