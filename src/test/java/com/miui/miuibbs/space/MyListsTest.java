/*
 * Robolectric tests for the user's own topic, post, like and favourite lists, and for another
 * user's home page and lists. The lists live in a pager whose four pages are found through PAGES;
 * `list` gets a page's ListView and `titles` reads the first text of each row. Each screen is
 * opened with a click, synced with Screens.runSyncService, and then polled with StandIns.waitFor
 * until the rows load. Paging is tested by scrolling to the end (another page is appended) and
 * pulling (page 1 comes back).
 */
package com.miui.miuibbs.space;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.MyPrivateMessageFragment;
import com.miui.miuibbs.R;
import com.miui.miuibbs.myspace.HisForumActivity;
import com.miui.miuibbs.myspace.HomePageActivity;
import com.miui.miuibbs.myspace.MyForumActivity;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.Space;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.RefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyListsTest extends SignedInSpaceTest {

    /**
     * Pager index 0 to 3 maps to the page view ids; `list` indexes this array, so only indexes 0
     * to 3 are valid.
     */
    private static final int[] PAGES = {R.id.page_one, R.id.page_two, R.id.page_three, R.id.page_four};

    @Test
    public void myListsShowTopicsPostsLikesAndFavouritesPageByPage() {
        MySpaceActivity space = Space.fromHome();
        Screens.runSyncService();
        // The favourites entry opens the lists screen already on pager item 3.
        space.findViewById(R.id.favourite_topic).performClick();
        MyForumActivity lists = Screens.open(space, MyForumActivity.class);
        assertEquals(3, ((ViewPager) lists.findViewById(R.id.view_pager)).getCurrentItem());
        Screens.runSyncService();
        // All four lists load together, so the wait checks for 2 rows on every page before any
        // titles are compared.
        StandIns.waitFor("the four lists", () -> Space.rows(list(lists, 3)) == 2 && Space.rows(list(lists, 0)) == 2
                && Space.rows(list(lists, 1)) == 2 && Space.rows(list(lists, 2)) == 2);
        // Page 3 holds the favourites, page 2 the likes and page 1 the posts, each titled as
        // shown.
        assertEquals(List.of("Phone 4 update 7.2 is out", "Battery tips for the Phone 4"), titles(list(lists, 3)));
        assertEquals(List.of("Favourite apps this month", "Pad keyboard shortcuts"), titles(list(lists, 2)));
        assertEquals(List.of("Reply 1 to: Wi-Fi drops at night", "Reply 2 to: Favourite apps this month"), titles(list(lists, 1)));

        // Tapping the first favourite starts ForumViewActivity for topic 1007.
        list(lists, 3).performItemClick(null, 0, 0);
        Intent topic = Screens.started(lists, ForumViewActivity.class);
        assertEquals("1007", topic.getStringExtra("tid"));

        // The my_forum entry opens on page 0, the topics list, where paging is then checked: 2
        // rows, 3 after scrolling to the end, and back to 2 after a pull.
        space.findViewById(R.id.my_forum).performClick();
        MyForumActivity mine = Screens.open(space, MyForumActivity.class);
        Screens.runSyncService();
        RefreshListView topics = mine.findViewById(R.id.page_one).findViewById(R.id.refresh_listview);
        StandIns.waitFor("page 1", () -> Space.rows(topics.getListView()) == 2);
        Space.scrollToEnd(topics);
        Screens.runSyncService();
        StandIns.waitFor("page 2 added", () -> Space.rows(topics.getListView()) == 3);
        assertEquals(List.of("Weekend photo contest", "Show us your home screen", "Welcome to the forum"), titles(topics.getListView()));
        Space.pull(topics);
        Screens.runSyncService();
        StandIns.waitFor("page 1 again", () -> Space.rows(topics.getListView()) == 2);
    }

    @Test
    public void anotherUsersHomePageShowsTheProfileTheirListsAndAChat() {
        MySpaceActivity messages = Space.link("privateMessage").get();
        Screens.runSyncService();
        ListView conversations = ((RefreshListView) messages.findViewById(R.id.page_one).findViewById(R.id.refresh_listview)).getListView();
        StandIns.waitFor("the conversations", () -> Space.rows(conversations) == 2);
        // Tapping the avatar in bob's conversation row opens his home page; content1 shows his
        // signature and content2 his place joined by spaces.
        conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.author_avatar).performClick();
        HomePageActivity home = Screens.open(messages, HomePageActivity.class);
        StandIns.waitFor("bob's profile", () -> "bob".equals(text(home, R.id.name)));
        assertEquals("Battery nerd and pad user.", text(home, R.id.content1));
        assertEquals("Guangdong Shenzhen China", text(home, R.id.content2));

        // my_topic opens HisForumActivity, where page 0 lists bob's 2 topics and page 2 his 1 row.
        home.findViewById(R.id.my_topic).performClick();
        HisForumActivity his = Screens.open(home, HisForumActivity.class);
        Screens.runSyncService();
        StandIns.waitFor("bob's lists", () -> Space.rows(his(his, 0)) == 2 && Space.rows(his(his, 2)) == 1);
        assertEquals(List.of("Dual SIM setup on the Note 3", "Pad keyboard shortcuts"), titles(his(his, 0)));
        assertEquals(List.of("Welcome to the forum"), titles(his(his, 2)));

        // title3 starts a chat: a MySpaceActivity with toUid 102 whose content pane holds
        // MyPrivateMessageFragment.
        home.findViewById(R.id.title3).performClick();
        MySpaceActivity chat = Screens.open(home, MySpaceActivity.class);
        assertEquals("102", chat.getIntent().getStringExtra("toUid"));
        assertEquals(MyPrivateMessageFragment.class, chat.getFragmentManager().findFragmentById(R.id.content_pane).getClass());
    }

    private static ListView list(Activity lists, int page) {
        return ((RefreshListView) lists.findViewById(PAGES[page]).findViewById(R.id.refresh_listview)).getListView();
    }

    /**
     * HisForumActivity uses the same page ids as MyForumActivity, so it reuses `list`.
     */
    private static ListView his(HisForumActivity his, int page) {
        return list(his, page);
    }

    /**
     * Unlike MessagesTest's column, no header offset is added; row i is read straight from adapter
     * position i.
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Space.rows(list); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
