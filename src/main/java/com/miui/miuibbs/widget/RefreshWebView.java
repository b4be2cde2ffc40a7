/*
 * Hosts a ScrollableWebView inside the pull-to-refresh container of RefreshableViewBase and sets
 * it up for scripted pages. Page loading is tied to the refresh header, a progress bar and an
 * optional empty view. A pull reloads the page when the network is up. WebViewClientWrapper ends
 * the refresh when a page finishes and swaps in the empty view on errors, while
 * CommonWebChromeClient drives the progress bar and restores the web view when a load reaches 100
 * without error. The shared mErrorOccurred flag is set by the error callback and cleared only by
 * reload. File choosers opened by a page store their callback here and launch an image picker, and
 * the picked paths come back through onReceiveFile.
 */
package com.miui.miuibbs.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.BaseJsOperator;
import com.miui.miuibbs.utility.Util;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

public class RefreshWebView extends RefreshableViewBase<ScrollableWebView> implements View.OnLongClickListener {

    /**
     * Shown in place of the web view after a load error. It is hidden when set and again when a
     * later load completes without error.
     */
    private View emptyView;

    /**
     * Always the client installed on the web view, possibly wrapping a delegate passed to
     * setWebViewClient.
     */
    private WebViewClientWrapper webViewClientWrapper;
    private ScrollableWebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * Hands every download to ActionUtil and, for the English channel, closes the host screen. The
     * cast requires the context to be an Activity.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                long contentLength) {
            ActionUtil.startDownload(getContext(), url);
            if (Util.isEnglishChannel()) {
                ((Activity) getContext()).finish();
            }

        }
    };
    /**
     * Pending file chooser callbacks. The array form comes from onShowFileChooser and the
     * single-Uri form from the openFileChooser overloads; onReceiveFile answers them.
     */
    private ValueCallback<Uri> mUploadUriCallbackLegacy;
    private ValueCallback<Uri[]> mUploadUriCallback;
    /**
     * While set, a load that reaches 100 keeps the empty view up and the delegate's onPageFinished
     * is skipped.
     */
    private boolean mErrorOccurred = false;

    public RefreshWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.refresh_webview, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Valid only after super.onFinishInflate has found the content view.
        mWebView = getRefreshableView();
        mWebView.setDownloadListener(downloadListener);

        webViewClientWrapper = new WebViewClientWrapper();
        mWebView.setWebViewClient(webViewClientWrapper);
        mWebView.setWebChromeClient(new CommonWebChromeClient());
        mWebView.setOnLongClickListener(this);
        // Exposes a BaseJsOperator to page scripts under the name JSInterface. It relies on the
        // JavaScript setting enabled just below.
        mWebView.addJavascriptInterface(new BaseJsOperator(mWebView), "JSInterface");
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Every load, including pull-to-refresh reloads, goes to the network rather than the HTTP
        // cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        // Appends a marker to the platform user agent so pages can tell they are running inside
        // this view.
        settings.setUserAgentString(settings.getUserAgentString() + " XiaoMi/HybridView/");
        settings.setTextZoom(getResources().getInteger(R.integer.webpage_text_zoom_rate));
        // Remote debugging of page contents is turned on only for debuggable builds of the app on
        // KitKat or later, where the API exists.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // On Lollipop and later, allows some http content on https pages using compatibility mode.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    public RefreshWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshWebView(Context context) {
        this(context, null);
        // A view built in code is not inflated from XML, so the framework never calls
        // onFinishInflate. It is called here to find the content view and set up the web view.
        onFinishInflate();
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // A page that can scroll sideways in either direction never starts a pull, so horizontal
        // panning is not taken for one. Otherwise the page must be scrolled to its top.
        boolean horizontalScroll = mWebView.canScrollHorizontally(-1) || mWebView.canScrollHorizontally(1);
        return isRefreshable() && !horizontalScroll && mWebView.getScrollY() == 0;
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // The refresh ends from onPageFinished, or at once inside reload when offline.
        reload();
    }

    @Override
    public boolean onLongClick(View v) {
        // Not consuming the long click leaves the web view's own long-press handling in place.
        return false;
    }

    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // Starts hidden; only a load error makes it visible.
        this.emptyView.setVisibility(GONE);
    }

    public boolean isEmpty() {
        // isShown is also false when an ancestor is hidden, not only when the empty view itself
        // is.
        return emptyView != null && emptyView.isShown();
    }

    // ---------------------------------------------------------------------------------------------
    // public ---------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    public void setWebViewClient(WebViewClient webViewClient) {
        // Wraps the given client so this widget's error and completion handling still runs.
        // Passing null installs no client at all, so that handling no longer runs either.
        webViewClientWrapper = (webViewClient != null) ? new WebViewClientWrapper(webViewClient) : null;
        mWebView.setWebViewClient(webViewClientWrapper);
    }

    public void reload() {
        // When offline, nothing is reloaded: a toast explains why and the pull refresh ends at
        // once so the header does not stay open.
        if (Util.isNetworkConnected(getContext())) {
            mWebView.stopLoading();
            mWebView.reload();
            // Cleared so the next completed load can hide the empty view again.
            mErrorOccurred = false;
        } else {
            UiUtil.showToast(R.string.network_is_unavailable);
            refreshComplete();
        }
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void destroy() {
        UiUtil.terminateWebView(mWebView);
        // Any later call that touches the web view fails with a NullPointerException, so this must
        // be the last call.
        mWebView = null;
    }

    public void onReceiveFile(List<String> path) {
        // A null or empty result cancels the chooser by delivering null to the array callback if
        // set, or else to the legacy one.
        if (path == null || path.size() == 0) {
            if (mUploadUriCallback != null) {
                mUploadUriCallback.onReceiveValue(null);
            } else if (mUploadUriCallbackLegacy != null) {
                mUploadUriCallbackLegacy.onReceiveValue(null);
            }
        }
        else {
            // On Lollipop and later every path becomes a file Uri; older releases get only the
            // first, because the legacy callback takes one Uri. For paths a and b, Lollipop
            // receives the Uris for a and b, while older releases receive only the Uri for a.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (mUploadUriCallback != null) {
                    Uri[] results = new Uri[path.size()];
                    for (int i = 0; i < path.size(); i++) {
                        results[i] = UriUtil.buildFileUri(path.get(i));
                    }
                    mUploadUriCallback.onReceiveValue(results);
                    // Cleared once answered, so a later result is ignored until the page opens
                    // another chooser.
                    mUploadUriCallback = null;
                }
            } else {
                if (mUploadUriCallbackLegacy != null) {
                    mUploadUriCallbackLegacy.onReceiveValue(UriUtil.buildFileUri(path.get(0)));
                    mUploadUriCallbackLegacy = null;
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // private --------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    private class CommonWebChromeClient extends WebChromeClient {

        /**
         * WebView reports progress from 0 to 100, and 100 means the load is done.
         */
        private static final int PROGRESS_FINISHED = 100;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mProgressBar != null) {
                // The bar is made visible on every progress update, so a new load shows it again
                // after an earlier one hid it.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
            }
            if (newProgress == PROGRESS_FINISHED) {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                // Undoes the swap made by onReceivedError, but only when no error has been
                // recorded since the last reload.
                if (!mErrorOccurred && emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }

            super.onProgressChanged(view, newProgress);
        }

        // Hidden file chooser callbacks of the legacy WebView
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, null);
        }

        public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            openFileChooser(valueCallback, acceptType, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadUriCallbackLegacy = uploadMsg;
            // Both chooser paths open the image picker with request code 1, and the result must be
            // passed back through onReceiveFile.
            ActionUtil.pickImage((Activity) getContext(), 1);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            mUploadUriCallback = filePathCallback;
            ActionUtil.pickImage((Activity) getContext(), 1);
            // Returning true tells the WebView that the callback will be answered later.
            return true;
        }
    }

    private class WebViewClientWrapper extends WebViewClient {
        /**
         * Optional delegate. When it is null, the forwarding methods fall back to default
         * WebViewClient behavior or do nothing.
         */
        private WebViewClient webViewClient;

        public WebViewClientWrapper() {
        }

        public WebViewClientWrapper(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return webViewClient != null ? webViewClient.shouldOverrideUrlLoading(view, url) :
                    super.shouldOverrideUrlLoading(view, url);
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return webViewClient != null ? webViewClient.shouldInterceptRequest(view, url) :
                    super.shouldInterceptRequest(view, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (null != webViewClient) {
                webViewClient.onPageStarted(view, url, favicon);
            }
        }

        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            if (null != webViewClient) {
                webViewClient.onReceivedLoginRequest(view, realm, account, args);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Recorded first so that later progress and finish callbacks see the error.
            mErrorOccurred = true;
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
            }
            if (webViewClient != null) {
                webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the pull refresh on every finished page, failed loads included; only the
            // delegate call depends on the error flag.
            refreshComplete();
            if (null != webViewClient && !mErrorOccurred) {
                webViewClient.onPageFinished(view, url);
            }
        }
    }

}
