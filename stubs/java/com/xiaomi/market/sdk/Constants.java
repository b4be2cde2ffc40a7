// Stand-in for the app-store update SDK's constants: how an update would be fetched.
package com.xiaomi.market.sdk;

public class Constants {

    public enum UpdateMethod {
        MARKET,
        DOWNLOAD_MANAGER
    }

    private Constants() {
    }
}
