/*
 * Static helpers shared across the app. They cover phone-number validation, text stream and file
 * I/O, network checks, shared-preference flags, text coloring, activity and AsyncTask liveness
 * checks, WebView cookies and login gating. Preference helpers read and write the store returned
 * by PreferencesUtil.getInfoPreferences. The one-argument ensureLogin calls into BbsAccountManager
 * and starts LoginActivity for a result when the account state is not "login".
 */
package com.miui.miuibbs.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BuildConfig;
import com.miui.miuibbs.activity.LoginActivity;
import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.util.CompatUtils;
import com.miui.miuibbs.util.HashUtils;
import com.miui.miuibbs.util.HttpUtil;
import com.miui.miuibbs.util.PreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Pattern;

public class Util {

    /**
     * Accepts an optional "+86" or "86" prefix, then an 11-digit number starting with 1 and a
     * second digit of 3, 4, 5, 7 or 8; for example "+8613812345678" matches, while "16012345678"
     * does not.
     */
    private static final Pattern MOBILE_NUMBER_CN = Pattern.compile("^((\\+86)|(86))?1([3-5]|[7-8])\\d{9}$");

    public static boolean isMobileNum(String number) {
        // Pattern.matcher throws on null, so callers must pass a non-null string.
        return MOBILE_NUMBER_CN.matcher(number).matches();
    }

    /**
     * Reads to end of stream in 1024-byte chunks and decodes the bytes with the platform default
     * charset; the input stream is left open for the caller to close.
     */
    public static String readStream(InputStream is) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while (true) {
                int readBytes = is.read(buffer, 0, 1024);
                if (readBytes != -1) {
                    bos.write(buffer, 0, readBytes);
                } else {
                    break;
                }
            }
            return bos.toString();
        } finally {
            bos.close();
        }
    }

    public static void writeStream(FileOutputStream fos, String data) throws IOException {
        // Encodes with the platform default charset, the same one readStream decodes with; the
        // stream is not closed here.
        fos.write(data.getBytes());
    }

    public static String readFile(File file) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return readStream(fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    public static void writeFile(File file, String data) throws IOException {
        FileOutputStream fos = null;
        try {
            // Opening without append truncates any existing file, so the data replaces the whole
            // content.
            fos = new FileOutputStream(file);
            writeStream(fos, data);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    public static boolean isActiveNetworkMetered(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.isActiveNetworkMetered();
    }

    /**
     * Returns false for a null context or when there is no active network.
     */
    public static boolean isNetworkConnected(Context mContext) {
        if (null != mContext) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (null != mNetworkInfo) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    public static void saveImeiMD5(Context context, String imei) {
        SharedPreferences sp = PreferencesUtil.getInfoPreferences(context);
        String s = sp.getString("imei_md5", null);
        // Only the first hash is kept: once "imei_md5" is stored, later calls never overwrite it,
        // and a null imei stores nothing.
        if (s == null) {
            SharedPreferences.Editor editor = sp.edit();
            if (imei != null) {
                editor.putString("imei_md5", HashUtils.getMD5(imei));
                editor.apply();
            }
        }
    }

    public static File getExternalDir() {
        // Only builds the path; the directory is not created.
        return new File(Environment.getExternalStorageDirectory(), "MiuiBBS");
    }

    public static SpannableString getColorString(CharSequence content, int color) {
        SpannableString spannableString = new SpannableString(content);
        // The span covers the whole text, and the exclusive flags keep text later inserted at
        // either end uncolored.
        spannableString
                .setSpan(new ForegroundColorSpan(color), 0, spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static boolean isActivityAvailable(Activity activity) {
        if (activity == null) {
            return false;
        } else {
            // False for a null, finishing or destroyed activity, so callbacks can check this
            // before touching the UI.
            return !activity.isFinishing() && !CompatUtils.isActivityDestroyed(activity);
        }
    }

    public static boolean equals(String o1, String o2) {
        // Null-safe: two nulls are equal, and null never equals a non-null string.
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public static boolean needCtaPrompt(Context context) {
        SharedPreferences preference = PreferencesUtil.getInfoPreferences(context);
        return "default channel".equals("english") && !preference.getBoolean("cta_no_prompt", false);
    }

    public static void setCtaPrompt(Context context, boolean prompt) {
        // Stores the inverse of prompt under "cta_no_prompt", so setCtaPrompt(false) writes true;
        // commit writes synchronously.
        PreferencesUtil.getInfoPreferences(context).edit().putBoolean("cta_no_prompt", !prompt).commit();
    }

    public static boolean isEnglishChannel() {
        return "english".equals(BuildConfig.FLAVOR);
    }

    /**
     * The vendor system's build type, sent with requests: "alpha", "development" or "stable".
     */
    public static String getMiuiVersionType() {
        // Alpha wins when both flags are set.
        return Build.IS_ALPHA_BUILD ? "alpha" : Build.IS_DEVELOPMENT_VERSION ? "development" : "stable";
    }

    public static boolean hasPackage(Context context, String packageName) {
        try {
            // A missing package throws NameNotFoundException, which is mapped to false.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return applicationInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAsyncTaskAvailable(AsyncTask asyncTask) {
        // True only for a task that exists, is not cancelled and is still pending or running.
        return asyncTask != null && !asyncTask.isCancelled() && asyncTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    public static void setCookie(Context context, String url, Map<String, String> cookieMap) {
        String[] cookies = HttpUtil.buildCookieArray(cookieMap);
        // A null or empty cookie array leaves the WebView cookie store untouched.
        if (cookies != null && cookies.length > 0) {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (String c : cookies) {
                cookieManager.setCookie(url, c);
            }
        }
    }

    /**
     * Returns true only when already logged in. Otherwise it returns false at once, and any later
     * login arrives through the activity's onActivityResult with REQUEST_LOGIN.
     */
    public static boolean ensureLogin(final Activity activity) {
        boolean result;
        if (BbsAccountManager.getInstance(activity).isLogin()) {
            result = true;
        } else {
            BbsAccountManager.getInstance(activity).ensureAccount(activity, new BbsAccountManager.SimpleAccountCallback(activity) {
                @Override
                public void onAccountState(String state) {
                    // Any state other than "login" sends the user to the login screen.
                    if (!state.equals("login")) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivityForResult(intent, IntentExtra.REQUEST_LOGIN);
                    }
                }
            });
            result = false;
        }
        return result;
    }

    /**
     * Returns true only if already logged in; otherwise login starts and its result arrives
     * through the callback.
     */
    public static boolean ensureLogin(Activity activity, ConfirmAccountTask.SimpleMyInfoCallback callback) {
        return BbsAccountManager.getInstance(activity).ensureLogin(activity, callback);
    }
}
