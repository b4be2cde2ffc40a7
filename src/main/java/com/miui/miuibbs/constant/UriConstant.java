/*
 * Collects MIME types, URI schemes and hosts, the URLs the main page may match, a fallback page,
 * and a prebuilt intent with the traffic-purchase action. The intent is built once, when the class
 * initializes, by a private helper that puts a bundle of purchase parameters under a single extra.
 */
package com.miui.miuibbs.constant;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UriConstant {
    public static class MIME {
        public static final String HTML = "text/html";
        public static final String TEXT_PLAIN = "text/plain";
        public static final String IMAGE = "image/*";
        public static final String IMAGE_JPEG = "image/jpeg";
        public static final String IMAGE_PNG = "image/png";
    }

    public static class Scheme {
        public static final String HTTP = "http";
        public static final String HTTPS = "https";
        public static final String SECRET_CODE = "android_secret_code";
    }

    public static class Authority {
        public static final String AD_HOST = "api.ad.xiaomi.com";

        public static final String XIAOMI_MARKET = "app.xiaomi.com";
        public static final String MI_MARKET = "app.mi.com";

        public static final String SECRET_CODE_BUGREPORT = "284";
    }

    /**
     * Wraps the purchase-source value in a Bundle and stores that bundle under one extra, so a
     * receiver has to read the bundle first and then the key inside it.
     */
    private static Intent getTrafficRechargeIntent() {
        Bundle params = new Bundle();
        String KEY_COM = "bundle_key_com";
        String KEY_PURCHASE_FROM = "bundle_key_purchase_from";
        String PARAM_PURCHASE_FROM = "100028";
        params.putString(KEY_PURCHASE_FROM, PARAM_PURCHASE_FROM);
        Intent intent = new Intent("miui.intent.action.NETWORKASSISTANT_TRAFFIC_PURCHASE");
        return intent.putExtra(KEY_COM, params);
    }

    /**
     * Filled by an instance initializer in an anonymous ArrayList subclass; the list stays
     * mutable, so any caller can add or remove entries at runtime.
     */
    public static final List<String> MAIN_PAGE_URL = new ArrayList<String>() {
        {
            add("http://en.miui.com/forum.php");
            add("http://en.miui.com/index.php");
            add("http://en.miui.com/index.html");
            add("http://en.miui.com");
            add("http://en.miui.com/forum.php?mobile=2");
        }
    };

    public static final String MAIN_PAGE_FALLBACK_URL = "http://en.miui.com/forum.php";

    /**
     * A single Intent object is shared by all users of this field, so a caller that changes its
     * extras changes them for every other caller too.
     */
    public static final Intent TRAFFIC_RECHARGE_INTENT = getTrafficRechargeIntent();

    /**
     * Ends with a dash and carries no forum id, so it is a prefix rather than a complete page URL.
     */
    public static final String PHONE_URL = "http://en.miui.com/forum-";
    public static final String PHONE_ICON_URL
            = "http://attach.bbs.miui.com/album/201607/25/163641rhur5z242d9xz357.png";
    public static final String ATTACHMENT_URL = "http://en.miui.com/forum.php?mod=attachment";

}
