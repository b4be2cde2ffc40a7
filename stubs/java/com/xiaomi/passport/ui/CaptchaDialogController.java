// Stand-in for the sign-in SDK's captcha dialog. Captchas come from the vendor's servers, which the
// stand-in cannot reach: none is ever held, and asking for one shows the network error.
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.xiaomi.passport.R;

public class CaptchaDialogController {

    public interface CaptchaInterface {
        void onCaptchaFinished();

        void onCaptchaRequired();

        void tryCaptcha(String captcha, String ick);
    }

    private final Activity mActivity;

    public CaptchaDialogController(Activity activity, CaptchaInterface captchaInterface) {
        mActivity = activity;
    }

    public void dismiss() {
    }

    public void triggerNewCaptchaTask() {
        new AlertDialog.Builder(mActivity).setMessage(R.string.passport_error_network)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public boolean shouldForceNewCaptcha() {
        return false;
    }

    public String getIck() {
        return null;
    }

    public String getCaptchaCode() {
        return null;
    }
}
