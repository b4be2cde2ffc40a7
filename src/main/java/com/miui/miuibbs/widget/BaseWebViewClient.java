/*
 * Serves a fixed set of script-library URLs from bundled app assets instead of the network, and
 * hands page navigations to an outside URL handler rather than loading them in the WebView. The
 * static map pairs each remote URL with a path under the hybrid asset folder, and requests it does
 * not match fall through to the default WebView handling.
 */
package com.miui.miuibbs.widget;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miui.miuibbs.util.ActionUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BaseWebViewClient extends WebViewClient {

    private static final String JS_REQUIRE = "require.min.js";
    private static final String JS_ANGULAR = "angular.min.js";
    private static final String JS_JQUERY = "jquery.min.js";
    private static final String JS_REACT = "react.min.js";
    private static final String ASSET_PATH = "hybrid/";
    private static final String ENCODING_UTF_8 = "UTF-8";
    private static final String MIME_TYPE_JS = "application/javascript";
    /**
     * Keys must equal the requested URL exactly; a value such as "js/" + JS_JQUERY resolves to the
     * asset path "hybrid/js/jquery.min.js".
     */
    private static final Map<String, String> sAssetResource = new HashMap<String, String>() {{
        put("http://static.bbs.miui.com/assets/libs/require.js/2.2.0/require.min.js", "js/" + JS_REQUIRE);
        put("http://static.bbs.miui.com/assets/libs/angularjs/1.5.5/angular.min.js", "js/" + JS_ANGULAR);
        put("http://static.bbs.miui.com/assets/libs/jquery/1.11.3/jquery.min.js", "js/" + JS_JQUERY);
        put("http://static.bbs.miui.com/bower_components/react/react.min.js", "js/" + JS_REACT);
    }};

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ActionUtil.viewUrl(view.getContext(), url);
        // Returning true stops the WebView from loading the URL itself, so every link leaves the
        // page through ActionUtil.viewUrl.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        try {
            if (sAssetResource.containsKey(url)) {
                return new WebResourceResponse(MIME_TYPE_JS, ENCODING_UTF_8,
                        view.getContext().getAssets().open(ASSET_PATH + sAssetResource.get(url)));
            }
        } catch (IOException e) {
            // A missing asset makes open throw, so the failure is logged and the request continues
            // to super below.
            e.printStackTrace();
        }
        return super.shouldInterceptRequest(view, url);
    }
}
