// Stand-in for the sign-in SDK's external configuration: keeps the user environment the host app
// provides. The app provides no interface to the device's SIM cards, so the SDK's screens act as on
// a device without them.
package com.xiaomi.passport;

import com.xiaomi.passport.interfaces.PassportInterface;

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

    /** The app registers no device interface. */
    public static PassportInterface getPassportInterface() {
        return null;
    }
}
