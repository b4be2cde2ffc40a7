// Stand-in for the account SDK's "access denied" error: the server answered 403 Forbidden.
package com.xiaomi.accountsdk.request;

public class AccessDeniedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public AccessDeniedException(int statusCode, String detail) {
        super(detail);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
