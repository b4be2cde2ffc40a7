// Stand-in for the shop SDK's login state: login() signs the shop in when the host's account
// adapter reports a signed-in user, logout() signs it out.
package com.xiaomi.mishopsdk.account.lib;

import com.xiaomi.mishopsdk.ShopApp;
import com.xiaomi.mishopsdk.account.adapter.AppAccountManager;

public class LoginManager {

    private static final LoginManager sInstance = new LoginManager();

    private volatile boolean mLoggedIn;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void login() {
        AppAccountManager manager = ShopApp.getInstance().getAccountManager();
        mLoggedIn = manager != null && manager.hostAccountHasLogin();
    }

    public void logout() {
        mLoggedIn = false;
    }

    public boolean hasLogin() {
        return mLoggedIn;
    }
}
