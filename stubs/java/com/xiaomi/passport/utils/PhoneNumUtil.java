// Stand-in for the sign-in SDK's phone number helper, with the calling codes of a few regions.
// A number is checked against its region and written as "+<code><digits>".
package com.xiaomi.passport.utils;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PhoneNumUtil {

    public static class CountryPhoneNumData {
        public final String countryName;
        public final String countryCode;

        CountryPhoneNumData(String countryName, String countryCode) {
            this.countryName = countryName;
            this.countryCode = countryCode;
        }
    }

    private static final Map<String, CountryPhoneNumData> sRegions = new LinkedHashMap<String, CountryPhoneNumData>();

    static {
        for (String[] r : new String[][] {{"CN", "86"}, {"HK", "852"}, {"TW", "886"}, {"IN", "91"},
                {"US", "1"}, {"GB", "44"}, {"DE", "49"}, {"RU", "7"}}) {
            sRegions.put(r[0], new CountryPhoneNumData(new Locale("", r[0]).getDisplayCountry(Locale.ENGLISH), r[1]));
        }
    }

    private PhoneNumUtil() {
    }

    /** The region table is built in; nothing to load. */
    public static void initializeCountryPhoneData(Context context) {
    }

    public static CountryPhoneNumData getCounrtyPhoneDataFromIso(String iso) {
        return iso == null ? null : sRegions.get(iso.toUpperCase(Locale.US));
    }

    /** The region whose code starts a "+" number, or null. */
    public static String getCountryISOFromPhoneNum(String number) {
        if (number != null && number.startsWith("+")) {
            for (Map.Entry<String, CountryPhoneNumData> r : sRegions.entrySet()) {
                if (number.startsWith("+" + r.getValue().countryCode)) {
                    return r.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The number as "+<code><digits>", or null when it is not one of the region: 11 digits starting
     * with 1 for China, 6 to 14 digits elsewhere. Spaces and dashes are dropped.
     */
    public static String checkNumber(String number, CountryPhoneNumData region) {
        String digits = number == null ? "" : number.replaceAll("[\\s-]", "");
        if (digits.startsWith("+" + region.countryCode)) {
            digits = digits.substring(1 + region.countryCode.length());
        }
        boolean valid = "86".equals(region.countryCode) ? digits.matches("1\\d{10}") : digits.matches("\\d{6,14}");
        return valid ? "+" + region.countryCode + digits : null;
    }
}
