/*
 * Shows a URL from the intent in a RefreshWebView inside a swipe-to-close activity. Pages on the
 * API host first load a cookie in the background, then load with it set; other hosts load at once.
 * While started, the activity binds a landing-page service, which it exposes through
 * getLandingPageService. The web client sends links to native handlers and answers login requests
 * with an account token. It records the page title and a finished flag that gates the share menu
 * item. In onCreate, parseUri must run first because the host check, the action bar and the
 * loading all read url.
 */
package com.miui.miuibbs.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.miui.miuibbs.BuildConfig;
import com.miui.miuibbs.R;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.CompatUtils;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.Constants;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.LoadCookieAsyncTask;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.ActionMenu;
import com.miui.miuibbs.widget.RefreshWebView;
import com.miui.miuibbs.widget.ScrollableWebView;
import com.miui.miuibbs.widget.TitleActionBar;
import com.miui.systemAdSolution.landingPage.ILandingPageService;
import com.xiaomi.passport.accountmanager.MiAccountManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class CommonWebViewActivity extends SwipeBaseActivity implements View.OnClickListener {
    public static final String TAG = "CommonWebViewActivity";

    /**
     * A successful result reloads the cookie and the page; getMyInfoCallback replays this code to
     * reuse that path.
     */
    public static final int REQUEST_CODE_NEED_REFRESH = 0;

    /**
     * Filled once by parseUri from the intent data, after any host rewrite.
     */
    private String url;
    private RefreshWebView refreshWebView;
    private CommonWebViewClient commonWebViewClient;
    private View emptyView;

    /**
     * True between a successful bindService in onStart and the unbind in onStop or a service
     * disconnect.
     */
    private boolean mLandingPageServiceBound;
    private ILandingPageService mLandingPageService;
    private String mTitle;
    /**
     * Set by onPageFinished and never reset here; it keeps the share item hidden until a page has
     * finished.
     */
    private boolean isFinished;

    private ViewGroup mContentPane;
    private Map<String, String> mCookie;

    /**
     * Whether the URL's host equals the API authority; it decides cookie loading and hides the
     * close button.
     */
    private boolean isApiBbs;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_webview);

        parseUri();
        isApiBbs = BuildConfig.AUTHORITY_API.equals(Uri.parse(url).getHost());
        mContentPane = (ViewGroup) findViewById(R.id.content_pane);
        initActionBar();
        initWebView();
        if (isApiBbs) {
            // Loading waits for the cookie task; the result callback checks the activity is still
            // available before touching the web view.
            new LoadCookieAsyncTask() {
                @Override
                protected void onPostExecute(Object cookie) {
                    if (Util.isActivityAvailable(CommonWebViewActivity.this)) {
                        refreshWebView.loadUrl(url);
                        mCookie = (Map<String, String>) cookie;
                        if (mCookie != null) {
                            Util.setCookie(CommonWebViewActivity.this, url, mCookie);
                        }
                    }
                }
            }.execute(this);
        } else {
            refreshWebView.loadUrl(url);
        }
    }

    private void initWebView() {
        refreshWebView = new RefreshWebView(this);
        // Added as the pane's last child, filling it.
        mContentPane.addView(refreshWebView, mContentPane.getChildCount(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        commonWebViewClient = new CommonWebViewClient();
        emptyView = findViewById(android.R.id.empty);
        emptyView.setOnClickListener(this);
        refreshWebView.setWebViewClient(commonWebViewClient);
        // Pull-to-refresh is off; a tap on the empty view reloads instead, through onClick.
        refreshWebView.setRefreshable(false);
        refreshWebView.setEmptyView(emptyView);
        refreshWebView.setProgressBar((ProgressBar) findViewById(R.id.webview_progress_bar));
    }

    private void parseUri() {
        Uri uri = getIntent().getData();
        // Only the first path segment of this authority is checked; every other URI passes through
        // unchanged.
        if ("bbs.example".equals(uri.getAuthority())) {
            List<String> list = uri.getPathSegments();
            String key = null;
            if (list != null && list.size() > 0) {
                key = list.get(0);
            }
            // Event pages are served from the API host
            if ("hd".equals(key)) {
                uri = uri.buildUpon().authority("api.bbs.example").build();
            }
        }
        url = uri.toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound by action and package; the bindService result is kept so onStop unbinds only a
        // connection that was made.
        Intent bindIntent = new Intent("miui.intent.action.ad.LANDING_PAGE_SERVICE");
        bindIntent.setPackage("com.miui.systemAdSolution");
        mLandingPageServiceBound = bindService(bindIntent, mLandingPageServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLandingPageServiceBound) {
            unbindService(mLandingPageServiceConnection);
            mLandingPageServiceBound = false;
        }
    }

    /**
     * Both callbacks keep the service and the bound flag in step; a disconnect clears both, so
     * getLandingPageService then returns null.
     */
    private ServiceConnection mLandingPageServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mLandingPageService = ILandingPageService.Stub.asInterface(service);
            mLandingPageServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLandingPageService = null;
            mLandingPageServiceBound = false;
        }
    };

    public ILandingPageService getLandingPageService() {
        return mLandingPageService;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshWebView != null) {
            // Detached from the pane before destroy, and nulled so the field holds no destroyed
            // view.
            mContentPane.removeView(refreshWebView);
            refreshWebView.destroy();
            refreshWebView = null;
        }
    }

    private void initActionBar() {
        final TitleActionBar actionBar = getTitleActionBar();
        // API pages get no close button.
        actionBar.setClosable(!isApiBbs);
        Uri uri = Uri.parse(url);
        // The query is stripped so the NO_DISPLAY_ACTION_MENU lookup matches whatever the
        // parameters are; listed pages get no menu at all.
        String currentUrl = uri.buildUpon().clearQuery().toString();
        if (!Constants.NO_DISPLAY_ACTION_MENU.contains(currentUrl)) {
            actionBar.setImageAction(R.drawable.action_bar_menu_bg);
            actionBar.setOnActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionBar.showActionMenu();
                    // Invalidation makes onPreparePopupMenu run again, so the share item follows
                    // the current finished state.
                    actionBar.invalidateActionMenu();
                }
            });
            actionBar.initActionMenu(mActionCallBack);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_NEED_REFRESH:
                if (resultCode == RESULT_OK) {
                    new LoadCookieAsyncTask() {
                        @Override
                        protected void onPostExecute(Object cookie) {
                            if (Util.isActivityAvailable(CommonWebViewActivity.this)) {
                                refreshWebView.loadUrl(url);
                                mCookie = (Map<String, String>) cookie;
                                if (mCookie != null) {
                                    Util.setCookie(CommonWebViewActivity.this, url, mCookie);
                                }
                            }
                        }
                    }.execute(this);
                }
                break;
            // Picked paths go to the web view; a cancel passes null, while OK with null data or
            // any other result delivers nothing.
            case IntentExtra.REQUEST_PICK_IMAGE: // image picker result
                if (resultCode == RESULT_OK && data != null) {
                    refreshWebView.onReceiveFile(data.getStringArrayListExtra("image_list"));
                } else if (resultCode == RESULT_CANCELED) {
                    refreshWebView.onReceiveFile(null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the lifecycle on to the inner web view so it pauses and resumes with the
        // activity.
        refreshWebView.getRefreshableView().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshWebView.getRefreshableView().onPause();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is none.
        if (refreshWebView.canGoBack()) {
            refreshWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.empty:
                refreshWebView.reload();
                break;
        }
    }

    public Map<String, String> getCookie() {
        return mCookie;
    }

    /**
     * Once logged in from the page, the cookie is loaded and the page reloaded, as on a
     * REQUEST_CODE_NEED_REFRESH result.
     */
    public ConfirmAccountTask.SimpleMyInfoCallback getMyInfoCallback() {
        return new ConfirmAccountTask.SimpleMyInfoCallback(this) {
            @Override
            public void onResponseSuccess() {
                // Replays a successful refresh result with no data, which reloads the cookie and
                // then the page.
                onActivityResult(REQUEST_CODE_NEED_REFRESH, RESULT_OK, null);
            }
        };
    }

    private ActionMenu.PopupMenuCallBack mActionCallBack = new ActionMenu.PopupMenuCallBack() {
        @Override
        public void onCreatePopupMenu(PopupMenu menu) {
            menu.getMenuInflater().inflate(R.menu.webview_action_menu, menu.getMenu());
        }

        @Override
        public void onPreparePopupMenu(PopupMenu menu) {
            MenuItem shareUrl = menu.getMenu().findItem(R.id.share_url);
            shareUrl.setVisible(isFinished);
        }

        @Override
        public boolean onPopupItemSelected(MenuItem item) {
            // Uses the web view's current URL rather than the intent's, so after navigation the
            // menu acts on the page shown.
            String curUrl = ((ScrollableWebView) refreshWebView.getRefreshableView()).getUrl();
            switch (item.getItemId()) {
                case R.id.copy_url:
                    ActionUtil.copyToClipboard(getApplicationContext(), curUrl);
                    break;
                case R.id.share_url:
                    ActionUtil.share(CommonWebViewActivity.this, curUrl, mTitle, null);
                    break;
                case R.id.open_browser:
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(curUrl)));
                    break;
                case R.id.refresh:
                    refreshWebView.reload();
                    break;
            }
            // Returns false for every item, including handled ones.
            return false;
        }
    };

    private class CommonWebViewClient extends WebViewClient implements AccountManagerCallback<Bundle> {

        /**
         * Weak, so a pending token request doesn't keep the web view alive; set only when an
         * account is found.
         */
        private WeakReference<WebView> ref;

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            // Get account
            MiAccountManager accountManager = MiAccountManager.get(view.getContext());
            // Accounts of the realm's type; a name match wins, otherwise the first one. With no
            // accounts no token is requested.
            Account[] accounts = accountManager.getAccountsByType(realm);
            Account acc = findAccountByName(accounts, account);

            if (acc != null) {
                ref = new WeakReference<WebView>(view);
                // Get acc token
                accountManager.getAuthToken(acc, "weblogin:" + args, null, null, this, null);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links ActionUtil can't handle load in this view on English builds; otherwise false
            // lets the WebView load them itself.
            boolean handled = ActionUtil.viewUrl(view.getContext(), url);
            if (!handled) {
                if (Util.isEnglishChannel()) {
                    view.loadUrl(url);
                }
            } else if (view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE && view.copyBackForwardList().getSize() == 0) {
                // Opened natively from a fresh page: close the empty web page
                CompatUtils.getActivity(view).finish();
            }
            return handled;
        }

        private Account findAccountByName(Account[] accounts, String name) {
            if (accounts != null && accounts.length > 0) {
                for (Account account : accounts) {
                    if (account.name.equals(name)) {
                        return account;
                    }
                }
                // The given account is missing, return the first one
                return accounts[0];
            } else {
                return null;
            }
        }

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // The token string is loaded as a URL, only while the web view still exists; any
                // failure is printed and the page stays as it is.
                String url = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                WebView view = null;
                if (ref != null) {
                    view = ref.get();
                }
                if (url != null && view != null) {
                    view.loadUrl(url);
                }
            } catch (Exception io) {
                io.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The title is stored for sharing and shown as the activity title; finishing enables
            // the share item.
            mTitle = view.getTitle();
            setTitle(mTitle);
            isFinished = true;
        }
    }
}
