/*
 * Produces MD5 digests as lower-case hex strings, encoding the digest one byte at a time with
 * byteToHex.
 */
package com.miui.miuibbs.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, or null if MD5 is unavailable.
     */
    public static String getMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps a negative byte to 0–255, so byte -1 becomes 255 and
                // prints "ff", not "ffffffff". Each byte gives exactly two characters, so the
                // result is 32 characters long.
                builder.append(byteToHex(b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Lower-case hex of the value, at least two digits: 10 gives "0a", -1 gives "ffffffff".
     */
    public static String byteToHex(int value) {
        return String.format("%02x", value);
    }
}
