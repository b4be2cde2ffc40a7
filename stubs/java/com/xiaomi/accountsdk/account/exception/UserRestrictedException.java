// Stand-in for one of the account SDK's sign-in errors, thrown by the stand-in's sign-in service.
package com.xiaomi.accountsdk.account.exception;

public class UserRestrictedException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserRestrictedException(String detail) {
        super(detail);
    }
}
