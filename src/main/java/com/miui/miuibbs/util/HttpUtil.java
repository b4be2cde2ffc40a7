/*
 * Builds HTTP requests that carry the signed-in account's cookies from BbsAccountManager and a
 * fixed set of device headers. The GET and POST string helpers merge the cookie map into a Cookie
 * header, add the default headers, delegate to SimpleRequest and return the response body. They
 * return null when an I/O, access-denied or authentication error is caught. The upload path opens
 * an HTTPS connection directly and sets the same headers by hand. It then streams a single-part
 * multipart/form-data body whose length is computed before writing.
 */
package com.miui.miuibbs.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.BuildConfig;
import com.miui.miuibbs.utility.DeviceManager;
import com.miui.miuibbs.utility.Util;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtil {

	public static final String QUERY_KEY_FILENAME = "filename";

	public static final String KEY_ACCEPT = "Accept-Language";

	public static final String KEY_X_DEVICE = "X-Device";
	public static final String KEY_X_MODEL = "X-Model";
	public static final String KEY_X_IMEI = "X-Imei";
	public static final String KEY_X_APP_VERSION = "X-App-Version";
	public static final String KEY_X_MIUI_VERSION_NAME = "X-MIUI-VersionName";
	public static final String KEY_X_MIUI_VERSION_INCREMENTAL = "X-MIUI-VersionIncremental";
	public static final String KEY_X_MIUI_VERSION_TYPE = "X-MIUI-VersionType";
	
    private static final String COOKIE_DELIMITER = "; ";

    public static final String KEY_COOKIE = "Cookie";
	public static final String COOKIE_C_USER_ID = "cUserId";

	public static final String COOKIE_SERVICE_TOKEN = "serviceToken";

	public static final String HYPHENS = "--";
	public static final String EOL = "\r\n";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_DISPOSITION = "Content-Disposition";

	public static final int BUFF = 1024;

    /**
     * Fetches the current account cookies and forwards to the overload below.
     */
    public static String getAsString(Context context, String url, Map<String, String> get_params){
        Map<String, String> cookies = BbsAccountManager.getInstance(context).getAccountCookie();
        return HttpUtil.getAsString(url, cookies, get_params);
    }

    /**
     * The cookies travel both in the Cookie header and as SimpleRequest's own cookie argument.
     * Headers are built from the application context, not the caller's. Only the three caught
     * exception types turn into a null result; any other exception propagates.
     */
    public static String getAsString(String url, Map<String, String> cookies, Map<String, String> get_params) {
        String tResult = null;
        try {
            Map<String, String> httpHeaders = new HashMap<String, String>();
            HttpUtil.addCookie(httpHeaders, cookies);
            HttpUtil.addDefaultHeader(BbsApplication.getContext(), httpHeaders);
            tResult = SimpleRequest.getAsString(url, get_params, httpHeaders, cookies, true).getBody();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AccessDeniedException e) {
            e.printStackTrace();
        } catch (AuthenticationFailureException e) {
            e.printStackTrace();
        }
        
        return tResult;
    }
    
    /**
     * Same account cookie lookup as the GET variant.
     */
    public static String postAsString(Context context, String url, Map<String, String> get_params){
        Map<String, String> cookies = BbsAccountManager.getInstance(context).getAccountCookie();
        return HttpUtil.postAsString(url, cookies, get_params);
    }

    /**
     * SimpleRequest.postAsString takes cookies before headers, the reverse of getAsString, so the
     * argument order here differs on purpose. The map named get_params is sent as the POST
     * parameters.
     */
    public static String postAsString(String url, Map<String, String> cookies, Map<String, String> get_params) {
        String tResult = null;
        try {
            Map<String, String> httpHeaders = new HashMap<String, String>();
            HttpUtil.addCookie(httpHeaders, cookies);
            HttpUtil.addDefaultHeader(BbsApplication.getContext(), httpHeaders);
            tResult = SimpleRequest.postAsString(url, get_params, cookies, httpHeaders, true, null).getBody();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AccessDeniedException e) {
            e.printStackTrace();
        } catch (AuthenticationFailureException e) {
            e.printStackTrace();
        }
        
        return tResult;
    }

    /**
     * A null or empty map leaves the headers untouched. An existing Cookie value is kept and the
     * new pairs are appended after "; ", so "a=1" plus {b=2} gives "a=1; b=2".
     */
    public static void addCookie(Map<String, String> httpHeaders, Map<String, String> appendCookies) {
        if (appendCookies == null || appendCookies.size() == 0) {
            return;
        }

        StringBuilder cookiePart = new StringBuilder();
        cookiePart.append(httpHeaders.containsKey(KEY_COOKIE) ? httpHeaders.get(KEY_COOKIE) + HttpUtil.COOKIE_DELIMITER : "");

        cookiePart.append(buildCookie(appendCookies));
        httpHeaders.put(KEY_COOKIE, cookiePart.toString());
    }

    /**
     * Pairs are joined in map iteration order with no encoding of keys or values; an empty map
     * gives "".
     */
    public static String buildCookie(Map<String, String> appendCookies) {
        StringBuilder cookiePart = new StringBuilder();

        for (Map.Entry<String, String> ite : appendCookies.entrySet()) {
            if (cookiePart.length() > 0) {
                cookiePart.append(HttpUtil.COOKIE_DELIMITER);
            }
            cookiePart.append(ite.getKey()).append("=").append(ite.getValue());
        }

        return cookiePart.toString();
    }

    /**
     * Returns null for a null map; otherwise returns one "key=value" string per entry, in
     * iteration order.
     */
    public static String[] buildCookieArray(Map<String, String> appendCookies) {
        String[] cookiePairs = null;

        if (appendCookies != null) {
            cookiePairs = new String[appendCookies.size()];

            int index = 0;
            for (Map.Entry<String, String> ite : appendCookies.entrySet()) {
                if (index >= appendCookies.size()) {
                    break;
                }
                cookiePairs[index++] = ite.getKey() + "=" + ite.getValue();
            }

        }

        return cookiePairs;
    }

    /**
     * Overwrites any existing values under these keys. Accept-Language is language-country from
     * the default locale, e.g. "en-US".
     */
    public static void addDefaultHeader(Context context, Map<String,String> httpHeaders) {
        // accept language
        httpHeaders.put(HttpUtil.KEY_ACCEPT, Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

        // x-device,x-model,
        httpHeaders.put(HttpUtil.KEY_X_DEVICE, Build.DEVICE);
        httpHeaders.put(HttpUtil.KEY_X_MODEL, Build.MODEL);
        // Sends the value returned by DeviceManager.getImeiMd5.
        httpHeaders.put(HttpUtil.KEY_X_IMEI, DeviceManager.getInstance(context).getImeiMd5());
        httpHeaders.put(HttpUtil.KEY_X_APP_VERSION, BuildConfig.VERSION_NAME);

        httpHeaders.put(HttpUtil.KEY_X_MIUI_VERSION_NAME, SystemProperties.get("ro.miui.ui.version.name"));
        httpHeaders.put(HttpUtil.KEY_X_MIUI_VERSION_INCREMENTAL, SystemProperties.get("ro.build.version.incremental"));
        httpHeaders.put(HttpUtil.KEY_X_MIUI_VERSION_TYPE, Util.getMiuiVersionType());
    }

    /**
     * The Uri is first resolved to a local file path through UriUtil.
     */
    public static String postAsFile(Context context, String url, Uri url_iamge) throws IOException {
        String path = UriUtil.resolveFilePath(context, url_iamge);
        File file = new File(path);
        return postAsFile(context, url, file);
    }

    /**
     * The url must be https, since the connection is cast to HttpsURLConnection. Timeouts are 5 s
     * to connect and 15 s between reads.
     */
    public static String postAsFile(Context context, String url, File file) throws IOException{
        String responseText = "";
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(15000);
        connection.setConnectTimeout(5000);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        
        Map<String, String> headers = new HashMap<String, String>();
        HttpUtil.addCookie(headers, BbsAccountManager.getInstance(context).getAccountCookie());
        
        // When the account has no cookies, addCookie adds nothing, and the value passed here is
        // null.
        connection.setRequestProperty(HttpUtil.KEY_COOKIE, headers.get(HttpUtil.KEY_COOKIE));
        
        // These are the same headers addDefaultHeader builds, but set directly on the connection.
        connection.setRequestProperty(HttpUtil.KEY_ACCEPT, Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

        // x-device,x-model,
        connection.setRequestProperty(HttpUtil.KEY_X_DEVICE, Build.DEVICE);
        connection.setRequestProperty(HttpUtil.KEY_X_MODEL, Build.MODEL);
        connection.setRequestProperty(HttpUtil.KEY_X_IMEI, DeviceManager.getInstance(context).getImeiMd5());
        connection.setRequestProperty(HttpUtil.KEY_X_APP_VERSION, BuildConfig.VERSION_NAME);

        connection.setRequestProperty(HttpUtil.KEY_X_MIUI_VERSION_NAME, SystemProperties.get("ro.miui.ui.version.name"));
        connection.setRequestProperty(HttpUtil.KEY_X_MIUI_VERSION_INCREMENTAL, SystemProperties.get("ro.build.version.incremental"));
        connection.setRequestProperty(HttpUtil.KEY_X_MIUI_VERSION_TYPE, Util.getMiuiVersionType());
        
        connection.setRequestProperty("Connection", "Keep-Alive");
        
        // The boundary comes from the path's hashCode through HashUtils.byteToHex, so the same
        // path always gets the same boundary.
        String boundary = HashUtils.byteToHex(file.getPath().hashCode());

        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                + boundary);

        // Body layout: "--boundary", a Content-Disposition line naming field Filedata and the file
        // name, a Content-Type line, a blank line, the raw file bytes, then CRLF and the closing
        // "--boundary--".
        StringBuilder titleBuilder = new StringBuilder();

        titleBuilder.append(getBoundary(boundary));
        String name = "Filedata";
        titleBuilder.append(getContentDisposition(name, file.getName()));
        titleBuilder.append(getContentType());
        titleBuilder.append(EOL);

        StringBuilder endBuilder = new StringBuilder();
        endBuilder.append(EOL);
        endBuilder.append(getBoundary(boundary + "--"));

        // The declared length must equal the bytes actually written. It does, because writeBytes
        // emits one byte per char, so builder lengths match the byte counts. The file must keep
        // its size until the copy ends.
        connection.setFixedLengthStreamingMode(titleBuilder.length() + file.length() + endBuilder.length());

        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
        dos.writeBytes(titleBuilder.toString());

        byte[] buff = new byte[BUFF];
        // The file is copied in 1024-byte chunks, and only the count read each time is written.
        InputStream is = new FileInputStream(file);
        int size;
        while ((size = is.read(buff, 0, BUFF)) != -1) {
            dos.write(buff, 0, size);
        }
        is.close();

        dos.writeBytes(endBuilder.toString());
        dos.flush();
        dos.close();
        
        // Reads the whole response through Util.readStream. HttpURLConnection throws IOException
        // here for an error status, which reaches the caller.
        responseText = Util.readStream(connection.getInputStream());
        return responseText;
    }

    private static String getContentType() {
        // The part's content type is the literal "file".
        return CONTENT_TYPE + ": " + "file" + EOL;
    }

    private static String getContentDisposition(String name, String filename) {
        return CONTENT_DISPOSITION + ": form-data; name=" + "\"" + name + "\"; "
                + "filename=" + "\"" + filename + "\"" + EOL;
    }

    private static String getBoundary(String boundary) {
        // Passing boundary + "--" makes the closing delimiter.
        return HYPHENS + boundary + EOL;
    }
}
