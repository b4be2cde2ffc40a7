/*
 * Robolectric tests for the private and public message screens of My space, run as the user that
 * SignedInSpaceTest signs in, against `server`. Each test opens a screen, then calls
 * Screens.runSyncService so the requests that screen queued reach the server. It then polls with
 * StandIns.waitFor until the lists, the server records or the BbsProvider tables match. The
 * helpers `count` and `query` read the provider tables, `page` finds a pager page's refresh list,
 * and `column` and `first` look inside rendered rows and view trees.
 */
package com.miui.miuibbs.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.R;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.Space;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.RefreshListView;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends SignedInSpaceTest {

    @Test
    public void aConversationOpensItsThreadWhereAMessageIsSentThatTheOtherUserThenHas() {
        MySpaceActivity space = Space.fromHome();
        // The sync runs before the message row is clicked, so the unread state is loaded by the
        // time the messages screen opens.
        Screens.runSyncService();
        Space.clickRow(space.findViewById(android.R.id.list), "message");
        MySpaceActivity messages = Screens.open(space, MySpaceActivity.class);
        Screens.runSyncService();
        ListView conversations = page(messages, R.id.page_one).getListView();
        // Conversations must appear in this order, bob then carol; the wait passes only on an
        // exact list match.
        StandIns.waitFor("the conversations", () -> column(conversations, R.id.author).equals(List.of("bob", "carol")));
        assertEquals(View.VISIBLE, messages.findViewById(R.id.private_msg_label).getVisibility());

        // Clicking position 0, bob's conversation, only records a start intent; the intent's toUid
        // is 102, and building an activity from that intent is what actually shows the thread.
        conversations.performItemClick(null, 0, 0);
        Intent open = Screens.started(messages, MySpaceActivity.class);
        assertEquals("102", open.getStringExtra("toUid"));
        MySpaceActivity thread = Robolectric.buildActivity(MySpaceActivity.class, open).setup().get();
        // `first` searches content_pane depth first, so the thread's list, text box and send
        // button are each the first view of that type found there.
        ListView said = first(thread.findViewById(R.id.content_pane), ListView.class);
        StandIns.waitFor("the thread", () -> column(said, R.id.message).equals(
                List.of("Are you coming to the camera meetup?", "Yes, see you on Saturday.")));
        first(thread.findViewById(R.id.content_pane), EditText.class).setText("Bring the wide lens.");
        first(thread.findViewById(R.id.content_pane), Button.class).performClick();
        // The count going from 2 to 3 shows that the sent message was appended; the new row at
        // index 2 is written by the signed-in user, alice.
        StandIns.waitFor("the sent message", () -> said.getCount() == 3);
        assertEquals("alice", column(said, R.id.author).get(2));

        // After signing in as bob and syncing, the newest conversation by dateline must carry the
        // text alice sent, which shows the message reached the other user's account.
        SignIn.as("20002", "bob-pass2");
        StandIns.waitFor("bob signed in", () -> "bob".equals(BbsAccountManager.getInstance(app).getMyInfo().getUsername()));
        Screens.runSyncService();
        StandIns.waitFor("bob's conversation", () -> "Bring the wide lens.".equals(query(BbsProvider.sPCUri, "message")));
    }

    @Test
    public void conversationPagesAppendAndAPullReplacesThemKeepingAnOpenedOneRead() {
        // Space.link opens the messages screen straight from its link, without going through My
        // space first.
        MySpaceActivity messages = Space.link("privateMessage").get();
        Screens.runSyncService();
        RefreshListView refresh = page(messages, R.id.page_one);
        ListView conversations = refresh.getListView();
        StandIns.waitFor("page 1", () -> Space.rows(conversations) == 2);
        // Two rounds of scrolling to the end, each followed by a sync, must leave page 2 appended
        // after page 1, giving three authors.
        for (int i = 0; i < 2; i++) {
            Space.scrollToEnd(refresh);
            Screens.runSyncService();
        }
        StandIns.waitFor("page 2 added", () -> column(conversations, R.id.author).equals(List.of("bob", "carol", "dave")));

        // Opening the first conversation must queue update_private_conversation; the server then
        // stores new as 0 on pm 9002.
        conversations.performItemClick(null, 0, 0);
        Screens.started(messages, MySpaceActivity.class);
        assertTrue(Screens.runSyncService().contains("update_private_conversation"));
        StandIns.waitFor("the read mark", () -> "0".equals(server.find("pms", "pmid", "9002").get("new").getAsString()));
        // A pull replaces the three rows with page 1 again (2 rows), and the first row's
        // conversation_label stays GONE, so the read mark outlives the refresh.
        Space.pull(refresh);
        Screens.runSyncService();
        StandIns.waitFor("page 1 again", () -> Space.rows(conversations) == 2);
        assertEquals(View.GONE, conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.conversation_label).getVisibility());
    }

    @Test
    public void thePublicPageMarksItsMessagesRead() {
        MySpaceActivity messages = Space.link("privateMessage").get();
        Screens.runSyncService();
        // page_two holds the public messages; public_msg_label stays visible while any of them is
        // unread.
        ListView notices = page(messages, R.id.page_two).getListView();
        StandIns.waitFor("the public messages", () -> Space.rows(notices) == 2
                && messages.findViewById(R.id.public_msg_label).getVisibility() == View.VISIBLE);
        // Clicking text2 makes the next sync run update_public_message, which adds uid 101 to
        // readBy on group message 8003.
        messages.findViewById(android.R.id.text2).performClick();
        assertTrue(Screens.runSyncService().contains("update_public_message"));
        StandIns.waitFor("the read mark", () -> server.find("grouppms", "id", "8003").get("readBy").toString().contains("101"));
        Space.pull(page(messages, R.id.page_two));
        Screens.runSyncService();
        StandIns.waitFor("all read", () -> messages.findViewById(R.id.public_msg_label).getVisibility() == View.GONE);
    }

    @Test
    public void anAccountChangeWipesTheOldAccountsMessagesAndFetchesTheNewOnes() {
        // No screen is opened here; the sync alone fills the provider with alice's 2 conversations
        // and 3 notifications.
        Screens.runSyncService();
        StandIns.waitFor("alice's messages", () -> count(BbsProvider.sPCUri) == 2 && count(BbsProvider.sNotifyUri) == 3);
        SignIn.as("20002", "bob-pass2");
        StandIns.waitFor("bob signed in", () -> "bob".equals(BbsAccountManager.getInstance(app).getMyInfo().getUsername()));
        // Both tables must be emptied by the account change alone, before any sync runs for bob.
        StandIns.waitFor("the old messages wiped", () -> count(BbsProvider.sPCUri) == 0 && count(BbsProvider.sNotifyUri) == 0);
        Screens.runSyncService();
        StandIns.waitFor("bob's messages", () -> count(BbsProvider.sPCUri) == 1 && count(BbsProvider.sNotifyUri) == 1);
        assertEquals("alice replied to your topic Battery tips for the Phone 4", query(BbsProvider.sNotifyUri, "note"));
        // The push account list must follow the sign-in, holding 20002 and no longer 20001.
        assertTrue(MiPushClient.getAllUserAccount(app).contains("20002"));
        assertFalse(MiPushClient.getAllUserAccount(app).contains("20001"));
    }

    /**
     * The cursor is closed by try-with-resources; the table is queried with no selection, so the
     * result is its whole row count.
     */
    private int count(android.net.Uri uri) {
        try (android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Sorting by dateline DESC makes this the newest row's value; it returns null when the cursor
     * is null or empty.
     */
    private String query(android.net.Uri uri, String column) {
        try (android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, "dateline DESC")) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /**
     * Each pager page keeps its list inside a view with id refresh_listview, so the page id picks
     * which list is returned.
     */
    private static RefreshListView page(MySpaceActivity messages, int page) {
        return messages.findViewById(page).findViewById(R.id.refresh_listview);
    }

    /** The text of one view of every row. */
    private static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Space.rows(list); i++) {
            // Adapter positions are shifted by the header count because ListView's adapter counts
            // header views, so i = 0 is the first real row.
            out.add(((TextView) list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * Pre-order depth-first search in which the root itself counts; it returns null when no view
     * of that type is found.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
