// Stand-in for the account SDK's plain HTTP helper: real GET and form POST requests over
// HttpURLConnection with query/form parameters, extra headers and cookies. A 401 answer raises
// AuthenticationFailureException, a 403 raises AccessDeniedException, other error codes raise
// IOException.
package com.xiaomi.accountsdk.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimpleRequest {

    private static final int DEFAULT_TIMEOUT_MS = 30000;
    private static final String UTF_8 = "UTF-8";

    private SimpleRequest() {
    }

    /** The answer to a request: status code, headers (names lower-cased) and, if read, the body. */
    public static class StringContent {
        private final int mStatusCode;
        private final String mBody;
        private final Map<String, String> mHeaders;

        StringContent(int statusCode, String body, Map<String, String> headers) {
            mStatusCode = statusCode;
            mBody = body;
            mHeaders = Collections.unmodifiableMap(headers);
        }

        public String getBody() {
            return mBody;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getHeader(String name) {
            return name == null ? null : mHeaders.get(name.toLowerCase(Locale.US));
        }

        @Override
        public String toString() {
            return "StringContent{" + mStatusCode + ", " + mBody + "}";
        }
    }

    public static StringContent getAsString(String url, Map<String, String> params,
            Map<String, String> headers, Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        String query = encode(params);
        String fullUrl = url;
        if (!query.isEmpty()) {
            fullUrl = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
        }
        return execute("GET", fullUrl, null, headers, cookies, readBody, DEFAULT_TIMEOUT_MS);
    }

    /** Posts params as a form; timeoutMs null means the default of 30 seconds. */
    public static StringContent postAsString(String url, Map<String, String> params,
            Map<String, String> cookies, Map<String, String> headers, boolean readBody,
            Integer timeoutMs)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        byte[] body = encode(params).getBytes(UTF_8);
        return execute("POST", url, body, headers, cookies, readBody,
                timeoutMs != null && timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS);
    }

    private static StringContent execute(String method, String url, byte[] body,
            Map<String, String> headers, Map<String, String> cookies, boolean readBody,
            int timeoutMs)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            String cookieHeader = null;
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() == null || header.getValue() == null) {
                        continue;
                    }
                    if ("cookie".equalsIgnoreCase(header.getKey())) {
                        cookieHeader = header.getValue();
                    } else {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            cookieHeader = mergeCookies(cookieHeader, cookies);
            if (cookieHeader != null && !cookieHeader.isEmpty()) {
                connection.setRequestProperty("Cookie", cookieHeader);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AuthenticationFailureException(code, "authentication failure for " + url);
            }
            if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AccessDeniedException(code, "access denied for " + url);
            }
            if (code < 200 || code >= 400) {
                throw new IOException("unexpected HTTP status " + code + " for " + url);
            }
            Map<String, String> responseHeaders = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null && field.getValue() != null
                        && !field.getValue().isEmpty()) {
                    responseHeaders.put(field.getKey().toLowerCase(Locale.US),
                            field.getValue().get(0));
                }
            }
            String text = null;
            if (readBody) {
                InputStream in = connection.getInputStream();
                try {
                    text = new String(readAll(in), charsetOf(connection.getContentType()));
                } finally {
                    in.close();
                }
            }
            return new StringContent(code, text, responseHeaders);
        } finally {
            connection.disconnect();
        }
    }

    /** Adds each cookie not already named in the header; null names or values are skipped. */
    private static String mergeCookies(String header, Map<String, String> cookies) {
        StringBuilder sb = new StringBuilder(header == null ? "" : header.trim());
        if (cookies != null) {
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                if (cookie.getKey() == null || cookie.getValue() == null) {
                    continue;
                }
                if (hasCookie(sb.toString(), cookie.getKey())) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
        }
        return sb.toString();
    }

    private static boolean hasCookie(String header, String name) {
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey() == null || param.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(param.getKey(), UTF_8)).append('=')
                        .append(URLEncoder.encode(param.getValue(), UTF_8));
            }
        }
        return sb.toString();
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.US).startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring("charset=".length()).replace("\"", ""));
                    } catch (RuntimeException ignored) {
                        break;
                    }
                }
            }
        }
        return Charset.forName(UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
