package com.miui.miuibbs.qanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.miui.miuibbs.R;
import com.miui.miuibbs.business.postdetail.PostDetailActivity;
import com.miui.miuibbs.business.qanda.qandadetail.QAndADetailActivity;
import com.miui.miuibbs.business.qanda.qandalist.QAndAActivity;
import com.miui.miuibbs.testing.Posting;
import com.miui.miuibbs.testing.QandaScreens;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.RefreshListView;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Semaphore;

/** A question opened from the Q&A list: the question, its hot answers and all answers, and what a signed-in user does there. */
@RunWith(RobolectricTestRunner.class)
public class QAndADetailTest {

    private Application app;
    private ForumServer server;
    private QAndAActivity list;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
        // Every test opens its questions from this list through open, except the stopped-screen
        // test, which opens row 2 of tab 0 itself.
        list = QandaScreens.openList();
    }

    @After
    public void signOut() {
        SignIn.nobody();
    }

    @Test
    public void theQuestionShowsHotAndAllAnswersWhichAreLikedFavouritedAndOpened() {
        SignIn.as("20001", "alice-pass1");
        QAndADetailActivity detail = open(0, 2);
        ListView answers = answers(detail);
        // Seven items are the question at 0, the hot-answers header, dave's hot answer, the
        // all-replies header and three answers at 4 to 6.
        StandIns.waitFor("the question and its answers", () -> answers.getCount() == 7
                && Screens.texts(answers.getChildAt(0)).containsAll(List.of("Dual SIM setup on the Note 3", "How to set a default SIM for data.")));
        assertEquals(List.of(app.getString(R.string.hot_answers), "dave", app.getString(R.string.all_replies), "alice", "dave", "carol"),
                List.of(first(answers, 1), first(answers, 2), first(answers, 3), first(answers, 4), first(answers, 5), first(answers, 6)));

        QandaScreens.row(answers, 6).findViewById(R.id.likeImageView).performClick();
        StandIns.waitFor("carol's answer liked", () -> likers("posts", "pid", "40015").contains(new JsonPrimitive("101")));
        // button1 likes the question itself, so the server's like record is keyed by the
        // question's tid 1010.
        detail.findViewById(android.R.id.button1).performClick();
        StandIns.waitFor("the question liked", () -> server.find("likes", "tid", "1010") != null);
        assertEquals("101", server.find("likes", "tid", "1010").get("uid").getAsString());
        QandaScreens.popup(detail.findViewById(R.id.image_action_view), R.id.favourite_topic);
        StandIns.waitFor("the favourite", () -> server.find("favorites", "tid", "1010") != null);
        assertEquals("101", server.find("favorites", "tid", "1010").get("uid").getAsString());

        // Clicking an answer row starts PostDetailActivity in answer mode with the question's tid
        // and that answer's pid.
        answers.performItemClick(QandaScreens.row(answers, 6), 6, 0);
        Intent answer = shadowOf(detail).getNextStartedActivity();
        assertEquals(List.of(PostDetailActivity.class.getName(), "1010", "40015", "answer"), List.of(answer.getComponent().getClassName(),
                answer.getStringExtra("tid"), answer.getStringExtra("pid"), answer.getStringExtra("mode")));
    }

    @Test
    public void theAskerAcceptsAnAnswerAndAnAnswerGivenAppearsInTheList() {
        SignIn.as("20004", "dave-pass4");
        // Tab 1 row 0 is dave's question, tid 1012, with a reward of 20, so dave is the asker
        // here.
        QAndADetailActivity detail = open(1, 0);
        ListView answers = answers(detail);
        StandIns.waitFor("the answers", () -> answers.getCount() == 3);
        TextView reward = detail.findViewById(R.id.tvRewardWealth);
        StandIns.waitFor("the question's reward", () -> reward.getText().toString().equals("20"));
        assertEquals(View.VISIBLE, reward.getVisibility());
        View alices = QandaScreens.row(answers, 2);
        // Row 2 is alice's answer, pid 40018. Accepting it through the context menu sets
        // bestanswer on the topic.
        QandaScreens.contextMenu(alices, app.getString(R.string.set_best_answer));
        StandIns.waitFor("the acceptance", () -> "Best answer set".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, QandaScreens.row(answers, 2).findViewById(R.id.ivBestMark).getVisibility());
        // dave's credits end at 20, which is the 40 the ask test gives him less this 20 reward;
        // alice's uid 101 is read alongside.
        assertEquals(List.of("40018", "20", "340"), List.of(server.find("topics", "tid", "1012").get("bestanswer").getAsString(),
                server.find("users", "uid", "104").get("credits").getAsString(), server.find("users", "uid", "101").get("credits").getAsString()));

        // text_hint opens the reply box and button3 sends it. The reply reaches the server only
        // through the sync service's post_reply, after which the list grows from 3 to 4 with the
        // reply at row 3.
        detail.findViewById(R.id.text_hint).performClick();
        ((TextView) detail.findViewById(R.id.edit_text)).setText("Thanks, that fixed it.");
        detail.findViewById(android.R.id.button3).performClick();
        assertTrue(Posting.runSyncService().contains("post_reply"));
        StandIns.waitFor("the new answer in the list", () -> answers.getCount() == 4);
        assertTrue(Screens.texts(QandaScreens.row(answers, 3)).contains("Thanks, that fixed it."));
    }

    @Test
    public void anOwnAnswerIsDeletedAndTheQuestionReported() {
        SignIn.as("20001", "alice-pass1");
        QAndADetailActivity detail = open(0, 2);
        ListView answers = answers(detail);
        StandIns.waitFor("the answers", () -> answers.getCount() == 7);
        // Row 4 is alice's own answer, pid 40013. Deleting it drops the count from 7 to 6, removes
        // the post and logs the deletepost request.
        QandaScreens.contextMenu(QandaScreens.row(answers, 4), app.getString(R.string.delete_post));
        StandIns.waitFor("the deletion", () -> answers.getCount() == 6);
        assertEquals(null, server.find("posts", "pid", "40013"));
        assertTrue(server.log().contains("POST api.forum.example/app/forum/deletepost"));

        QandaScreens.popup(detail.findViewById(R.id.image_action_view), R.id.report_post);
        // The report dialog's first reason is picked. The server files the report with rid equal
        // to the thread's tid, rtype thread and the spam string as its message.
        Screens.lists(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).performItemClick(null, 0, 0);
        StandIns.waitFor("the report", () -> server.find("reports", "rid", "1010") != null);
        JsonObject report = server.find("reports", "rid", "1010");
        assertEquals(List.of("thread", "1010", app.getString(R.string.spam)), List.of(report.get("rtype").getAsString(),
                report.get("tid").getAsString(), report.get("message").getAsString()));
    }

    @Test
    public void onlyTheAskerIsOfferedToAcceptAnAnswer() {
        SignIn.as("20002", "bob-pass2");
        ListView answers = answers(open(1, 0));
        StandIns.waitFor("the answers", () -> answers.getCount() == 3);
        // bob did not ask the question, so his context menu on alice's answer offers only reply
        // and copy. Passing null clicks nothing and returns the menu titles.
        assertEquals(List.of(app.getString(R.string.reply), app.getString(R.string.copy)), QandaScreens.contextMenu(QandaScreens.row(answers, 2), null));
    }

    @Test
    public void aSecondAcceptanceIsRefusedByTheForum() {
        SignIn.as("20004", "dave-pass4");
        ListView first = answers(open(1, 0));
        // Both screens load before either acceptance, so the second still offers the accept item
        // after the first has used it.
        ListView second = answers(open(1, 0));
        StandIns.waitFor("both screens", () -> first.getCount() == 3 && second.getCount() == 3);
        QandaScreens.contextMenu(QandaScreens.row(first, 2), app.getString(R.string.set_best_answer));
        StandIns.waitFor("the acceptance", () -> "Best answer set".equals(ShadowToast.getTextOfLatestToast()));
        QandaScreens.contextMenu(QandaScreens.row(second, 2), app.getString(R.string.set_best_answer));
        StandIns.waitFor("the refusal", () -> "An answer was already accepted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, QandaScreens.row(second, 2).findViewById(R.id.ivBestMark).getVisibility());
        // dave's credits stay at 20 after the refusal, so the reward left his account only once.
        assertEquals("20", server.find("users", "uid", "104").get("credits").getAsString());
    }

    @Test
    public void theAnswersLoadWhenTheScreenStoppedBeforeItsCookieCameBack() {
        SignIn.as("20001", "alice-pass1");
        ListView questions = QandaScreens.tab(list, 0);
        StandIns.waitFor("the questions", () -> questions.getCount() > 2);
        questions.performItemClick(QandaScreens.row(questions, 2), 2, 0);
        // The semaphore starts with no permits. The task queued next blocks AsyncTask's serial
        // executor until release, so anything the screen queues there waits while the screen is
        // paused and stopped.
        Semaphore cookieHeld = new Semaphore(0);
        AsyncTask.SERIAL_EXECUTOR.execute(cookieHeld::acquireUninterruptibly);
        ActivityController<QAndADetailActivity> detail = Robolectric.buildActivity(QAndADetailActivity.class,
                Screens.started(list, QAndADetailActivity.class)).setup();
        detail.pause().stop();
        cookieHeld.release();
        // The screen is restarted only after the blocked task is released, and all 7 answers must
        // still load.
        detail.restart().resume();
        ListView answers = answers(detail.get());
        StandIns.waitFor("the answers", () -> answers.getCount() == 7);
    }

    /** Opens the question in that row of that tab. */
    private QAndADetailActivity open(int tab, int row) {
        ListView questions = QandaScreens.tab(list, tab);
        // getCount must exceed the row index before the row exists to be clicked.
        StandIns.waitFor("the questions", () -> questions.getCount() > row);
        questions.performItemClick(QandaScreens.row(questions, row), row, 0);
        return Screens.open(list, QAndADetailActivity.class);
    }

    private static ListView answers(QAndADetailActivity detail) {
        // The answers live in the refresh widget's inner ListView, not in the widget itself.
        return ((RefreshListView) detail.findViewById(R.id.refreshListView)).getRefreshableView();
    }

    private static String first(ListView answers, int position) {
        // A row view is built fresh from the adapter with no recycled view, so positions that are
        // not laid out can still be read. Only its first text is kept.
        return Screens.texts(answers.getAdapter().getView(position, null, answers)).get(0);
    }

    private com.google.gson.JsonArray likers(String array, String field, String id) {
        JsonObject item = server.find(array, field, id);
        // An item without a likers field yields an empty array, so contains is false rather than
        // throwing. The item itself must exist, because find returns null for a missing one.
        return item.has("likers") ? item.getAsJsonArray("likers") : new com.google.gson.JsonArray();
    }
}
