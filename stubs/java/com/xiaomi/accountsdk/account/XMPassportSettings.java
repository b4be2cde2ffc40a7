// Stand-in for the account SDK's settings: the application the SDK runs in.
package com.xiaomi.accountsdk.account;

import android.app.Application;

public final class XMPassportSettings {

    private static volatile Application sApplication;

    private XMPassportSettings() {
    }

    public static void ensureApplicationContext(Application application) {
        if (application != null) {
            sApplication = application;
        }
    }

    public static Application getApplicationContext() {
        return sApplication;
    }
}
