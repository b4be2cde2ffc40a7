package com.miui.miuibbs.util;

import java.util.Arrays;
import java.util.List;

/**
 * Null-tolerant emptiness checks, and joining of lists or arrays with a separator.
 */
public class StringUtils {

    /**
     * Null and "" count as empty; whitespace does not.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * Joins the items with separator between them, e.g. ["a","b"] and "," give "a,b".
     */
    public static String join(List<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        // The separator goes before every item except the first. An empty list gives "", and a
        // single item gives that item alone.
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            // A null item is appended as the text "null".
            builder.append(items.get(i));
        }
        return builder.toString();
    }

    public static String join(String[] items, String separator) {
        // Arrays.asList wraps the array as a fixed-size list, so the List overload does the work.
        return join(Arrays.asList(items), separator);
    }
}
