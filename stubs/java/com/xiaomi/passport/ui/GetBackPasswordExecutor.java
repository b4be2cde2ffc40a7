// Stand-in for the sign-in SDK's "forgot password": opens the sign-in service's web page for it.
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.xiaomi.accountsdk.account.XMPassport;

public final class GetBackPasswordExecutor {

    private GetBackPasswordExecutor() {
    }

    public static void execute(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(XMPassport.URLs.URL_ACCOUNT_BASE + "/forgetPassword")));
    }

    /** Nothing runs in the background to stop. */
    public static void stopIfNeeded() {
    }
}
