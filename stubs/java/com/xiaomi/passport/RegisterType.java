// Stand-in for the sign-in SDK's kinds of registration screen. Screens pass them on as ordinals,
// so the order is fixed.
package com.xiaomi.passport;

public enum RegisterType {
    SET_PASSWORD, RESET_PASSWORD, POSSIBLY_RECYCLED_PHONE, EMAIL_REG, DOWN_LINK_PHONE
}
