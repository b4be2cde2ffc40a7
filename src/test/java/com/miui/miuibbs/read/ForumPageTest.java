/*
 * Robolectric tests of the forum screen. A forum link opened through Browser yields a
 * ForumViewActivity whose WebView loads the forum's API page, routes tapped topic links back into
 * the app, and shows a sub-forum DropMenu in its title bar. The filter screen hands its choices
 * back as a new forum-list screen. Each test checks the views, the Intents the screens start, or
 * the ForumServer log against the expected forum parameters. assertOpens takes the next started
 * activity off the queue, so expected starts must be checked in the order they happen.
 */
package com.miui.miuibbs.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.ForumFilterActivity;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.testing.Browser;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.DropMenu;
import com.miui.miuibbs.widget.RefreshWebView;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A forum's page opened from a forum.php?fid= link, and its filters. */
@RunWith(RobolectricTestRunner.class)
public class ForumPageTest {

    /**
     * The Robolectric application, used to grant a permission and to reach the latest popup
     * window.
     */
    private Application app;
    /**
     * Only filtersThatFailToLoadAreAskedForOnce uses it, to override a route and read the request
     * log.
     */
    private ForumServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
        // Granted before any activity is built, so every screen the tests create already holds it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The cookie store is a process-wide singleton. Clearing it here means the serviceToken
        // check in the first test can pass only on a cookie set during that test.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @After
    public void signOut() {
        // JUnit runs this after every test, including one that failed, so a signed-in account
        // never carries into the next test.
        SignIn.nobody();
    }

    @Test
    public void forumLinkShowsItsPageWithTheAccountsCookieItsSubForumsAndRoutesItsLinks() throws IOException {
        // Signs in as account 20001 before the screen opens; the cookie checked below carries this
        // account's id.
        SignIn.as("20001", "alice-pass1");
        ForumViewActivity forum = Browser.open("http://forum.example/forum.php?fid=5", ForumViewActivity.class);
        WebView page = page(forum);
        String url = "https://api.forum.example/app/page/forumdisplay?fid=5";
        // Both must hold at the same moment: the WebView's last load is the API forumdisplay page
        // for fid 5, and the cookie store has the account's serviceToken for that exact URL.
        StandIns.waitFor("the page with the account's cookie", () -> url.equals(shadowOf(page).getLastLoadedUrl())
                && String.valueOf(CookieManager.getInstance().getCookie(url)).contains("serviceToken=st-20001-3f9a"));
        // Collects the links in the rendered page; the list is printed if the assertion fails.
        List<String> links = Browser.links(Browser.page(page));
        assertTrue(links.toString(), links.contains("http://forum.example/forum.php?tid=1004"));
        // tap returns true only when the app takes over the link; the app then starts a show_topic
        // screen whose forum parameters are exactly {tid=1004}.
        assertTrue(Browser.tap(page, "http://forum.example/forum.php?tid=1004"));
        assertOpens(forum, "show_topic", Map.of("tid", "1004"));

        DropMenu menu = dropMenu(forum);
        // The menu's label is the current forum's own name.
        assertEquals("Bug reports", menu.getTitle().getText().toString());
        menu.performClick();
        // Clicking the menu opens a popup whose first list holds the sub-forums in order, so
        // position 1 is "Apps".
        AbsListView subForums = Screens.lists(shadowOf(app).getLatestPopupWindow().getContentView()).get(0);
        assertEquals(List.of("System", "Apps"), List.of(text(subForums, 0), text(subForums, 1)));
        subForums.performItemClick(subForums.getAdapter().getView(1, null, subForums), 1, 0);
        // Choosing "Apps" reopens the list screen for forum 5 with type 52. These are the same fid
        // and type the filter test reaches through its grids.
        assertOpens(forum, "show_forum_list", Map.of("fid", "5", "type", "52"));
    }

    @Test
    public void filterIconOpensTheForumsFiltersAndChoosingReopensTheForumWithThem() throws IOException {
        ForumViewActivity forum = Browser.open("http://forum.example/forum.php?fid=5", ForumViewActivity.class);
        // The filter icon starts ForumFilterActivity for a result. Robolectric does not launch
        // started activities, so the test builds it from the recorded intent.
        forum.findViewById(R.id.image_action_view).performClick();
        ShadowActivity.IntentForResult forFilters = shadowOf(forum).getNextStartedActivityForResult();
        ForumFilterActivity filters = Robolectric.buildActivity(ForumFilterActivity.class, forFilters.intent).setup().get();
        ViewGroup groups = filters.findViewById(R.id.filter_group_layout);
        // Waits until two filter groups have been added. Screens.lists then finds one AbsListView
        // per group.
        StandIns.waitFor("the filters", () -> groups.getChildCount() == 2);
        List<AbsListView> grids = Screens.lists(groups);
        // Position 1 of the first grid reads "Newest" and position 2 of the second reads "Apps";
        // those are the two positions clicked next.
        assertEquals(List.of("Newest", "Apps"), List.of(text(grids.get(0), 1), text(grids.get(1), 2)));
        grids.get(0).performItemClick(null, 1, 0);
        grids.get(1).performItemClick(null, 2, 0);
        filters.findViewById(R.id.submit_button).performClick();

        // Submitting starts the forum list with fid 5, sort=dateline from "Newest" and type=52
        // from "Apps". It also sets RESULT_CODE_FINISH on the filter screen.
        Intent reopen = assertOpens(filters, "show_forum_list", Map.of("fid", "5", "sort", "dateline", "type", "52"));
        assertEquals(ForumFilterActivity.RESULT_CODE_FINISH, shadowOf(filters).getResultCode());
        // Delivering that result to the first forum screen makes it finish, so only the reopened
        // screen is left.
        shadowOf(forum).receiveResult(forFilters.intent, ForumFilterActivity.RESULT_CODE_FINISH, null);
        assertTrue(forum.isFinishing());
        // The screen built from the filter's intent carries all three parameters into the query of
        // the URL its WebView loads.
        WebView page = page(Robolectric.buildActivity(ForumViewActivity.class, reopen).setup().get());
        Uri loaded = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals(List.of("5", "dateline", "52"), List.of(loaded.getQueryParameter("fid"), loaded.getQueryParameter("sort"), loaded.getQueryParameter("type")));
        String shown = Browser.page(page);
        // The filtered page must include one known topic and leave out another; the whole page
        // text is printed on failure.
        assertTrue(shown, shown.contains("Gallery shows duplicates") && !shown.contains("Clock app stops after update"));
    }

    @Test
    public void filtersThatFailToLoadAreAskedForOnce() {
        // Every request to the Path1/FORUM_FILTER path now gets a 503 in place of its normal
        // handler.
        server.route("Path1/FORUM_FILTER", r -> ForumServer.text(503, "down"));
        // Built directly, with forum 5 as its only forum parameter.
        ForumFilterActivity filters = Robolectric.buildActivity(ForumFilterActivity.class,
                new Intent().putExtra("forum_params", new HashMap<>(Map.of("fid", "5")))).setup().get();
        String path = server.path("Path1/FORUM_FILTER");
        // Waits until the server has logged the filter request and StandIns.settled() holds.
        StandIns.waitFor("the failed request", () -> server.log().stream().anyMatch(r -> r.contains(path)) && StandIns.settled());
        // A further wall-clock second then passes, giving any retry time to reach the log.
        long until = System.currentTimeMillis() + 1000;
        StandIns.waitFor("a second to pass", () -> System.currentTimeMillis() > until);
        // Exactly one logged request means the failed load is not asked for again. Zero child
        // views means no filter group was drawn from the failure.
        assertEquals(1, server.log().stream().filter(r -> r.contains(path)).count());
        assertEquals(0, ((ViewGroup) filters.findViewById(R.id.filter_group_layout)).getChildCount());
    }

    @Test
    public void theTitleFollowsTheForumTree() {
        // Forum 51's title joins "Bug reports", forum 5's name, and "System", the sub-forum seen
        // in the first test's menu, with a hyphen.
        ForumViewActivity subForum = Browser.open("http://forum.example/forum.php?fid=51", ForumViewActivity.class);
        StandIns.waitFor("the sub-forum's title", () -> "Bug reports-System".equals(title(subForum)));
        // Forum 10 shows its name alone and has no DropMenu in its title bar.
        ForumViewActivity plain = Browser.open("http://forum.example/forum.php?fid=10", ForumViewActivity.class);
        StandIns.waitFor("the forum's title", () -> "Off-topic".equals(title(plain)));
        assertTrue(dropMenus(plain).isEmpty());
    }

    // ---- helpers ----

    private static WebView page(ForumViewActivity forum) {
        // The WebView is the refreshable view inside the RefreshWebView wrapper.
        return ((RefreshWebView) forum.findViewById(R.id.refresh_widget)).getRefreshableView();
    }

    private static String title(ForumViewActivity forum) {
        // The forum name is read from the TextView with android.R.id.title inside the action bar's
        // custom view.
        return ((TextView) forum.getSupportActionBar().getCustomView().findViewById(android.R.id.title)).getText().toString();
    }

    /**
     * Checks only the direct children of title_layout. An empty result means the forum shows no
     * sub-forum menu.
     */
    private static List<DropMenu> dropMenus(ForumViewActivity forum) {
        List<DropMenu> out = new java.util.ArrayList<>();
        ViewGroup bar = forum.findViewById(R.id.title_layout);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof DropMenu) {
                out.add((DropMenu) bar.getChildAt(i));
            }
        }
        return out;
    }

    private static DropMenu dropMenu(ForumViewActivity forum) {
        // Waits until a DropMenu is among the title bar's children, then returns the first.
        StandIns.waitFor("the sub-forum menu", () -> !dropMenus(forum).isEmpty());
        return dropMenus(forum).get(0);
    }

    private static String text(AbsListView list, int position) {
        // Builds a fresh item view from the adapter for that position, not the one on screen, and
        // returns the first text in it.
        return Screens.texts(list.getAdapter().getView(position, null, list)).get(0);
    }

    /** Checks the forum screen the activity started and the forum parameters it carries. */
    private static Intent assertOpens(android.app.Activity from, String action, Map<String, String> params) {
        // Removes and returns the next started activity. If nothing was started this is null, and
        // the next line fails with a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ForumViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(action, next.getAction());
        // Forum parameters may arrive in the forum_params map extra or as separate tid and fid
        // string extras, so both are merged. For a tapped topic link this gives {tid=1004}.
        Map<String, String> got = new HashMap<>();
        if (next.hasExtra("forum_params")) {
            got.putAll((Map<String, String>) next.getSerializableExtra("forum_params"));
        }
        for (String key : new String[] {"tid", "fid"}) {
            if (next.hasExtra(key)) {
                got.put(key, next.getStringExtra(key));
            }
        }
        // The comparison is exact, so an unexpected extra key fails it just as a missing one does.
        assertEquals(params, got);
        // Returned so a caller can build the next screen from this intent.
        return next;
    }
}
