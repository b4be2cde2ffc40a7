// Stand-in for the sign-in SDK's record of an account just registered.
package com.xiaomi.passport.data;

public class RegAccountInfo {

    public final String userId;
    public final String password;
    public final String type;
    public final String name;

    public RegAccountInfo(String userId, String password, String type, String name) {
        this.userId = userId;
        this.password = password;
        this.type = type;
        this.name = name;
    }
}
