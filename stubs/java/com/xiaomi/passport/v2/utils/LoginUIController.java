// Stand-in for the sign-in SDK's queries about phone numbers' accounts. They need the vendor's
// servers, which the stand-in cannot reach, so each query fails as a network failure.
package com.xiaomi.passport.v2.utils;

import android.content.Context;

import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.passport.R;
import com.xiaomi.passport.uicontroller.PhoneLoginController;

import java.util.List;

public class LoginUIController {

    public interface QueryDualPhoneUserInfoCallback {
        void onSuccess(List<RegisterUserInfo> userInfoList);

        void onTokenExpired();

        void onFailed(int errorResId);
    }

    public LoginUIController(Context context) {
    }

    public void queryPhoneUserInfo(QueryPhoneInfoParams params,
            PhoneLoginController.PhoneUserInfoCallback callback, boolean useTicket) {
        callback.onQueryFailed(PhoneLoginController.ErrorCode.ERROR_NETWORK, "no sign-in server");
    }

    public void queryDualPhoneUserInfo(QueryPhoneInfoParams params1, QueryPhoneInfoParams params2,
            QueryDualPhoneUserInfoCallback callback, boolean useTicket) {
        callback.onFailed(R.string.passport_error_network);
    }
}
