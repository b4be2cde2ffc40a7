// Stand-in for the sign-in SDK's check of how long a SIM number has been in use: without SIM
// access the registration status stays as the server gave it.
package com.xiaomi.passport.v2.utils;

import android.app.FragmentManager;
import android.content.Context;

import com.xiaomi.accountsdk.account.data.RegisterUserInfo;

public final class InNetDateHelper {

    private InNetDateHelper() {
    }

    public static RegisterUserInfo updateRegisterStatusIfNeed(Context context, FragmentManager manager,
            RegisterUserInfo userInfo) {
        return userInfo;
    }
}
