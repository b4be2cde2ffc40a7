/*
 * Tests the home screen against the server from StandIns.server(): its three pages, the action
 * bar, back handling, the pop-up ad and an empty tab list. openHome builds and resumes the screen,
 * runs the sync service once by hand and waits until StandIns reports the first loads settled, so
 * every test starts from filled lists. The helpers reach into the pager: list picks a page's inner
 * ListView, and rows counts data rows without headers or footers. scrollToEnd mimics a fling
 * ending at the last row so the list asks for its next page, and assertOpens checks the intent the
 * home screen started last.
 */
package com.miui.miuibbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.search.view.SearchActivity;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.RefreshListView;

import forumstub.ForumServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BbsActivityTest {

    private Application app;
    private ForumServer server;
    /**
     * Kept so tests can drive the lifecycle themselves, such as leaving for the background and
     * coming back.
     */
    private ActivityController<BbsActivity> controller;
    private BbsActivity home;

    @Before
    public void openHome() {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        controller = Robolectric.buildActivity(BbsActivity.class).setup();
        home = controller.get();
        Screens.runSyncService();
        // Without this wait, tests would read lists that are still being filled from the first
        // sync.
        StandIns.waitFor("the home screen's first loads", StandIns::settled);
    }

    @Test
    public void recommendTabShowsBannerTabsAndListAndOpensRows() {
        ListView list = list(0);
        StandIns.waitFor("the recommended list", () -> rows(list) == 5);
        ViewPager banner = home.findViewById(R.id.image_slide);
        // The adapter counts two pages beyond the three banner items, so the wait looks for 3 + 2.
        StandIns.waitFor("the banner", () -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3 + 2);
        assertTrue(Screens.texts(list).containsAll(List.of("Off-topic", "Bug reports", "Phone 4", "Contest", "Welcome to the forum", "Start here.")));

        // A row click must start the topic viewer with the show-topic action and that row's tid.
        list.performItemClick(null, 1, 0);
        assertOpens(ForumViewActivity.class, "show_topic", "tid", "1001");
        AbsListView tabs = home.findViewById(R.id.tab_list);
        // A tab entry opens the topic list of its forum, passed as fid.
        tabs.performItemClick(null, 1, 0);
        assertOpens(ForumViewActivity.class, "show_topic_list", "fid", "5");
    }

    @Test
    public void recommendListLoadsTheNextPageAtItsEndUntilTheServerHasNoMore() {
        ListView list = list(0);
        StandIns.waitFor("page 1", () -> rows(list) == 5);
        // Reaching the end queues only the recommend fetch, which the sync run reports by name.
        scrollToEnd(list);
        assertEquals(List.of("fetch_index_recommend"), Screens.runSyncService());
        // Page 2 adds two rows, taking the count from 5 to 7.
        StandIns.waitFor("page 2 added", () -> rows(list) == 7);
        // The answered URLs are captured before the second scroll and polled afterwards; page 3's
        // answer brings no rows, so the count stays at 7.
        List<String> answered = Screens.answered();
        scrollToEnd(list);
        Screens.runSyncService();
        StandIns.waitFor("page 3's answer", () -> answered.stream().anyMatch(u -> u.endsWith("/app/index/indexrecommend?page=3")));
        assertEquals(7, rows(list));
    }

    @Test
    public void forumTabShowsTabsAndTopicsPagedByLastPost() {
        // touch sends only a down event; the pager must still be on page 1 afterwards, which the
        // next line checks.
        touch(tab("Forums"));
        assertEquals(1, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, home.findViewById(R.id.compose_action_button).getVisibility());
        ListView list = list(1);
        StandIns.waitFor("page 1", () -> rows(list) == 10);
        List<String> shown = Screens.texts(list);
        assertTrue(shown.toString(), shown.containsAll(List.of("Off-topic", "Announcements", "Phone Note 3", "Pad", "Wi-Fi drops at night", "dave")));
        list.performItemClick(null, 1, 0);
        assertOpens(ForumViewActivity.class, "show_topic", "tid", "1012");

        scrollToEnd(list);
        Screens.runSyncService();
        StandIns.waitFor("page 2 added", () -> rows(list) == 12);
        // The next page is asked for by the lastpost value of the last loaded topic, not by a page
        // number.
        assertTrue(server.log().contains("GET api.forum.example/app/forum/forumrecommend?lastpost=1700008400"));

        home.findViewById(R.id.compose_action_button).performClick();
        // The compose button starts the forum chooser with no action, and assertOpens then skips
        // the extra check.
        assertOpens(ChooseForumActivity.class, null, null, null);
    }

    @Test
    public void feedbackTabShowsHardwareAndSoftwareGrids() {
        touch(tab("Feedback"));
        AbsListView hardware = home.findViewById(R.id.hardware_type);
        AbsListView software = home.findViewById(R.id.software_type);
        // Both grids fill asynchronously, so the wait comes before the label checks.
        StandIns.waitFor("the grids", () -> hardware.getCount() > 0 && software.getCount() > 0);
        assertTrue(Screens.texts(hardware).contains(app.getString(R.string.title_feedback_reboot)));
        assertTrue(Screens.texts(software).contains(app.getString(R.string.title_feedback_browser)));
    }

    @Test
    public void actionBarOpensMySpaceAndSearchAndShowsNewMessages() {
        home.findViewById(android.R.id.home).performClick();
        assertOpens(MySpaceActivity.class, null, null, null);
        home.findViewById(R.id.image_action_view).performClick();
        assertOpens(SearchActivity.class, null, null, null);

        ImageView icon = home.findViewById(R.id.action_bar_icon);
        // The icon's drawable is traced back to the resource it was created from; it starts as the
        // user-info icon.
        assertEquals(R.drawable.ic_user_info, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ContentValues message = new ContentValues();
        message.put("id", "n1");
        message.put("new", "1");
        message.put("note", "Someone replied to your topic");
        // Inserting an unread notification through the provider's notify URI must switch the icon
        // to the new-message one while the screen stays open.
        app.getContentResolver().insert(BbsProvider.sNotifyUri, message);
        StandIns.waitFor("the new message icon", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_new_msg);
    }

    @Test
    public void backTwiceExits() {
        // The first back press only warns with a toast and leaves the screen open; the second
        // finishes it.
        home.onBackPressed();
        assertEquals(app.getString(R.string.ensure_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // Only after destroy does the application stop recording a live home screen.
        controller.pause().stop().destroy();
        assertFalse(((BbsApplication) app).isBbsActivityExist());
    }

    @Test
    public void returningFromTheBackgroundShowsTheAdWhichOpensItsPage() {
        assertNull(shadowOf(app).getLatestPopupWindow());
        // Stopping and then restarting counts as a return from the background, which sends the ad
        // request and shows the pop-up.
        controller.pause().stop();
        controller.restart().resume();
        StandIns.waitFor("the pop-up ad", () -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        PopupWindow ad = shadowOf(app).getLatestPopupWindow();
        assertTrue(server.log().stream().anyMatch(r -> r.startsWith("GET api.forum.example/restful/advertising?")));

        // Tapping the ad picture opens the web page screen and dismisses the pop-up.
        ad.getContentView().findViewById(R.id.image).performClick();
        assertOpens(CommonWebViewActivity.class, null, null, null);
        assertFalse(ad.isShowing());
    }

    @Test
    public void noPopUpWhenNoAdIsAvailable() {
        // Marks every ad on the server unavailable, so the answer offers nothing to show.
        for (JsonElement ad : server.array("ads")) {
            ad.getAsJsonObject().addProperty("available", false);
        }
        List<String> answered = Screens.answered();
        controller.pause().stop();
        controller.restart().resume();
        // Waiting for the ad service's answer first means the missing pop-up is checked after the
        // app had its chance to show one.
        StandIns.waitFor("the ad service's answer", () -> answered.stream().anyMatch(u -> u.contains("/restful/advertising?")));
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void anEmptyTabListKeepsTheHomeScreenAndItsTabs() {
        // Replaces the recommend tab list with an empty array before a refresh asks for it.
        server.data().getAsJsonObject("tabs").add("recommend_tab", new JsonArray());
        List<String> answered = Screens.answered();
        ((RefreshListView) list(0).getParent().getParent().getParent()).onRefreshBegin(null);
        // Idles the main looper for 300 ms before running the sync service, whose run must then
        // include the tab-list fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Screens.runSyncService().contains("fetch_tab_list"));
        StandIns.waitFor("the tab list's answer", () -> answered.stream().anyMatch(u -> u.contains("type=recommend_tab")));
        StandIns.waitFor("the home screen at rest", StandIns::settled);
        assertFalse(home.isFinishing());
        // The empty answer must leave the five tabs from the first load in place instead of
        // clearing them or closing the screen.
        assertEquals(5, ((AbsListView) home.findViewById(R.id.tab_list)).getCount());
    }

    private ListView list(int page) {
        // Reads the pager's child at that index, so the page must already exist as a child; the
        // RefreshListView wraps the ListView that holds the rows.
        ViewGroup pager = home.findViewById(R.id.view_pager);
        return ((RefreshListView) pager.getChildAt(page).findViewById(R.id.recommend_list)).getListView();
    }

    private static int rows(ListView list) {
        // For example, 5 data rows with one header and one footer give a count of 7 and a result
        // of 5.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The action bar's indicator of a tab. */
    private View tab(String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively and by substring, so only views with the
        // text1 id are taken, and the tab's clickable frame is their parent.
        home.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getId() == android.R.id.text1) {
                return (View) v.getParent();
            }
        }
        throw new AssertionError("no tab " + label);
    }

    private static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        // Sends a lone down event at point 1,1 in the view's own coordinates, with no up event
        // after it.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** Scrolls the list to its last row and lets it come to rest, as a fling ends. */
    private static void scrollToEnd(ListView list) {
        // setSelection alone does not report the scroll ending, so once the last row is visible
        // the idle state is passed to the RefreshListView by hand, which is what triggers the next
        // page.
        list.setSelection(list.getCount() - 1);
        StandIns.waitFor("the list's end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
        ((RefreshListView) list.getParent().getParent().getParent()).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private void assertOpens(Class<?> activity, String action, String extra, String value) {
        // Takes the next started intent, so each call consumes one; a null action asserts the
        // intent has none, and a null extra skips the extra check.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        if (extra != null) {
            assertEquals(value, intent.getStringExtra(extra));
        }
    }
}
