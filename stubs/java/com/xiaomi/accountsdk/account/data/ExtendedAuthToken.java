// Stand-in for the account SDK's token with its security key, written as "token,security".
package com.xiaomi.accountsdk.account.data;

public class ExtendedAuthToken {

    public final String authToken;
    public final String security;

    private ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    public static ExtendedAuthToken build(String authToken, String security) {
        return new ExtendedAuthToken(authToken, security);
    }

    /** Null for null or empty text. */
    public static ExtendedAuthToken parse(String plain) {
        if (plain == null || plain.isEmpty()) {
            return null;
        }
        int comma = plain.indexOf(',');
        return comma < 0 ? new ExtendedAuthToken(plain, null)
                : new ExtendedAuthToken(plain.substring(0, comma), plain.substring(comma + 1));
    }

    public String toPlain() {
        return security == null ? authToken : authToken + "," + security;
    }
}
