/*
 * Exposes app services to page script in a ScrollableWebView: each method marked
 * @JavascriptInterface can be called from JavaScript once the object is registered on the web
 * view, and Android runs those calls on a WebView background thread rather than the main thread.
 * The constructor resolves the hosting Activity from the web view. Most methods act through that
 * Activity, checking its concrete type first and doing nothing or returning a default when it does
 * not match. installApp stores the parsed AppInfo and report params in fields that
 * mLandingPageListener later reads when the landing-page service calls back, so those callbacks
 * rely on installApp having run first.
 */
package com.miui.miuibbs.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.activity.CommonWebViewActivity;
import com.miui.miuibbs.activity.LoginActivity;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.model.AppInfo;
import com.miui.miuibbs.model.ShareData;
import com.miui.miuibbs.provider.AccountInfo;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.ApplicationProperties;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.CompatUtils;
import com.miui.miuibbs.util.GsonUtil;
import com.miui.miuibbs.util.LogUtils;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.SystemProperties;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.widget.ScrollableWebView;
import com.miui.systemAdSolution.landingPage.ILandingPageListener;

public class BaseJsOperator {
    public static final String JS_INTERFACE = "JSInterface";
    protected Activity mActivity;
    private ScrollableWebView webView;

    private static final String ACTION_FINISH = "action_finish";
    private static final String ACTION_LOGIN = "action_login";
    private static final String ACTION_SHARE = "action_share";
    /**
     * Set by installApp from its JSON argument and read by the download-start and install-success
     * callbacks; each successful installApp parse replaces it, so callbacks always see the latest
     * app.
     */
    private AppInfo mInfo;
    /**
     * Statistics parameters from the latest installApp call, passed to ActionUtil.reportInstallApp
     * when an installation succeeds.
     */
    private String params;

    public BaseJsOperator(ScrollableWebView webView) {
        // The Activity is resolved once here, so every later call works against the Activity the
        // web view belonged to at construction.
        mActivity = CompatUtils.getActivity(webView);
        this.webView = webView;
    }

    @JavascriptInterface
    public void showToast(final String toast) {
        UiUtil.showToast(toast);
    }

    @JavascriptInterface
    public boolean isNetworkConnected() {
        return Util.isNetworkConnected(mActivity);
    }

    /**
     * Returns a fixed list of method names that is not built from the annotated methods, so it has
     * to be edited by hand whenever bridge methods are added or renamed.
     */
    @JavascriptInterface
    public String[] getMethods() {
        return new String[] { "showErrorToast", "isNetworkConnected", "getDevice", "getImeiMd5",
                "getXiaomiAccount", "invokeLogin", "invokeShare", "invoke", "getProperty",
                "uploadAdEvent", "recordCountEvent", "recordStringPropertyEvent", "setSwipeable",
                "installApp", "checkApp", "startApp", "getCurrentPageItem",
                "invokeShareWithDescription" };
    }

    @JavascriptInterface
    public String getDevice() {
        // Returns the cached device info string from the info preferences, or null if the
        // my_device_info key was never written.
        return PreferencesUtil.getInfoPreferences(mActivity).getString(
                "my_device_info", null);
    }

    @JavascriptInterface
    public String getImeiMd5() {
        return DeviceManager.getInstance(mActivity).getImeiMd5();
    }

    @JavascriptInterface
    public String getXiaomiAccount() {
        // Stays null both when no user is logged in and when the account record cannot be queried,
        // so the page cannot tell those two cases apart.
        String account = null;
        BbsAccountManager accountManager = BbsAccountManager.getInstance(mActivity);
        if (accountManager.isLogin()) {
            AccountInfo accountInfo = accountManager.queryAccountInfo();
            if (accountInfo != null) {
                account = accountInfo.getXiaomiAccount();
            }
        }
        return account;
    }

    @JavascriptInterface
    public void invoke(String methodName, String params) {
        // Dispatches on methodName: action_login starts login, action_finish closes the hosting
        // Activity, action_share parses params as ShareData JSON, and any other name is ignored.
        switch (methodName) {
        case ACTION_LOGIN:
            invokeLogin();
            break;
        case ACTION_FINISH:
            mActivity.finish();
            break;
        case ACTION_SHARE:
            try {
                ShareData shareData = new Gson().fromJson(params, ShareData.class);
                // A non-null description selects the five-argument share and JSON without a
                // description uses the four-argument form; if params is null or empty Gson returns
                // null and nothing is shared.
                if (shareData != null && shareData.getDesctiption() != null) {
                    ActionUtil.share(mActivity, shareData.getUrl(), shareData.getTitle(),
                            shareData.getImageUrl(), shareData.getDesctiption());
                } else if (shareData != null) {
                    ActionUtil.share(mActivity, shareData.getUrl(), shareData.getTitle(),
                            shareData.getImageUrl());
                }
            } catch (JsonParseException e) {
                // Malformed JSON is only logged; JsonSyntaxException is a subclass of
                // JsonParseException, so syntax errors also end here.
                e.printStackTrace();
            }
        default:
            break;
        }
    }

    @JavascriptInterface
    public void invokeLogin() {
        // Does nothing when the user is already logged in.
        if (!BbsAccountManager.getInstance(mActivity).isLogin()) {
            // Inside CommonWebViewActivity the result goes to that Activity's own callback;
            // elsewhere ensureAccount reports a state and LoginActivity is opened with request
            // code 0 for any state other than "login" or on an account error.
            if (mActivity instanceof CommonWebViewActivity) {
                BbsAccountManager.getInstance(mActivity).loginAccount(mActivity,
                        ((CommonWebViewActivity) mActivity).getMyInfoCallback());
            } else {
                BbsAccountManager.getInstance(mActivity).ensureAccount(
                        mActivity,
                        new BbsAccountManager.SimpleAccountCallback(mActivity) {

                            @Override
                            public void onAccountState(String state) {
                                if (!state.equals("login")) {
                                    mActivity.startActivityForResult(new Intent(mActivity,
                                            LoginActivity.class), 0);
                                }
                            }

                            @Override
                            public void onAccountError(String opType) {
                                mActivity.startActivityForResult(new Intent(mActivity,
                                        LoginActivity.class), 0);
                            }
                        });
            }
        }
    }

    @JavascriptInterface
    public void invokeShare(String shareUrl, String title, String imageUrl) {
        ActionUtil.share(mActivity, shareUrl, title, imageUrl);
    }

    @JavascriptInterface
    public void invokeShareWithDescription(String shareUrl, String title, String imageUrl, String desc) {
        ActionUtil.share(mActivity, shareUrl, title, imageUrl, desc);
    }

    @JavascriptInterface
    public void setWebViewScrollable(int direction, boolean scrollable) {
        // Direction and flag are passed unchanged to ScrollableWebView.setScrollable, which
        // defines their meaning.
        webView.setScrollable(direction, scrollable);
    }

    @JavascriptInterface
    public String getProperty(String key) {
        String property = null;
        // Application properties win; system properties are read only when the first lookup gives
        // null, and a key found in neither returns null to the page.
        property = ApplicationProperties.get(mActivity, key);
        if (property == null) {
            property = SystemProperties.get(key);
        }
        return property;
    }

    @JavascriptInterface
    public void uploadAdEvent(String type, String id, String[] urls) {
        // Builds an AnalyticsWrapper from the arguments and calls getTracker on it with the
        // Activity; nothing is returned to the page.
        new AnalyticsWrapper(type, id, urls).getTracker(mActivity);
    }

    @JavascriptInterface
    public void recordCountEvent(String category, String event, String param) {
        // param arrives as a JSON string and is turned into a map by GsonUtil.json2Map before the
        // event is recorded.
        BBSMiStatInterface.recordCountEvent(category, event, GsonUtil.json2Map(param));
    }

    @JavascriptInterface
    public void recordStringPropertyEvent(String category, String event, String value) {
        BBSMiStatInterface.recordStringPropertyEvent(category, event, value);
    }

    @JavascriptInterface
    public void setSwipeable(boolean canSwipe) {
        // Ignored unless the host is a SwipeBaseActivity.
        if (mActivity instanceof SwipeBaseActivity) {
            SwipeBaseActivity swipeBaseActivity = (SwipeBaseActivity) mActivity;
            swipeBaseActivity.setSwipeable(canSwipe);
        }
    }

    @JavascriptInterface
    public int getCurrentPageItem() {
        // Stays -1 when the host is not a BbsActivity, so the page can tell "no pager" apart from
        // page 0.
        int position = -1;
        if (mActivity instanceof BbsActivity) {
            BbsActivity bbsActivity = (BbsActivity) mActivity;
            position = bbsActivity.getCurrentItem();
        }
        return position;
    }

    /**
     * Binder stub handed to the landing-page service; only download start and install success act,
     * and both build events from mInfo, so they depend on installApp having set it.
     */
    private ILandingPageListener mLandingPageListener = new ILandingPageListener.Stub() {

        @Override
        public void onDownloadSuccess() throws RemoteException {
        }

        @Override
        public void onDownloadStart() throws RemoteException {
            new AnalyticsWrapper(
                    "APP_START_DOWNLOAD", mInfo.getEx(),
                    new String[] { mInfo.getDownloadUrl() })
                    .getTracker(mActivity);
        }

        @Override
        public void onDownloadProgress(int progress) throws RemoteException {
        }

        @Override
        public void onDownloadPause(String toast) throws RemoteException {
        }

        @Override
        public void onDownloadFail(String toast) throws RemoteException {
        }

        @Override
        public void onDownloadCancel() throws RemoteException {
        }

        @Override
        public void onInstallSuccess() throws RemoteException {
            new AnalyticsWrapper(
                    "APP_INSTALL_SUCCESS", mInfo.getEx(),
                    new String[] { mInfo.getDownloadUrl() })
                    .getTracker(mActivity);
            // Install success also reports the params saved by the last installApp call.
            ActionUtil.reportInstallApp(mActivity, params);
        }

        @Override
        public void onInstallFail(String toast) throws RemoteException {
        }

        @Override
        public void onDeeplinkSuccess() throws RemoteException {
        }

        @Override
        public void onDeeplinkFail() throws RemoteException {
        }

        @Override
        public void onH5Success() throws RemoteException {
        }

        @Override
        public void onH5Fail() throws RemoteException {
        }

        @Override
        public void onLanuchAppSuccess() throws RemoteException {
        }

        @Override
        public void onLanuchAppFail() throws RemoteException {
        }
    };

    @JavascriptInterface
    public void installApp(String jsonString, boolean startAppFlags, String params) {
        // Only CommonWebViewActivity supplies the landing-page service; elsewhere the call returns
        // without storing anything.
        if (!(mActivity instanceof CommonWebViewActivity)) {
            return;
        }
        this.params = params;
        try {
            mInfo = new Gson().fromJson(jsonString, AppInfo.class);
            Bundle bundle = new Bundle();
            // The same JSON string keys both the listener registration and the download, and the
            // listener is registered first so callbacks for this download reach it.
            bundle.putBoolean("startAppFlags", startAppFlags);
            ((CommonWebViewActivity) mActivity).getLandingPageService().registerListener(
                    jsonString, mLandingPageListener);
            ((CommonWebViewActivity) mActivity).getLandingPageService().startDownload(
                    jsonString,
                    bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            // Bad JSON is reported together with the raw string, and no download is started.
            LogUtils.errorReport("BasejsOperator", null, null, null, jsonString);
        }
    }

    @JavascriptInterface
    public int checkApp(final String packageName) {
        // Returns the service's installation status code, or 0 both outside CommonWebViewActivity
        // and when the remote call fails.
        int states = 0;
        if (!(mActivity instanceof CommonWebViewActivity)) {
            return states;
        }
        CommonWebViewActivity activity = (CommonWebViewActivity) mActivity;
        try {
            states = activity.getLandingPageService().getPackageInstallationStatus(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return states;
    }

    @JavascriptInterface
    public void startApp(String params, boolean startAppFlags, String statisticsParams) {
        if (!(mActivity instanceof CommonWebViewActivity)) {
            return;
        }
        CommonWebViewActivity activity = (CommonWebViewActivity) mActivity;
        Bundle bundle = new Bundle();
        bundle.putBoolean("startAppFlags", startAppFlags);
        try {
            activity.getLandingPageService().deeplinkStartApp(params, bundle);
            // The start is reported only when deeplinkStartApp returns without a RemoteException.
            ActionUtil.reportStartApp(mActivity, statisticsParams);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
