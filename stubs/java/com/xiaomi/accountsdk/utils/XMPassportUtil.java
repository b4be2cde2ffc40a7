// Stand-in for the account SDK's locale helper.
package com.xiaomi.accountsdk.utils;

import java.util.Locale;

public final class XMPassportUtil {

    private XMPassportUtil() {
    }

    /** "zh_CN" for Locale.CHINA, "en" for a locale without a country. */
    public static String getISOLocaleString(Locale locale) {
        if (locale == null) {
            return "";
        }
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }
}
