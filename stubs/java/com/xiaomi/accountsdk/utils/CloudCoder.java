// Stand-in for the account SDK's hash helper.
package com.xiaomi.accountsdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CloudCoder {

    private CloudCoder() {
    }

    /** The MD5 of the text's UTF-8 bytes as upper-case hex; null for null. */
    public static String getMd5DigestUpperCase(String text) {
        if (text == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
