// Stand-in for the analytics SDK's event factory.
package com.xiaomi.analytics;

public class Actions {

    private Actions() {
    }

    public static AdAction newAdAction(String action) {
        return new AdAction(action);
    }
}
