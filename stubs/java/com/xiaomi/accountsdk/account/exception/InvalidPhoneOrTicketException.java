// Stand-in for one of the account SDK's sign-in errors, thrown by the stand-in's sign-in service.
package com.xiaomi.accountsdk.account.exception;

public class InvalidPhoneOrTicketException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidPhoneOrTicketException(String detail) {
        super(detail);
    }
}
