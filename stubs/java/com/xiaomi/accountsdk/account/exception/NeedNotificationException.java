// Stand-in for the account SDK's "confirm on the web page" error and that page's address.
package com.xiaomi.accountsdk.account.exception;

public class NeedNotificationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String mNotificationUrl;

    public NeedNotificationException(String detail, String notificationUrl) {
        super(detail);
        mNotificationUrl = notificationUrl;
    }

    public String getNotificationUrl() {
        return mNotificationUrl;
    }
}
