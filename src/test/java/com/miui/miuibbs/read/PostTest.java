/*
 * Checks the two ways a single post is read. A link carrying both tid and pid opens
 * ForumViewActivity on a PostViewFragment that shows the post with its topic, and tapping the
 * topic opens the full topic. Tapping a reply in a topic opens PostDetailActivity, which lists the
 * reply with its comments and sends the reader's like to the server. start keeps the server in a
 * field so the like test can read the stored post back, and signOut clears the sign-in after each
 * test.
 */
package com.miui.miuibbs.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.ListView;

import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.PostViewFragment;
import com.miui.miuibbs.R;
import com.miui.miuibbs.TopicViewFragment;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.business.postdetail.PostDetailActivity;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.testing.Browser;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.RefreshListView;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** A single post (forum.php?tid=&pid=) and a reply's detail with its comments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PostTest {

    private Application app;
    /**
     * Set in start and used to read what the server stored after a like.
     */
    private ForumServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void signOut() {
        SignIn.nobody();
    }

    @Test
    public void aPostLinkShowsThePostUnderItsTopicWhichOpensTheTopic() {
        ForumViewActivity post = Browser.open("http://forum.example/forum.php?tid=1002&pid=40002", ForumViewActivity.class);
        assertTrue(post.getFragmentManager().findFragmentById(R.id.content_pane) instanceof PostViewFragment);
        View progress = post.findViewById(android.R.id.progress);
        // The progress view hides once both the post and its topic have loaded, so the text check
        // below sees the whole screen.
        StandIns.waitFor("the post and its topic", () -> !progress.isShown());
        // The failure message lists every text on the screen. The last expected text is the
        // post-view format string filled with 3.
        assertTrue(Screens.texts(post).toString(), Screens.texts(post).containsAll(List.of("Reply 2 to: Battery tips for the Phone 4", "alice",
                "Battery tips for the Phone 4", "bob", app.getString(R.string.fragment_post_view, "3"))));

        // Tapping the topic block must open a new ForumViewActivity, this time on a
        // TopicViewFragment.
        post.findViewById(R.id.topic_info_view).performClick();
        ForumViewActivity topic = Screens.open(post, ForumViewActivity.class);
        assertTrue(topic.getFragmentManager().findFragmentById(R.id.content_pane) instanceof TopicViewFragment);
    }

    @Test
    public void tappingAReplyShowsItWithItsCommentsAndTheReaderLikesIt() {
        SignIn.as("20001", "alice-pass1");
        ForumViewActivity topic = Browser.open("http://forum.example/forum.php?tid=1002", ForumViewActivity.class);
        ListView replies = ((RefreshListView) topic.findViewById(R.id.refresh_listview)).getRefreshableView();
        // position returns -1 until the reply has a row, so this waits for the replies to arrive.
        StandIns.waitFor("the replies", () -> position(replies, "40001") >= 0);
        int row = position(replies, "40001");
        // Passing a freshly built row with id 0 fires the list's item listener as a tap on that
        // row would.
        replies.performItemClick(replies.getAdapter().getView(row, null, replies), row, 0);
        PostDetailActivity detail = Screens.open(topic, PostDetailActivity.class);
        // The detail screen is started with its mode extra set to common.
        assertEquals("common", detail.getIntent().getStringExtra("mode"));

        ListView comments = ((RefreshListView) detail.findViewById(R.id.refreshListView)).getRefreshableView();
        // Waits until the list holds more than three rows before reading its texts.
        StandIns.waitFor("the reply and its comments", () -> comments.getAdapter().getCount() > 3);
        List<String> shown = Screens.texts(comments);
        assertTrue(shown.toString(), shown.containsAll(List.of("carol", "Reply 1 to: Battery tips for the Phone 4",
                "bob", "Thanks, that helped.", "dave", "Same here.")));

        detail.findViewById(R.id.postInfoView).findViewById(R.id.likeImageView).performClick();
        // The like counts once the server's record of post 40001 lists "101", the forum uid the
        // server gives the signed-in account.
        StandIns.waitFor("the like", () -> server.find("posts", "pid", "40001").getAsJsonArray("likers").toString().contains("\"101\""));
    }

    /**
     * Returns the first row whose item is a Post with this pid, or -1.
     */
    private static int position(ListView list, String pid) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Post && pid.equals(((Post) item).pid)) {
                return i;
            }
        }
        return -1;
    }
}
