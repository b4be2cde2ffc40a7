// Stand-in for the sign-in SDK's user environment: the host app hands one to the SDK at start-up
// to describe the device the sign-in runs on. The stand-in adds nothing to the defaults.
package com.xiaomi.passport;

public class PassportUserEnvironment {
}
