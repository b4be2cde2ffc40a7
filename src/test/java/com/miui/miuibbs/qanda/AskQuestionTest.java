package com.miui.miuibbs.qanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.miui.miuibbs.R;
import com.miui.miuibbs.business.qanda.askquestion.AskQuestionActivity;
import com.miui.miuibbs.business.qanda.qandalist.QAndAActivity;
import com.miui.miuibbs.testing.Posting;
import com.miui.miuibbs.testing.QandaScreens;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.ui.ImagePickerActivity;
import com.miui.miuibbs.widget.ComposeEditText;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Asking from the Q&A list's button: the daily credit and its rewards, the checks, pictures, and SyncService's posting. */
@RunWith(RobolectricTestRunner.class)
public class AskQuestionTest {

    private Application app;
    private ForumServer server;
    /**
     * The list opened in start; every ask screen in these tests is reached through its floating
     * button.
     */
    private QAndAActivity list;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Kept so tests can read back what the sync service posted, with find on the topics array.
        server = StandIns.server();
        // Granted before the list opens because the picture test's image picker reads the gallery.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        list = QandaScreens.openList();
    }

    @After
    public void signOut() {
        SignIn.nobody();
    }

    @Test
    public void aQuestionWithAPictureAndARewardIsPostedThenListed() {
        // The gallery holds exactly one picture before the screen opens, which is why the picker's
        // grid is awaited at one child.
        Posting.gallery(Posting.picture("router.png"));
        AskQuestionActivity ask = ask("20001", "alice-pass1");
        // alice's screen shows 100 as her current wealth, the same 100 that caps her rewards in
        // the last-reward test.
        assertEquals(app.getString(R.string.wealth_value, "100"), text(ask, R.id.tvCurrentWealth));
        // Picking +20 both updates the selected text here and later comes back from the server as
        // rewardprice "20".
        reward(ask, "+20").performClick();
        assertEquals(app.getString(R.string.select_wealth_value, "20"), text(ask, R.id.tvSelectedWealth));
        ((TextView) ask.findViewById(R.id.etSubject)).setText("Which router stays on?");
        ((TextView) ask.findViewById(R.id.cetMessage)).setText("Mine drops the phone every night.");
        // The picture goes picker, preview, checked checkbox, send, and only returnResult hands
        // the picker's outcome back to the ask screen.
        ask.findViewById(R.id.iBtnAttachImage).performClick();
        ImagePickerActivity picker = Screens.open(ask, ImagePickerActivity.class);
        AbsListView grid = picker.findViewById(R.id.grid_view);
        StandIns.waitFor("the gallery", () -> grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.findViewById(R.id.btn_preview).performClick();
        StandIns.waitFor("the picture chosen", () -> ((CheckBox) picker.findViewById(R.id.checkbox)).isChecked());
        picker.findViewById(R.id.btnSend).performClick();
        Posting.returnResult(ask, picker);
        // One image span in the message shows the picture was inserted into the text, not only
        // chosen.
        StandIns.waitFor("the picture in the message", () -> ((ComposeEditText) ask.findViewById(R.id.cetMessage)).getImageSpanCount() == 1);

        // Sending finishes the screen with RESULT_OK before anything reaches the server.
        ask.findViewById(R.id.btnSend).performClick();
        assertTrue(ask.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        // The question exists on the server only after the sync service runs, and the list of
        // actions it ran must include the ask action.
        assertTrue(Posting.runSyncService().contains("fetch_q_and_a_ask"));
        JsonObject question = server.find("topics", "subject", "Which router stays on?");
        // The fields are compared as one list, so a mismatch shows all five values at once.
        assertEquals(List.of("3", "20", "alice", "10", "Mine drops the phone every night."), List.of(question.get("special").getAsString(),
                question.get("rewardprice").getAsString(), question.get("author").getAsString(), question.get("fid").getAsString(),
                question.get("message").getAsString()));
        assertEquals(1, question.getAsJsonArray("images").size());

        // Tab 1 is the newest-questions tab. It must be pulled to refresh before the new question
        // can appear at row 0, titled through start_blank_title.
        ListView latest = QandaScreens.tab(list, 1);
        QandaScreens.pull(latest);
        StandIns.waitFor("the question listed", () -> Screens.texts(latest.getAdapter().getView(0, null, latest))
                .contains(app.getString(R.string.start_blank_title, "Which router stays on?")));
    }

    @Test
    public void rewardsAboveTheCreditsNotHeldByOpenQuestionsAreDisabled() {
        // dave holds 20 of his 40 credits in his open question.
        assertEquals(List.of("+5", "+10", "+20"), enabledRewards(ask("20004", "dave-pass4")));
    }

    @Test
    public void onceTheDaysRewardIsOfferedNoRewardIsLeft() {
        AskQuestionActivity ask = ask("20001", "alice-pass1");
        assertEquals(List.of("+5", "+10", "+20", "+50", "+100"), enabledRewards(ask));
        // Offering all 100 of alice's shown wealth leaves 100 - 100 = 0, so nothing can be offered
        // afterwards.
        reward(ask, "+100").performClick();
        ((TextView) ask.findViewById(R.id.etSubject)).setText("Best case for the Pad?");
        ((TextView) ask.findViewById(R.id.cetMessage)).setText("One that stands up.");
        ask.findViewById(R.id.btnSend).performClick();
        // The sync service must run here, or the topic would not exist for the find below.
        Posting.runSyncService();
        assertEquals("100", server.find("topics", "subject", "Best case for the Pad?").get("rewardprice").getAsString());
        // A second ask screen is opened because the enabled rewards are set when a screen loads
        // its credit.
        assertEquals(List.of(), enabledRewards(ask("20001", "alice-pass1")));
    }

    @Test
    public void theSubjectIsCutAtTheConfigsMaximumAndAMessageShorterThanItsMinimumIsRefused() {
        AskQuestionActivity ask = ask("20001", "alice-pass1");
        TextView subject = ask.findViewById(R.id.etSubject);
        subject.setText("Why does the phone lose Wi-Fi every night?");
        // The 43-character text is cut to its first 25, "Why does the phone lose W", and the
        // counter reads 25 of 25.
        assertEquals("Why does the phone lose W", subject.getText().toString());
        assertEquals(app.getString(R.string.show_input_num, "25", "25"), text(ask, R.id.tvSubjectNum));
        ((TextView) ask.findViewById(R.id.cetMessage)).setText("Why?");
        // "Why?" has 4 characters, one short of the minimum of 5, so send raises the plural
        // warning with 5 and the screen stays open.
        ask.findViewById(R.id.btnSend).performClick();
        StandIns.waitFor("the warning", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getResources().getQuantityString(R.plurals.remark_min_error, 5, app.getString(R.string.message_label), "5"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(ask.isFinishing());
        // No intent carrying the ask action may have been sent, so the refused question never
        // reaches the sync service.
        assertTrue(Posting.sent().stream().noneMatch(i -> "fetch_q_and_a_ask".equals(i.getAction())));
    }

    @Test
    public void theTypedSubjectSurvivesARecreatedScreen() {
        SignIn.as("20001", "alice-pass1");
        list.findViewById(R.id.floatingActionButton).performClick();
        // The activity is built through a controller from the intent the list started, so that
        // recreate can be driven. The credit is not awaited because only the subject is checked.
        ActivityController<AskQuestionActivity> ask = Robolectric.buildActivity(AskQuestionActivity.class,
                Screens.started(list, AskQuestionActivity.class)).setup();
        ((TextView) ask.get().findViewById(R.id.etSubject)).setText("Which router stays on?");
        ask.recreate();
        assertEquals("Which router stays on?", text(ask.get(), R.id.etSubject));
    }

    /** Signs in, taps the list's ask button and waits for the daily credit. */
    private AskQuestionActivity ask(String account, String password) {
        SignIn.as(account, password);
        list.findViewById(R.id.floatingActionButton).performClick();
        AskQuestionActivity ask = Screens.open(list, AskQuestionActivity.class);
        // The reward button becoming visible is the sign that the credit has loaded and the reward
        // table has been filled.
        StandIns.waitFor("the daily credit", () -> ask.findViewById(R.id.iBtnSelectWealth).getVisibility() == View.VISIBLE);
        return ask;
    }

    private static View reward(Activity ask, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the label, ignoring case. If one label is
        // contained in another, get(0) returns whichever comes first in the table. An absent label
        // throws on get(0).
        ask.findViewById(R.id.wealthTableLayout).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static List<String> enabledRewards(Activity ask) {
        List<String> enabled = new ArrayList<>();
        // Each child of the container is taken as a row and each row's children as TextViews. The
        // labels come back row by row in table order, which is the order the expected lists use.
        ViewGroup rows = ask.findViewById(R.id.llWealthTableContainer);
        for (int r = 0; r < rows.getChildCount(); r++) {
            for (int i = 0; i < ((ViewGroup) rows.getChildAt(r)).getChildCount(); i++) {
                TextView item = (TextView) ((ViewGroup) rows.getChildAt(r)).getChildAt(i);
                if (item.isEnabled()) {
                    enabled.add(item.getText().toString());
                }
            }
        }
        return enabled;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
