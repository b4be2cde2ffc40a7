/*
 * Exercises the topic screen opened from a topic link. It covers the first post and its paged
 * replies, votes, feedback forms, like, favourite, report, delete, share, copy, sort order,
 * refusals and a signed-out like. Every test calls open first; open keeps the activity and its
 * list in screen and list and waits until loading ends. replies, row and scrollToEnd read and
 * drive that list, while menu, choose and dialogList reach the action menu and the dialogs it
 * leads to. Results are checked on screen and in the server's stored JSON or request log, and
 * signOut resets the sign-in and both share SDK flags.
 */
package com.miui.miuibbs.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.TopicViewFragment;
import com.miui.miuibbs.activity.ShareWeiboActivity;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.testing.Browser;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.FirstPostView;
import com.miui.miuibbs.widget.RefreshListView;
import com.miui.miuibbs.widget.UrlImageView;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xiaomi.passport.ui.AddAccountActivity;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A topic opened from a forum.php?tid= link, and what a reader does on it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TopicTest {

    private Application app;
    /**
     * Set in start; tests add posts to it and read back stored records and the request log.
     */
    private ForumServer server;
    /**
     * screen and list are set by open; the helpers that read them need open to have run.
     */
    private ForumViewActivity screen;
    private ListView list;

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
        // The share test turns these flags on; resetting them keeps the next test on the chooser
        // path.
        WXAPIFactory.setWXAppInstalled(false);
        WeiboShareSDK.setWeiboAppInstalled(false);
    }

    @Test
    public void topicShowsItsFirstPostAndItsRepliesPagedAtTheListEnd() {
        // Eleven extra replies overfill the first page of ten, so reaching the list end must load
        // another page.
        addReplies("1007", 11);
        open("1007");
        FirstPostView first = (FirstPostView) list.getAdapter().getView(0, null, list);
        // The first post counts as ready once its message has three texts and its view includes
        // Phone 4.
        StandIns.waitFor("the first post", () -> Screens.texts(first.getMessage()).size() == 3 && Screens.texts(first).contains("Phone 4"));
        assertTrue(Screens.texts(first).toString(), Screens.texts(first).containsAll(List.of("carol", "Phone 4 update 7.2 is out", "alice: When does 7.2 come?",
                "What changed in update 7.2.", "notes-7.2.txt", "Phone 4")));
        assertEquals(2, images(first.getMessage()).size());
        ImageView avatar = first.findViewById(R.id.author_avatar);
        // The avatar has loaded once its drawable no longer comes from the placeholder resource;
        // the log check shows it was fetched for uid 103.
        StandIns.waitFor("the author's avatar", () -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.avatar_placeholder);
        assertTrue(server.log().contains("GET api.forum.example/app/user/useravatar?uid=103"));
        // Topic 1007 has neither a vote nor a feedback form, so neither view exists on the screen.
        assertEquals(null, screen.findViewById(R.id.vote_option_group));
        assertEquals(null, screen.findViewById(R.id.description));
        // Newest first: the added replies run from More news 0 to More news 10, so the first page
        // starts with 10 and 9 and holds ten replies.
        assertEquals(List.of("More news 10", "More news 9"), replies().subList(0, 2));
        assertEquals(10, replies().size());

        scrollToEnd();
        // The next page brings More news 0 and the topic's two older replies, 13 in all; reverse=1
        // in the request keeps the newest-first order.
        StandIns.waitFor("the next page", () -> replies().size() == 13);
        assertEquals(List.of("More news 0", "Reply 2 to: Phone 4 update 7.2 is out", "Reply 1 to: Phone 4 update 7.2 is out"),
                replies().subList(10, 13));
        assertTrue(server.log().contains("GET api.forum.example/app/forum/postlist?tid=1007&ppid=0&lastposition=5&limit=10&reverse=1"));
    }

    @Test
    public void aVoteShowsItsOptionsAndTakesTheSignedInUsersChoice() {
        SignIn.as("20001", "alice-pass1");
        // answered fills with the URLs of answered requests, so the test can wait for the vote
        // check instead of polling the view.
        List<String> answered = Screens.answered();
        open("1006");
        ViewGroup vote = screen.findViewById(R.id.vote_option_group);
        StandIns.waitFor("the user's votes", () -> answered.contains("https://api.forum.example/app/vote/votecheck?tid=1006"));
        assertEquals(2, vote.getChildCount());
        assertTrue(Screens.texts(vote).containsAll(List.of("Ctrl+Space", "Alt+Tab")));
        // Picks the second option, which the server then stores as [2] for uid 101.
        vote.getChildAt(1).performClick();
        screen.findViewById(R.id.submit).performClick();
        StandIns.waitFor("the vote's answer", () -> app.getString(R.string.vote_success_info).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[2]", voters("1006").get("101").toString());
        // Once voted, the chosen option's text gains the voted hint.
        assertTrue(Screens.texts(vote).contains("Alt+Tab" + app.getString(R.string.voted_hint)));
    }

    @Test
    public void aFeedbackTopicShowsTheAnswersOfItsForm() {
        open("1004");
        View feedback = screen.findViewById(R.id.description);
        // Waits for the description's parent to show all six answers, then checks them in form
        // order.
        StandIns.waitFor("the feedback block", () -> Screens.texts((View) feedback.getParent()).size() == 6);
        assertEquals(List.of("Phone 4", "V8.2.1", "Stable", "Always", "The clock stops after the update.", "Every time."),
                Screens.texts((View) feedback.getParent()));
    }

    @Test
    public void likeAndFavouriteShowTheirNewState() {
        SignIn.as("20001", "alice-pass1");
        List<String> answered = Screens.answered();
        open("1002");
        View like = screen.findViewById(R.id.reply_layout).findViewById(R.id.ivLikeIcon);
        // The initial like and favourite state is read only after both state requests have been
        // answered.
        StandIns.waitFor("the like and favourite state", () -> answered.containsAll(List.of(
                "https://api.forum.example/app/forum/getlike", "https://api.forum.example/app/forum/getfavorate")));
        assertFalse(like.isActivated());
        // The menu offers to remove the favourite, so the topic starts out as a favourite.
        assertEquals(app.getString(R.string.disfavorite_topic), menu().getMenu().findItem(R.id.favourite_topic).getTitle());

        // button1 inside the reply bar is the like button; the server's like count for the topic
        // then goes to 6.
        screen.findViewById(R.id.reply_layout).findViewById(android.R.id.button1).performClick();
        StandIns.waitFor("the like", like::isActivated);
        assertEquals("6", topic("1002").get("likes").getAsString());
        // Choosing the favourite entry removes the favourite, so the menu title flips back and the
        // server's favourites no longer pair uid 101 with topic 1002.
        choose(R.id.favourite_topic);
        StandIns.waitFor("the favourite's answer", () -> app.getString(R.string.disfavorite_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.favorite_topic), menu().getMenu().findItem(R.id.favourite_topic).getTitle());
        assertFalse(server.array("favorites").toString().contains("{\"uid\":\"101\",\"tid\":\"1002\"}"));
    }

    @Test
    public void reportSendsTheChosenReason() {
        SignIn.as("20001", "alice-pass1");
        open("1002");
        choose(R.id.report_post);
        // Picks the first reason by position alone; no row view is passed.
        dialogList().performItemClick(null, 0, 0);
        StandIns.waitFor("the report's answer", () -> app.getString(R.string.report_post_success).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject report = server.array("reports").get(0).getAsJsonObject();
        // The stored report carries the topic id as both rid and tid, and the text of the spam
        // reason.
        assertEquals(List.of("101", "1002", "1002", app.getString(R.string.spam)),
                List.of(report.get("uid").getAsString(), report.get("rid").getAsString(), report.get("tid").getAsString(), report.get("message").getAsString()));
    }

    @Test
    public void theAuthorDeletesTheTopic() {
        SignIn.as("20001", "alice-pass1");
        open("1005");
        PopupMenu menu = menu();
        // Waits until the menu shows the delete entry before choosing it.
        StandIns.waitFor("the delete entry", () -> menu.getMenu().findItem(R.id.delete_topic).isVisible());
        choose(R.id.delete_topic);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // Deleting the topic finishes the screen, and the server no longer holds the topic.
        StandIns.waitFor("the topic closed", screen::isFinishing);
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(null, server.find("topics", "tid", "1005"));
    }

    @Test
    public void theAuthorDeletesTheirReply() {
        SignIn.as("20001", "alice-pass1");
        open("1002");
        // A long click on the reply's row opens its options dialog, whose last entry must read
        // Delete post.
        row("40002").performLongClick();
        AbsListView menu = dialogList();
        // The last entry's view is built so its text can be checked, then passed to the click.
        View delete = menu.getAdapter().getView(menu.getCount() - 1, null, menu);
        assertEquals(List.of("Delete post"), Screens.texts(delete));
        menu.performItemClick(delete, menu.getCount() - 1, 0);
        StandIns.waitFor("the reply gone", () -> !replies().contains("Reply 2 to: Battery tips for the Phone 4"));
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(null, server.find("posts", "pid", "40002"));
    }

    @Test
    public void shareGoesToTheChatAndMicroblogAppsWhenInstalledElseToTheChooser() {
        SignIn.as("20001", "alice-pass1");
        open("1002");
        choose(R.id.share);
        // With neither app installed, share starts the system chooser, whose inner intent carries
        // the topic's thread link.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("http://forum.example/thread-1002-1-1.html"));

        // Registering share activities for both packages and setting both SDK flags makes share
        // show its own dialog, with the chat app first and the microblog app second.
        install("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "image/*");
        install("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity", "text/plain");
        WXAPIFactory.setWXAppInstalled(true);
        WeiboShareSDK.setWeiboAppInstalled(true);
        // Clears earlier requests so the wait below sees only this share.
        WXAPIFactory.clearSentRequests();
        choose(R.id.share);
        AbsListView entries = dialogList();
        assertEquals(3, entries.getAdapter().getCount());
        entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
        StandIns.waitFor("the chat app's request", () -> !WXAPIFactory.getSentRequests().isEmpty());
        SendMessageToWX.Req toChat = (SendMessageToWX.Req) WXAPIFactory.getSentRequests().get(0);
        // The chat request carries the thread link as a web page object.
        assertEquals("http://forum.example/thread-1002-1-1.html", ((WXWebpageObject) toChat.message.mediaObject).webpageUrl);

        choose(R.id.share);
        AbsListView again = dialogList();
        again.performItemClick(again.getAdapter().getView(1, null, again), 1, 0);
        // Robolectric does not launch the started ShareWeiboActivity by itself, so the test builds
        // it from that intent and runs it through setup.
        ActivityController<ShareWeiboActivity> weibo = Robolectric.buildActivity(ShareWeiboActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        StandIns.waitFor("the microblog request", () -> !WeiboShareSDK.getSentRequests().isEmpty());
        BaseResponse done = new BaseResponse();
        done.errCode = 0;
        // A response with errCode 0, delivered as a new intent, must lead the server to record one
        // share of the thread link and the activity to finish.
        weibo.newIntent(done.toIntent(new Intent()));
        StandIns.waitFor("the share recorded", () -> server.array("shares").size() == 1);
        assertEquals("http://forum.example/thread-1002-1-1.html", server.array("shares").get(0).getAsJsonObject().get("url").getAsString());
        assertTrue(weibo.get().isFinishing());
    }

    @Test
    public void copyPutsTheTopicLinkOnTheClipboard() {
        open("1002");
        choose(R.id.copy_topic);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        // Copy puts the thread link, not the tid link used to open the topic, on the clipboard.
        assertEquals("http://forum.example/thread-1002-1-1.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void oldestFirstPagesByLastPositionUntilTheServerNamesNoNextPage() {
        addReplies("1002", 11);
        open("1002");
        int title = 0;
        // Skips rows until the first Post with itemType 2, the row that holds the sort button.
        while (!(list.getAdapter().getItem(title) instanceof Post) || ((Post) list.getAdapter().getItem(title)).itemType != 2) {
            title++;
        }
        list.getAdapter().getView(title, null, list).findViewById(R.id.btnSort).performClick();
        // After switching, the first page holds ten replies and starts with the oldest, Reply 1.
        StandIns.waitFor("the oldest first", () -> replies().size() == 10 && replies().get(0).equals("Reply 1 to: Battery tips for the Phone 4"));
        scrollToEnd();
        StandIns.waitFor("the last page", () -> replies().size() == 14);
        // The second page brings the list to 14, asked from lastposition 11 in ascending order
        // (reverse=0).
        assertTrue(server.log().contains("GET api.forum.example/app/forum/postlist?tid=1002&ppid=0&lastposition=11&limit=10&reverse=0"));
        long asked = server.log().stream().filter(r -> r.contains("/postlist?")).count();
        scrollToEnd();
        // A further scroll to the end must send no new postlist request, because the last answer
        // named no next page.
        assertEquals(asked, server.log().stream().filter(r -> r.contains("/postlist?")).count());
    }

    @Test
    public void refusalsShowTheForumsReason() {
        // The server has no topic 1999, so the screen shows the server's reason in its error hint.
        screen = Browser.open("http://forum.example/forum.php?tid=1999", ForumViewActivity.class);
        TextView hint = screen.findViewById(R.id.error_hint);
        StandIns.waitFor("the refusal", hint::isShown);
        assertEquals("The topic does not exist or was deleted", hint.getText().toString());

        SignIn.as("20001", "alice-pass1");
        open("1002");
        // Removing the topic after it is shown makes the report fail, and the toast must carry the
        // server's reason.
        server.array("topics").remove(topic("1002"));
        choose(R.id.report_post);
        dialogList().performItemClick(null, 0, 0);
        StandIns.waitFor("the report's refusal", () -> app.getString(R.string.report_post_failed, "There is nothing to report there")
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSignedOutReaderIsAskedToSignInToLike() {
        open("1002");
        screen.findViewById(R.id.reply_layout).findViewById(android.R.id.button1).performClick();
        Screens.started(screen, AddAccountActivity.class);
        // Signed out, the like button starts the account screen and no like request reaches the
        // server.
        assertTrue(server.log().stream().noneMatch(r -> r.contains("/app/forum/getlike") || r.contains("/app/forum/setlike")));
    }

    // ---- helpers ----

    private void addReplies(String tid, int count) {
        for (int i = 0; i < count; i++) {
            JsonObject reply = new JsonObject();
            // Pids start at 45000 and datelines rise by one per reply, so a higher index is a
            // newer reply; every one is by author 102.
            reply.addProperty("pid", String.valueOf(45000 + i));
            reply.addProperty("tid", tid);
            reply.addProperty("authorid", "102");
            reply.addProperty("author", "bob");
            reply.addProperty("dateline", 1700023000 + i);
            reply.addProperty("message", "More news " + i);
            server.array("posts").add(reply);
        }
    }

    private void open(String tid) {
        screen = Browser.open("http://forum.example/forum.php?tid=" + tid, ForumViewActivity.class);
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.content_pane) instanceof TopicViewFragment);
        list = ((RefreshListView) screen.findViewById(R.id.refresh_listview)).getRefreshableView();
        // Loading is done when the adapter holds more than one row and the info layout is hidden.
        StandIns.waitFor("the topic", () -> list.getAdapter().getCount() > 1 && !screen.findViewById(R.id.info_layout).isShown());
    }

    /** The replies' messages, in list order. */
    private List<String> replies() {
        List<String> out = new java.util.ArrayList<>();
        // Skips header and footer rows and keeps plain replies (itemType 0) that are not hot,
        // taking the first text of each freshly built row's message.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Post && ((Post) item).itemType == 0 && !((Post) item).isHot()) {
                List<String> texts = Screens.texts(list.getAdapter().getView(i, null, list).findViewById(R.id.message));
                out.add(texts.get(0));
            }
        }
        return out;
    }

    /** The list's row showing the reply, scrolled into view. */
    private View row(String pid) {
        int found = -1;
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // The last non-hot row with this pid is kept.
            if (item instanceof Post && pid.equals(((Post) item).pid) && !((Post) item).isHot()) {
                found = i;
            }
        }
        int position = found;
        list.setSelection(position);
        StandIns.waitFor("the row in view", () -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        // Child views are indexed from the first visible row, so the position is shifted by that
        // row.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static List<UrlImageView> images(ViewGroup group) {
        List<UrlImageView> out = new java.util.ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof UrlImageView) {
                out.add((UrlImageView) group.getChildAt(i));
            }
        }
        return out;
    }

    private void scrollToEnd() {
        list.setSelection(list.getCount() - 1);
        // Waits until the last row is visible, then sends the idle scroll state to the refresh
        // list by hand; that call is what makes the tests load the next page.
        StandIns.waitFor("the list's end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
        ((RefreshListView) screen.findViewById(R.id.refresh_listview)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The list a dialog shows (report reasons, share entries). */
    private static AbsListView dialogList() {
        // Takes the first list view in the latest dialog's window.
        return Screens.lists(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
    }

    /** The topic's action menu, as the action bar's menu icon shows it. */
    private PopupMenu menu() {
        // Every call clicks the menu icon again and returns the newest popup, so a menu read after
        // an action shows the new state.
        screen.findViewById(R.id.image_action_view).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(int item) {
        PopupMenu menu = menu();
        // Calls the popup's item listener directly with the item, without showing the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private JsonObject topic(String tid) {
        return server.find("topics", "tid", tid);
    }

    private JsonObject voters(String tid) {
        // Maps each voter's uid to an array of the option numbers chosen.
        return topic(tid).getAsJsonObject("vote").getAsJsonObject("voters");
    }

    /** Makes the package manager know an app's share screen, as when the app is installed. */
    private void install(String pkg, String activity, String type) {
        // Registers the activity with a SEND filter in the default category for the given MIME
        // type; a malformed type fails the test.
        ComponentName name = new ComponentName(pkg, activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }
}
