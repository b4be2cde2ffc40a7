// Stand-in for the sign-in SDK's external configuration: keeps the user environment the host app
// provides.
package com.xiaomi.passport;

public class PassportExternal {

    private static volatile PassportUserEnvironment sUserEnvironment;

    private PassportExternal() {
    }

    public static void initEnvironment(PassportUserEnvironment environment) {
        sUserEnvironment = environment;
    }

    /** The environment given to initEnvironment, or a default one. */
    public static PassportUserEnvironment getUserEnvironment() {
        PassportUserEnvironment environment = sUserEnvironment;
        return environment != null ? environment : new PassportUserEnvironment();
    }
}
