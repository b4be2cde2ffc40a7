// Stand-in for one of the account SDK's sign-in errors, thrown by the stand-in's sign-in service.
package com.xiaomi.accountsdk.account.exception;

public class InvalidParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String detail) {
        super(detail);
    }
}
