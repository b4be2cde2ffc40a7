/*
 * Holds the UTF-8 charset name as a String constant for APIs taking names.
 */
package com.miui.miuibbs.utility;

public class Charsets {
    /**
     * UTF-8: eight-bit UCS Transformation Format.
     */
    public static final String UTF_8 = "UTF-8";
}
