// Stand-in for the account SDK's "authentication failed" error: the server answered 401
// Unauthorized.
package com.xiaomi.accountsdk.request;

public class AuthenticationFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public AuthenticationFailureException(int statusCode, String detail) {
        super(detail);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
