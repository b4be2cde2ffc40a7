// Stand-in for the sign-in SDK's phone number checks. They need the vendor's servers, which the
// stand-in cannot reach, so a check fails as a network failure.
package com.xiaomi.passport.uicontroller;

import com.xiaomi.accountsdk.account.data.CheckRegPhoneParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.exception.InvalidPhoneOrTicketException;
import com.xiaomi.accountsdk.account.exception.UserRestrictedException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

public final class PhoneLoginController {

    public enum ErrorCode {
        ERROR_NETWORK, ERROR_SERVER, ERROR_UNKNOWN
    }

    public interface PhoneUserInfoCallback {
        void onRecycledOrNotRegisteredPhone(RegisterUserInfo userInfo);

        void onNotRecycledRegisteredPhone(RegisterUserInfo userInfo);

        void onProbablyRecycleRegisteredPhone(RegisterUserInfo userInfo);

        void onPhoneNumInvalid();

        void onTicketOrTokenInvalid();

        void onQueryFailed(ErrorCode code, String description);
    }

    public static class PhoneUserInfoHelper {
        public RegisterUserInfo checkRegisterPhone(CheckRegPhoneParams params) throws IOException,
                AccessDeniedException, InvalidPhoneOrTicketException, AuthenticationFailureException,
                InvalidResponseException, UserRestrictedException {
            throw new IOException("no sign-in server");
        }
    }

    private PhoneLoginController() {
    }
}
