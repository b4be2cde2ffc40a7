// Stand-in for the account SDK's "invalid response" error: the server's answer could not be read.
package com.xiaomi.accountsdk.request;

public class InvalidResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidResponseException(String detail) {
        super(detail);
    }
}
