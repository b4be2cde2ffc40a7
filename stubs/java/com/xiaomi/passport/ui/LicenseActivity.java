// Stand-in for the sign-in SDK's page of terms: shows the terms' web page.
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class LicenseActivity {

    private LicenseActivity() {
    }

    public static Intent newCustomLicenseInstance(Activity activity, String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
