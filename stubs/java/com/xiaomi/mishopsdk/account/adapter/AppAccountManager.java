// Stand-in for the shop SDK's host-account adapter: the host app subclasses it to tell the shop
// whether someone is signed in and to open its own sign-in screen.
package com.xiaomi.mishopsdk.account.adapter;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class AppAccountManager {

    /** The shop relies on the host app's account. */
    public static final int LOGIN_TYPE_HOST = 0;

    private final Context mContext;

    public AppAccountManager(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    public abstract boolean hostAccountHasLogin();

    public int getLoginType() {
        return LOGIN_TYPE_HOST;
    }

    /** Whether the system account should be used; the host's own account by default. */
    public boolean isUseSystem() {
        return false;
    }

    public abstract void gotoLocalLoginUI(Activity launchActivity,
            AccountManagerCallback<Bundle> callback);
}
