// Stand-in for the shop SDK's application hook: remembers the host's account adapter and whether
// it was allowed to start; it starts no shop service.
package com.xiaomi.mishopsdk;

import android.content.Context;

import com.xiaomi.mishopsdk.account.adapter.AppAccountManager;

public class ShopApp {

    private static final ShopApp sInstance = new ShopApp();

    private volatile Context mContext;
    private volatile AppAccountManager mAccountManager;
    private volatile boolean mNetworkAllowed;

    private ShopApp() {
    }

    public static ShopApp getInstance() {
        return sInstance;
    }

    public void onInitAsync(Context context, boolean networkAllowed, AppAccountManager accountManager) {
        mContext = context == null ? null : context.getApplicationContext();
        mNetworkAllowed = networkAllowed;
        mAccountManager = accountManager;
    }

    public AppAccountManager getAccountManager() {
        return mAccountManager;
    }
}
