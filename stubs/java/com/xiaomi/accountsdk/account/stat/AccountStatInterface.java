// Stand-in for the account SDK's statistics: the stand-in collects and sends none.
package com.xiaomi.accountsdk.account.stat;

import java.util.Map;

public class AccountStatInterface {

    private static final AccountStatInterface sInstance = new AccountStatInterface();

    public static AccountStatInterface getInstance() {
        return sInstance;
    }

    public void statCountEvent(String category, String key, Map<String, String> params) {
    }
}
