// Stand-in for one of the account SDK's sign-in errors, thrown by the stand-in's sign-in service.
package com.xiaomi.accountsdk.account.exception;

public class NeedVerificationException extends Exception {
    private static final long serialVersionUID = 1L;

    public NeedVerificationException(String detail) {
        super(detail);
    }
}
