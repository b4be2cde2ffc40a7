/*
 * Static helpers that turn raw values into display text and back. Relative times and large counts
 * go through Android string and plural resources, calendar fields become dotted date text, digit
 * strings map to drawable ids, and byte counts are scaled into Byte/KB/MB/GB labels. The parse
 * helpers return 0 instead of throwing on empty or malformed input, and the date-splitting and
 * size helpers build on them. The class keeps no per-call state; its only shared data are the
 * fixed digit-to-drawable map and the unit suffix table.
 */
package com.miui.miuibbs.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.miui.miuibbs.R;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class FormatUtil {

    public static final String TAG              = FormatUtil.class.getSimpleName();

    // calender month start with 0
    public static final int    CALENDER_MONTH_SHIFT = 1;
    public static final int    CALENDER_YEAR_SHIFT = 1900;

    /**
     * Separator put between the province, city and district parts in formatLocation.
     */
    private static final String LOCATION_DECOLLATOR = " ";

    /**
     * Keys are one-character strings, not chars, because getNumRes looks up the pieces produced by
     * String.split.
     */
    private static final HashMap<String, Integer> numImageReslMap = new HashMap<String, Integer>() {
        {
            put("0", R.drawable.num_white_0);
            put("1", R.drawable.num_white_1);
            put("2", R.drawable.num_white_2);
            put("3", R.drawable.num_white_3);
            put("4", R.drawable.num_white_4);
            put("5", R.drawable.num_white_5);
            put("6", R.drawable.num_white_6);
            put("7", R.drawable.num_white_7);
            put("8", R.drawable.num_white_8);
            put("9", R.drawable.num_white_9);
        }
    };

    /**
     * The offset is tested against ascending bands, and each band divides by its unit with
     * truncation. The same count selects the plural form and fills the format argument. Example:
     * an offset of 150,000 ms is at least a minute and under an hour, so it gives 150000 / 60000 =
     * 2 and time_in_minute with 2. A dateTime in the future gives a negative offset, which lands
     * in the first branch. Offsets of a week or more go to DateUtils relative to the current time.
     */
    public static String formateRelativeTime(Context context, long dateTime) {
        long now = System.currentTimeMillis();
        long offset = now - dateTime;

        Resources resources = context.getResources();

        if (offset < DateUtils.SECOND_IN_MILLIS) {
            return context.getString(R.string.time_in_justnow);
        }

        if (offset < DateUtils.MINUTE_IN_MILLIS) {
            return resources.getQuantityString(R.plurals.time_in_second,
                    (int) (offset / DateUtils.SECOND_IN_MILLIS),
                    (int) (offset / DateUtils.SECOND_IN_MILLIS));
        }

        if (offset < DateUtils.HOUR_IN_MILLIS) {
            return resources.getQuantityString(R.plurals.time_in_minute,
                    (int) (offset / DateUtils.MINUTE_IN_MILLIS),
                    (int) (offset / DateUtils.MINUTE_IN_MILLIS));
        }

        if (offset < DateUtils.DAY_IN_MILLIS) {
            return resources.getQuantityString(R.plurals.time_in_hour,
                    (int) (offset / DateUtils.HOUR_IN_MILLIS),
                    (int) (offset / DateUtils.HOUR_IN_MILLIS));
        }

        if (offset < DateUtils.WEEK_IN_MILLIS) {
            return resources.getQuantityString(R.plurals.time_in_day,
                    (int) (offset / DateUtils.DAY_IN_MILLIS),
                    (int) (offset / DateUtils.DAY_IN_MILLIS));
        }

        return String.valueOf(DateUtils.getRelativeTimeSpanString(dateTime));
    }

    public static String formateAttachment(String aId) {
        return "[attach]" + aId + "[/attach]";
    }

    /**
     * 1 maps to single choice and 2 to double choice; every other value, including 0 and
     * negatives, maps to multi choice.
     */
    public static String formateChoiceMode(Context context, int sameOption) {
        if (sameOption == 1) {
            return context.getString(R.string.single_choice);
        } else if (sameOption == 2) {
            return context.getString(R.string.double_choice);
        } else {
            return context.getString(R.string.multi_choice);
        }
    }

    /**
     * The base comes from the R.integer.numberal resource. Example: with a base of 10000,
     * 235,000,000 is at least 10000² and gives numberal_2 with 2, while 35,000 gives numberal_1
     * with 3. Values below the base, negatives included, are printed as plain digits. Any
     * exception from the resource lookup or formatting is reported and also falls back to plain
     * digits.
     */
    public static String formatNumberal(Context context, long num) {
        String retStr = "";
        try {
            long thresholdNumberal = context.getResources().getInteger(R.integer.numberal);
            if (num >= Math.pow(thresholdNumberal, 2)) {
                retStr = context.getResources().getQuantityString(R.plurals.numberal_2,
                        (int) (num / (thresholdNumberal * thresholdNumberal)),
                        (long) (num / (thresholdNumberal * thresholdNumberal)));
            } else if (num >= thresholdNumberal) {
                retStr = context.getString(R.string.numberal_1, (long) (num / thresholdNumberal));
            } else {
                retStr = String.valueOf(num);
            }
        } catch (Exception e) {
            LogUtils.errorReport(TAG, "FormatUtil.formatNumberal", null, null, e.toString());
            retStr = String.valueOf(num);
        }

        return retStr;
    }

    public static String formatPercent(double input) {
        // The #.##% pattern multiplies by 100 and keeps at most two fraction digits, so 0.5 gives
        // "50%" and 0.1234 gives "12.34%".
        return MessageFormat.format("{0,number,#.##%}", input);
    }

    /**
     * The month is 0-based, as in Calendar, so (2015, 0, 9) gives "2015.01.09". A non-positive
     * year or day, or a negative month, returns null.
     */
    public static String formatDateDisplay(int year, int month, int dayOfMonth) {
        if (year > 0 && month >= 0 && dayOfMonth > 0) {
            return String.format("%d.%02d.%02d", year, month + CALENDER_MONTH_SHIFT, dayOfMonth);
        } else {
            return null;
        }
    }

    /**
     * The month is printed as given with no shift, so (3, 7) gives "03.07". Invalid input returns
     * an empty string rather than null.
     */
    public static String formatDateDisplay(int month, int dayOfMonth) {

        if (month < 0 || dayOfMonth <= 0) {
            return "";
        }

        return String.format("%02d.%02d", month, dayOfMonth);
    }

    /**
     * monthOfYear is Calendar's 0-based month. Only year, month and day are set, so the time of
     * day stays that of the moment of the call.
     */
    public static Date formateDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(year, monthOfYear, dayOfMonth);
        return mCalendar.getTime();
    }

    /**
     * Month and year are printed unpadded, so (2015, 3) gives "2015.3" followed by the month
     * resource text.
     */
    public static String formateMonth(Context context, int year, int monthOfYear) {
        return String.valueOf(year) + "." + String.valueOf(monthOfYear)
                + context.getString(R.string.month);
    }

    /**
     * An empty province is dropped. The separator is added before city and dist only once the
     * builder already holds text, so ("A", "B", "C") gives "A B C" and ("", "B", "C") gives "B C".
     * Null is returned only when the result has no characters.
     */
    public static String formatLocation(String province, String city, String dist) {
        StringBuilder sb = new StringBuilder(StringUtils.isEmpty(province) ? "" : province);
        sb.append(sb.length() > 0 ? LOCATION_DECOLLATOR + city : city);
        sb.append(sb.length() > 0 ? LOCATION_DECOLLATOR + dist : dist);

        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * The parsed Date carries only hour and minute, so its day part is the pattern's default epoch
     * day. If parsing fails, the current time set just before is returned.
     */
    public static Date parseDate(int hour, int minute) {
        Date date = new Date();
        try {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
            date = sDateFormat.parse(hour + ":" + minute);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * The Date is formatted as HH:mm in the default time zone, then each side of the colon is read
     * back through parseInt. If that fails, {0, 0} is kept.
     */
    public static int[] parseDate(Date date) {
        int[] time = {
                0, 0
        };
        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
        String str = sDateFormat.format(date);
        try {
            int hour = parseInt(str.substring(0, str.indexOf(":")));
            int minute = parseInt(str.substring(str.indexOf(":") + 1, str.length()));
            time[0] = hour;
            time[1] = minute;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * One drawable per character of the number. Non-digit characters leave 0 in their slot.
     */
    public static int[] getNumRes(String numStr) {
        // Splitting on an empty regex breaks the string into single-character strings, so each
        // piece can be looked up in the digit map.
        String[] newStr = numStr.split("");
        int[] resIds = new int[newStr.length];
        for (int i = 0; i < newStr.length; i++) {
            if (numImageReslMap.containsKey(newStr[i])) {
                resIds[i] = numImageReslMap.get(newStr[i]);
            }
        }
        return resIds;
    }

    /**
     * month is 1-based here and shifted to Calendar's 0-based field. The day is set to 1 before
     * the date is computed, so a current day such as 31 can't overflow into the next month.
     * Rolling DATE back by one then wraps inside that month to its last day, e.g. (2016, 2) moves
     * from Feb 1 to Feb 29 and returns 29.
     */
    public static int getDaysByYearMonth(int year, int month) {

        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, year);

        calendar.set(Calendar.MONTH, month - 1);

        calendar.set(Calendar.DATE, 1);

        calendar.roll(Calendar.DATE, -1);

        return calendar.get(Calendar.DATE);
    }

    /**
     * Null, empty, malformed or out-of-range text all yield 0, so callers can't tell a real "0"
     * from a failure.
     */
    public static int parseInt(String numStr) {
        int result = 0;
        if (!StringUtils.isEmpty(numStr)) {
            try {
                result = Integer.valueOf(numStr);
            } catch (NumberFormatException e) {

            }
        }
        return result;
    }

    /**
     * Same fallback rules as parseInt, over the long range.
     */
    public static long parseLong(String numStr) {
        long result = 0L;
        if (!StringUtils.isEmpty(numStr)) {
            try {
                result = Long.valueOf(numStr);
            } catch (NumberFormatException e) {

            }
        }
        return result;
    }

    /**
     * Returns a boxed Float, which is 0.0F when the input is empty or doesn't parse.
     */
    public static Float parseFloat(String numStr) {
        Float result = 0.0F;
        if (StringUtils.isEmpty(numStr)) {
            return result;
        } else {
            try {
                result = Float.valueOf(numStr);
            } catch (NumberFormatException e) {
                result = 0.0F;
            }
            return result;
        }
    }

    public static Double parseDouble(String numStr) {
        Double result = 0.0;
        if (StringUtils.isEmpty(numStr)) {
            return result;
        } else {
            try {
                result = Double.valueOf(numStr);
            } catch (NumberFormatException e) {
                result = 0.0;
            }
            return result;
        }
    }

    /**
     * Index i labels a value of 1024^i bytes; formatByteToUnit walks the table in this order.
     */
    private static final String[] UNIT_SUFFIX = {
            "Byte", "KB", "MB", "GB"
    };

    public static String formatByteToUnit(String attachSize) {
        // Keeps two decimal places in each scaled step.
        return formatByteToUnit(attachSize, 2);
    }

    /**
     * Any text that already contains K, B, M or G (in any case) is returned unchanged. Other input
     * must parse as a positive long, or the result is "0KB". Each step divides by 1024 and
     * truncates to keepDecimal places; once the quotient is below 1, the undivided value takes the
     * current unit. Example: 1536 gives 1.50 at the first step and 0.00 at the next, so the result
     * is "1.50KB", while 500 gives "500Byte". At GB the loop stops dividing and labels the value
     * there.
     */
    public static String formatByteToUnit(String attachSize, int keepDecimal) {
        if (attachSize != null) {
            String tempSize = attachSize.toUpperCase();
            if (tempSize.contains("K") || tempSize.contains("B") || tempSize.contains("M")
                    || tempSize.contains("G")) {
                return attachSize;
            }
        }

        String formatedAttachSize = "0KB";

        if (FormatUtil.parseLong(attachSize) > 0) {
            BigDecimal tBeforeSize = new BigDecimal(attachSize);
            BigDecimal tOne = new BigDecimal("1");
            BigDecimal tDivider = new BigDecimal("1024");
            BigDecimal tAfterSize;
            for (int i = 0; i < UNIT_SUFFIX.length; i++) {
                tAfterSize = tBeforeSize.divide(tDivider, keepDecimal, BigDecimal.ROUND_DOWN);
                if (tAfterSize.compareTo(tOne) < 0) {
                    formatedAttachSize = tBeforeSize + UNIT_SUFFIX[i];
                    break;
                } else if (i + 1 < UNIT_SUFFIX.length) {
                    tBeforeSize = tAfterSize;
                    continue;
                } else {
                    formatedAttachSize = tBeforeSize + UNIT_SUFFIX[UNIT_SUFFIX.length - 1];
                }
            }
        }

        return formatedAttachSize;
    }

    /**
     * A plain positive number is taken as bytes. Otherwise the letters B, K, M and G are tested in
     * that order, and the first one present decides the multiplier for the text before it.
     * Example: "2M" gives 2 × 1024 × 1024 = 2097152. A number part that isn't a whole number
     * parses to 0.
     */
    public static long checkSize(String attachSize) {
        long sizeBytes = 0L;

        if (!StringUtils.isEmpty(attachSize)) {
            long num = FormatUtil.parseLong(attachSize);
            if (num > 0) {
                sizeBytes = num;
            } else {

                String tempSize = attachSize.toUpperCase();
                if (tempSize.contains("B")) {
                    String tempSizeNum = tempSize.substring(0, tempSize.indexOf('B'));
                    sizeBytes = FormatUtil.parseLong(tempSizeNum);
                } else if (tempSize.contains("K")) {
                    String tempSizeNum = tempSize.substring(0, tempSize.indexOf('K'));
                    sizeBytes = FormatUtil.parseLong(tempSizeNum) * 1024;
                } else if (tempSize.contains("M")) {
                    String tempSizeNum = tempSize.substring(0, tempSize.indexOf('M'));
                    sizeBytes = FormatUtil.parseLong(tempSizeNum) * 1024 * 1024;
                } else if (tempSize.contains("G")) {
                    String tempSizeNum = tempSize.substring(0, tempSize.indexOf('G'));
                    sizeBytes = FormatUtil.parseLong(tempSizeNum) * 1024 * 1024 * 1024;
                }
            }
        }

        return sizeBytes;
    }
}
