/*
 * Checks that a link the app has no screen for opens CommonWebViewActivity. That activity loads
 * the page with the forum session cookie set, exposes a JavaScript bridge that reports the
 * signed-in account, and follows a login request to a sign-on page. start clears every cookie
 * first, so the cookie found later can only come from this sign-in, and signOut clears the sign-in
 * after the test.
 */
package com.miui.miuibbs.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.CommonWebViewActivity;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.testing.Browser;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.utility.BaseJsOperator;
import com.miui.miuibbs.widget.RefreshWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** A link the app has no screen for opens the app's web view. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CookieManager.getInstance().removeAllCookies(null);
    }

    @After
    public void signOut() {
        SignIn.nobody();
    }

    @Test
    public void otherLinksOpenTheWebViewWithTheForumCookieTheBridgeAndItsSignOn() throws IOException {
        SignIn.as("20001", "alice-pass1");
        String url = "https://api.forum.example/app/page/forumdisplay?authorid=my";
        CommonWebViewActivity web = Browser.open(url, CommonWebViewActivity.class);
        ViewGroup pane = web.findViewById(R.id.content_pane);
        // The refreshable web view is the last child of the content pane.
        WebView view = ((RefreshWebView) pane.getChildAt(pane.getChildCount() - 1)).getRefreshableView();
        // Waits for both a load of this exact URL and a session cookie for that URL that belongs
        // to the signed-in account.
        StandIns.waitFor("the page with the forum cookie", () -> url.equals(shadowOf(view).getLastLoadedUrl())
                && String.valueOf(CookieManager.getInstance().getCookie(url)).contains("serviceToken=st-20001-3f9a"));
        String page = Browser.page(view);
        assertTrue(page.contains("Welcome to the forum"));
        // The bridge registered under JSInterface must return the signed-in account's id.
        assertEquals("20001", ((BaseJsOperator) shadowOf(view).getJavascriptInterface("JSInterface")).getXiaomiAccount());

        String signOn = "https://api.forum.example/app/page/majorindex";
        // Calls the client's login-request callback as the web view would; the client then has to
        // load the sign-on URL.
        shadowOf(view).getWebViewClient().onReceivedLoginRequest(view, "com.xiaomi", "20001", signOn);
        StandIns.waitFor("the signed-on page", () -> signOn.equals(shadowOf(view).getLastLoadedUrl()));
    }
}
