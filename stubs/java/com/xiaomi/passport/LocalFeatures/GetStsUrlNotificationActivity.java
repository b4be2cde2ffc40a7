// Stand-in for the sign-in SDK's web confirmation page of a sign-in: the page in a browser.
package com.xiaomi.passport.LocalFeatures;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class GetStsUrlNotificationActivity {

    private GetStsUrlNotificationActivity() {
    }

    public static Intent makeNotificationIntent(Context context, String url, String serviceId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
