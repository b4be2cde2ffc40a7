/*
 * Drives SearchActivity against the StandIns forum server: search types a word and clicks the
 * search button, rows counts adapter items, title binds one row off screen to read its title, and
 * scrollToEnd brings the list to rest at its last row so the next page is asked for. The tests
 * cover results and the screens they open, order tabs with paging, a five-entry history that
 * outlives the activity, empty and topic-only queries, late pages of an earlier word, and a search
 * intent that carries a URL.
 */
package com.miui.miuibbs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.search.view.SearchActivity;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.StandIns;

import forumstub.ForumServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private Application app;
    private ForumServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
    }

    @Test
    public void searchIconOpensSearchWhichShowsTopicsAndForumsThatOpenTheirScreens() {
        BbsActivity home = Robolectric.buildActivity(BbsActivity.class).setup().get();
        // On the home screen image_action_view is the search icon; the intent it starts is used to
        // build SearchActivity.
        home.findViewById(R.id.image_action_view).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        search(search, "phone");
        RecyclerView list = search.findViewById(android.R.id.list);
        GridView forums = search.findViewById(R.id.search_result_grid);
        // For "phone" the server answers three topics and two forums; the two lists fill
        // separately, so the wait covers both counts.
        StandIns.waitFor("the results", () -> rows(list) == 3 && forums.getCount() == 2);
        assertEquals(List.of("Phone 4", "Phone Note 3"), Screens.texts(forums));
        assertEquals("Phone 4 update 7.2 is out", title(list, 0));
        assertEquals(View.GONE, search.findViewById(R.id.search_main_layout).getVisibility());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertOpens(search, "show_topic", "tid", "1007");
        // performItemClick with a null view picks the second forum, Phone Note 3, by position; its
        // intent must carry fid 600.
        forums.performItemClick(null, 1, 0);
        assertOpens(search, "show_topic_list", "fid", "600");
    }

    @Test
    public void eachTabHasItsOrderAndLoadsTheNextPageAtTheListsEnd() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search(search, "e");
        RecyclerView list = search.findViewById(android.R.id.list);
        // The one-letter word matches more topics than a page holds, so page one is full at 10
        // rows.
        StandIns.waitFor("page 1", () -> rows(list) == 10);
        assertEquals("Wi-Fi drops at night", title(list, 0));

        ViewGroup tabs = search.findViewById(R.id.tabview);
        assertEquals(List.of("All", "Most replies", "Most views", "Newest"), Screens.texts(tabs));
        // Tab 1 is Most replies; switching reorders the results and loads that order's own first
        // page.
        tabs.getChildAt(1).performClick();
        StandIns.waitFor("the most replied", () -> rows(list) == 10 && "Dual SIM setup on the Note 3".equals(title(list, 0)));
        scrollToEnd(list);
        // The second page adds only two rows, 10 + 2 = 12, fewer than the requested length of 10,
        // so it is the last page.
        StandIns.waitFor("page 2 added", () -> rows(list) == 12);
        assertEquals("Welcome to the forum", title(list, 11));
        // The logged request shows paging by offset: the second page starts at offset 10 with
        // length 10 in the replies order.
        assertTrue(server.log().contains("GET api.forum.example/app/search/search?query=e&searchType=0&orderBy=replies&offset=10&length=10&device=1"));
        scrollToEnd(list);
        // A further scroll to the end after the short last page asks for nothing, so the count
        // stays 12.
        assertEquals(12, rows(list));

        tabs.getChildAt(0).performClick();
        // Asserted without a wait: going back to All shows its earlier first row as soon as the
        // tab is clicked.
        assertEquals("Wi-Fi drops at night", title(list, 0));
        tabs.getChildAt(3).performClick();
        StandIns.waitFor("the newest", () -> rows(list) == 10 && server.log().stream().anyMatch(r -> r.contains("orderBy=dateline")));
        // Exactly two replies requests, pages one and two, so switching to All and then Newest
        // never fetched the replies order again.
        assertEquals(2, server.log().stream().filter(r -> r.contains("orderBy=replies")).count());
    }

    @Test
    public void recordsKeepTheFiveNewestSearchesFirstAndSearchAgain() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TextView field = search.findViewById(R.id.search_textview);
        // Seven searches with b repeated, history newest first: after e it is e d c b a, the
        // second b moves to the front giving b e d c a, and f pushes a out, leaving f b e d c.
        for (String key : new String[] {"a", "b", "c", "d", "e", "b", "f"}) {
            field.setText(key);
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            search.onBackPressed();
        }
        ViewGroup records = search.findViewById(R.id.search_record_view);
        assertEquals(List.of("f", "b", "e", "d", "c"), Screens.texts(records));
        assertFalse(search.isFinishing());

        // A new activity shows the same five entries, so the history is stored beyond one activity
        // instance.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ViewGroup kept = again.findViewById(R.id.search_record_view);
        assertEquals(List.of("f", "b", "e", "d", "c"), Screens.texts(kept));
        // Removing entry 2 (e) leaves f b d c; clicking entry 3 (c) then fills the field, moves c
        // to the front and searches for it.
        kept.getChildAt(2).findViewById(R.id.search_record_remove).performClick();
        kept.getChildAt(3).performClick();
        assertEquals("c", ((TextView) again.findViewById(R.id.search_textview)).getText().toString());
        assertEquals(List.of("c", "f", "b", "d"), Screens.texts(kept));
        RecyclerView list = again.findViewById(android.R.id.list);
        StandIns.waitFor("the results for c", () -> rows(list) == 10);
        again.onBackPressed();
        kept.getChildAt(0).performClick();
        StandIns.waitFor("the results for c again", () -> rows(list) == 10);

        again.findViewById(R.id.clean_record).performClick();
        assertEquals(0, kept.getChildCount());
    }

    @Test
    public void emptyQueryDoesNothingAndATopicOnlyMatchHidesTheForums() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Taken before any search so searches counts only the search requests answered from here
        // on.
        List<String> answered = Screens.answered();
        search(search, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.warning_field_empty, app.getString(R.string.search_word)), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_main_layout).getVisibility());
        // An empty word is refused before it is searched or recorded, so the history stays empty.
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.search_record_view)).getChildCount());

        search(search, "battery");
        RecyclerView list = search.findViewById(android.R.id.list);
        // Each search counts as two answered search requests, so 2 means the battery search is
        // fully answered before its rows are read.
        StandIns.waitFor("both answers", () -> searches(answered) == 2);
        assertEquals(1, rows(list));
        // When only topics match, the forum grid's parent is hidden, not just the grid.
        assertEquals(View.GONE, ((View) search.findViewById(R.id.search_result_grid).getParent()).getVisibility());

        search(search, "nothing like this");
        StandIns.waitFor("no results", () -> searches(answered) == 4 && rows(list) == 0);
    }

    @Test
    public void aNewSearchAppendsNoPageOfThePreviousWord() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search(search, "e");
        RecyclerView list = search.findViewById(android.R.id.list);
        StandIns.waitFor("page 1 of e", () -> rows(list) == 10);
        // A new word while page one of e is shown must replace the rows; a late second page of e
        // must not be added to phone's three.
        search(search, "phone");
        StandIns.waitFor("the results for phone", () -> rows(list) == 3);
        scrollToEnd(list);
        StandIns.waitFor("the search at rest", StandIns::settled);
        assertEquals(3, rows(list));
    }

    @Test
    public void searchIntentWithAUrlOpensIt() {
        // A search intent whose data is a forum URL makes BbsActivity open that topic instead of
        // searching.
        Intent intent = new Intent(Intent.ACTION_SEARCH, Uri.parse("http://forum.example/forum.php?tid=1003")).setClass(app, BbsActivity.class);
        BbsActivity home = Robolectric.buildActivity(BbsActivity.class, intent).setup().get();
        assertOpens(home, "show_topic", "tid", "1003");
    }

    private static void search(SearchActivity search, String key) {
        ((TextView) search.findViewById(R.id.search_textview)).setText(key);
        search.findViewById(R.id.search_btn).performClick();
    }

    private static long searches(List<String> answered) {
        return answered.stream().filter(u -> u.contains("/app/search/search?")).count();
    }

    private static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private static String title(RecyclerView list, int position) {
        SearchRecyclerAdapter adapter = (SearchRecyclerAdapter) list.getAdapter();
        // A fresh holder bound here reads the title at any position, including rows not laid out;
        // view type 0 is used for every row.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder((SearchRecyclerAdapter.SearchViewHolder) row, position);
        return ((TextView) row.itemView.findViewById(R.id.topic_title)).getText().toString();
    }

    /** Scrolls to the last row and lets the list settle there, as a fling ends. */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(rows(list) - 1);
        // scrollToPosition only requests a layout, so the wait lasts until the last row's holder
        // exists.
        StandIns.waitFor("the list's end", () -> list.findViewHolderForAdapterPosition(rows(list) - 1) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A one-pixel smooth scroll takes the list through a scroll and back to SCROLL_STATE_IDLE,
        // the state change a fling ends with.
        list.smoothScrollBy(0, 1);
        StandIns.waitFor("the list at rest", () -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }

    private static void assertOpens(android.app.Activity from, String action, String extra, String value) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ForumViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        assertEquals(value, intent.getStringExtra(extra));
    }
}
