/*
 * Reads two headers from a map keyed by exact header name, so the case of the map's keys must
 * match "Content-Disposition" and "Content-Type".
 */
package com.miui.miuibbs.util;

import java.util.Map;

/**
 * Reads the download name and type from response headers.
 */
public class HttpHeaderParser {

    /**
     * The filename parameter of Content-Disposition without quotes, e.g. 'attachment;
     * filename="a.pdf"' gives "a.pdf". Null when there is none.
     */
    public static String parseFileName(Map<String, String> headers) {
        String disposition = headers.get("Content-Disposition");
        if (disposition != null) {
            // Each parameter is split at its first '=' only, so a value that contains '=' stays
            // whole. The first filename parameter wins. A parameter named "filename*" does not
            // match.
            for (String param : disposition.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("filename")) {
                    // Every double quote is stripped, not just the outer pair.
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        return null;
    }

    /**
     * Content-Type without its parameters, e.g. "text/html; charset=UTF-8" gives "text/html".
     * Null when the header is absent.
     */
    public static String parseMimeType(Map<String, String> headers) {
        String contentType = headers.get("Content-Type");
        // split always returns at least one element, so index 0 exists even without a ';'. A
        // header of "" gives "".
        return contentType == null ? null : contentType.split(";")[0].trim();
    }
}
