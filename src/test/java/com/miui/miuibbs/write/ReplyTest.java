/*
 * Robolectric tests of replying inside a topic reached from the forum tab's row "Favourite apps
 * this month". The reply bar, on the topic screen or on a post's detail screen, is filled in and
 * sent. send() waits for the bar to clear and then runs the SyncService intents. The ForumServer
 * store is checked for the new post's topic, ppid, counts and uploads, and the screens are polled
 * until the new text appears. openTopic and openDetail wait until BOBS_REPLY and the topic subject
 * are both shown; list and position find rows by text on either screen.
 */
package com.miui.miuibbs.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.business.postdetail.PostDetailActivity;
import com.miui.miuibbs.testing.Posting;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.testing.WriteScreens;
import com.miui.miuibbs.ui.ImagePickerActivity;
import com.miui.miuibbs.widget.RefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Replies from a topic's reply bar: to the topic, to one of its posts, and comments in a post's detail. */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest extends WriteScreens {

    /**
     * A reply the topic shows when it opens. openTopic and openDetail wait for it, and comments on
     * it are stored with ppid 40016.
     */
    private static final String BOBS_REPLY = "Reply 1 to: Favourite apps this month";

    @Test
    public void aReplyWithAPictureShowsInTheTopic() {
        ForumViewActivity topic = openTopic();
        View bar = topic.findViewById(R.id.reply_layout);
        bar.findViewById(R.id.text_hint).performClick();
        ((EditText) bar.findViewById(R.id.edit_text)).setText("Me too!");
        bar.findViewById(R.id.attach_image).performClick();
        AbsListView grid = bar.findViewById(R.id.grid_view);
        // Position 0 of the bar's picture grid starts the image picker. Its result is delivered by
        // hand, with the picked path in image_list.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent picker = shadowOf(topic).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>(List.of(Posting.picture("cat.png").getPath()));
        shadowOf(topic).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("image_list", picked));
        // Once one picture comes back, the grid holds 2 entries.
        assertEquals(2, grid.getCount());

        assertEquals(List.of("post_reply"), send(bar));
        JsonObject reply = server.find("posts", "message", "Me too!");
        // The reply is stored in topic 1011 under the author, and the topic's reply count becomes
        // 3. The picture becomes an upload record matched by pid, whose url is the reply's first
        // image.
        assertEquals(List.of("1011", "alice", "3"), List.of(reply.get("tid").getAsString(), reply.get("author").getAsString(),
                server.find("topics", "tid", "1011").get("replies").getAsString()));
        assertEquals(server.find("uploads", "pid", reply.get("pid").getAsString()).get("url"), reply.getAsJsonArray("images").get(0));
        // Waits for a row on the topic screen that has the author and ends with the reply text.
        StandIns.waitFor("the reply in the topic", () -> Screens.describe(topic).stream().anyMatch(r -> r.contains("alice") && r.endsWith("Me too!")));
    }

    @Test
    public void aReplyShowsWhenTheHotRepliesWereGoneAtTheLastRefresh() {
        // Gives post 40016 two likers, 20002 and 20003, before the topic first loads.
        JsonArray likers = new JsonArray();
        likers.add("20002");
        likers.add("20003");
        server.find("posts", "pid", "40016").add("likers", likers);
        ForumViewActivity topic = openTopic();
        // Once the topic is shown, posts 40016 and 40017 are removed from the store, so the next
        // refresh returns neither of them.
        server.array("posts").remove(server.find("posts", "pid", "40016"));
        server.array("posts").remove(server.find("posts", "pid", "40017"));
        ((RefreshListView) topic.findViewById(R.id.refresh_listview)).onRefreshBegin(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        StandIns.waitFor("the topic with no replies", () -> !Screens.describe(topic).toString().contains(BOBS_REPLY));

        View bar = topic.findViewById(R.id.reply_layout);
        bar.findViewById(R.id.text_hint).performClick();
        ((EditText) bar.findViewById(R.id.edit_text)).setText("First!");
        // A reply sent into the emptied topic must still appear in it.
        assertEquals(List.of("post_reply"), send(bar));
        StandIns.waitFor("the reply in the topic", () -> Screens.describe(topic).stream().anyMatch(r -> r.contains("alice") && r.endsWith("First!")));
    }

    @Test
    public void aReplyToAPostIsACommentShownInThatPostsDetail() {
        ForumViewActivity topic = openTopic();
        ListView posts = list(topic);
        // Taps the reply button inside BOBS_REPLY's row, built fresh from the adapter. The bar's
        // hint then names that post's author.
        posts.getAdapter().getView(position(posts, BOBS_REPLY), null, posts).findViewById(R.id.flReply).performClick();
        View bar = topic.findViewById(R.id.reply_layout);
        assertEquals(app.getString(R.string.reply_post_hint, "bob"), ((EditText) bar.findViewById(R.id.edit_text)).getHint().toString());
        ((EditText) bar.findViewById(R.id.edit_text)).setText("Which ones?");
        assertEquals(List.of("post_reply"), send(bar));
        // Stored as a comment on the post: its ppid is 40016.
        assertEquals("40016", server.find("posts", "message", "Which ones?").get("ppid").getAsString());

        PostDetailActivity detail = openDetail(topic);
        // In the detail screen the comment must come after BOBS_REPLY. position gives -1 while a
        // text is missing, so if both are missing the condition -1 > -1 stays false and the wait
        // goes on.
        StandIns.waitFor("the comment", () -> position(list(detail), "Which ones?") > position(list(detail), BOBS_REPLY));
    }

    @Test
    public void commentsOnAReplyAndOnItsCommentsFromThePostDetail() {
        PostDetailActivity detail = openDetail(openTopic());
        View bar = detail.findViewById(R.id.replyLayout);
        bar.findViewById(R.id.text_hint).performClick();
        // With the bar open and its text empty, the send button (button3) is disabled.
        assertFalse(bar.findViewById(android.R.id.button3).isEnabled());
        ((EditText) bar.findViewById(R.id.edit_text)).setText("Good list.");
        assertEquals(List.of("post_reply"), send(bar));
        StandIns.waitFor("the comment", () -> Screens.describe(detail).toString().contains("Good list."));

        // Tapping the comment's row aims the next reply at that comment. It is still stored with
        // ppid 40016, the post's id, not the comment's.
        list(detail).performItemClick(null, position(list(detail), "Good list."), 0);
        ((EditText) bar.findViewById(R.id.edit_text)).setText("Thanks!");
        assertEquals(List.of("post_reply"), send(bar));
        StandIns.waitFor("the second comment", () -> Screens.describe(detail).toString().contains("Thanks!"));
        assertEquals("40016", server.find("posts", "message", "Thanks!").get("ppid").getAsString());
    }

    /** The reply bar's send button; the SyncService intents it started, run. */
    private static List<String> send(View bar) {
        EditText text = bar.findViewById(R.id.edit_text);
        bar.findViewById(android.R.id.button3).performClick();
        // Waits for the edit text to empty, which marks the send as done, before the queued
        // SyncService intents are run.
        StandIns.waitFor("the reply sent", () -> text.getText().length() == 0);
        return Posting.runSyncService();
    }

    private ForumViewActivity openTopic() {
        // Index of the first row containing the subject. findFirst().get() throws if no row has
        // it, and the header count is added because headers take the first list positions.
        int row = rows().indexOf(rows().stream().filter(r -> r.contains("Favourite apps this month")).findFirst().get());
        forumList().performItemClick(null, forumList().getHeaderViewsCount() + row, 0);
        ForumViewActivity topic = Screens.open(home, ForumViewActivity.class);
        // list(topic) is null until the list view exists, so it is checked first. The subject view
        // found in the list must also read the topic's subject.
        StandIns.waitFor("the topic and its replies", () -> list(topic) != null && Screens.describe(topic).toString().contains(BOBS_REPLY)
                && ((TextView) list(topic).findViewById(R.id.subject)).getText().toString().equals("Favourite apps this month"));
        return topic;
    }

    private static PostDetailActivity openDetail(ForumViewActivity topic) {
        list(topic).performItemClick(null, position(list(topic), BOBS_REPLY), 0);
        PostDetailActivity detail = Screens.open(topic, PostDetailActivity.class);
        // The reply bar sends nothing until the topic is in: wait for its subject (hidden here) too.
        TextView subject = detail.findViewById(R.id.tvSubject);
        StandIns.waitFor("the post's detail", () -> Screens.describe(detail).toString().contains(BOBS_REPLY)
                && subject.getText().toString().equals("Favourite apps this month"));
        return detail;
    }

    private static ListView list(Activity screen) {
        // The detail screen and the topic screen give their RefreshListView different ids. The
        // result is null while that view is not in the layout.
        View list = screen.findViewById(screen instanceof PostDetailActivity ? R.id.refreshListView : R.id.refresh_listview);
        return list == null ? null : ((RefreshListView) list).getListView();
    }

    private static int position(ListView list, String text) {
        // Scans every position, building each item view from the adapter, and returns the first
        // whose texts include the exact string, or -1.
        for (int i = 0; i < list.getCount(); i++) {
            if (Screens.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }
}
