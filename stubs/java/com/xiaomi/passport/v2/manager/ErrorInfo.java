// Stand-in for the sign-in SDK's messages of the phone sign-in errors.
package com.xiaomi.passport.v2.manager;

import com.xiaomi.passport.R;
import com.xiaomi.passport.uicontroller.PhoneLoginController;

public enum ErrorInfo {
    ERROR_INVALID_PHONE_NUM(R.string.passport_error_invalid_phone_num),
    ERROR_PHONE_TICKET(R.string.passport_wrong_vcode);

    public final int errorMessageId;

    ErrorInfo(int errorMessageId) {
        this.errorMessageId = errorMessageId;
    }

    public static int getMsgIdGivenErrorCode(PhoneLoginController.ErrorCode code) {
        if (code == PhoneLoginController.ErrorCode.ERROR_NETWORK) {
            return R.string.passport_error_network;
        }
        return code == PhoneLoginController.ErrorCode.ERROR_SERVER
                ? R.string.passport_error_server : R.string.passport_error_unknown;
    }
}
