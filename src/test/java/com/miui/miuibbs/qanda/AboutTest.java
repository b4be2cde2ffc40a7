/*
 * One Robolectric test walks from the home screen into my space, finds the check_update row and
 * opens About. It collects every row's texts in order and compares them with the expected list. It
 * then taps rows by index: the update check must end in the already-up-to-date toast, the
 * agreement row opens a web page for the EULA, and the feedback row starts the compose form.
 * Sign-out after the test keeps the session from reaching other tests.
 */
package com.miui.miuibbs.qanda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.activity.CommonWebViewActivity;
import com.miui.miuibbs.activity.ComposeActivity;
import com.miui.miuibbs.business.about.AboutActivity;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.testing.QandaScreens;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.RefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** About, from my space's check-update row: the version, the links, the update check and the feedback row. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Clears the signed-in account so that it does not carry into other test classes.
     */
    @After
    public void signOut() {
        SignIn.nobody();
    }

    @Test
    public void aboutListsItsRowsFindsNoUpdateAndOpensTheAgreementAndFeedback() {
        Application app = RuntimeEnvironment.getApplication();
        StandIns.server();
        BbsActivity home = QandaScreens.launch();
        SignIn.as("20001", "alice-pass1");
        // The home button opens my space.
        home.findViewById(android.R.id.home).performClick();
        MySpaceActivity space = Screens.open(home, MySpaceActivity.class);
        ListView settings = space.findViewById(android.R.id.list);
        // The row's position is found by scanning for a Preference keyed check_update; every
        // matching row is clicked.
        for (int i = 0; i < settings.getCount(); i++) {
            if (settings.getItemAtPosition(i) instanceof Preference && "check_update".equals(((Preference) settings.getItemAtPosition(i)).getKey())) {
                settings.performItemClick(null, i, 0);
            }
        }
        AboutActivity about = Screens.open(space, AboutActivity.class);
        // Rows come from the RefreshListView's inner ListView; each row's view is built from the
        // adapter and its texts are added in order.
        ListView rows = ((RefreshListView) about.findViewById(R.id.refreshListView)).getRefreshableView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            shown.addAll(Screens.texts(rows.getAdapter().getView(i, null, rows)));
        }
        assertEquals(List.of("2.0.2", app.getString(R.string.to_score), app.getString(R.string.version_update), app.getString(R.string.the_problem_of_feedback),
                app.getString(R.string.user_agreement), app.getString(R.string.privacy_policy)), shown);

        // Row indexes match the positions in the shown list: 2 is version_update, 3 is feedback
        // and 4 is the user agreement.
        QandaScreens.row(rows, 2).performClick();
        // The update check answers after loading, so the test waits for the message_update_already
        // toast.
        StandIns.waitFor("the update check", () -> app.getString(R.string.message_update_already).equals(ShadowToast.getTextOfLatestToast()));
        QandaScreens.row(rows, 4).performClick();
        Intent agreement = shadowOf(about).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("/res/doc/eula.html", agreement.getData().getPath());
        QandaScreens.row(rows, 3).performClick();
        Intent feedback = shadowOf(about).getNextStartedActivity();
        assertEquals(List.of(ComposeActivity.class.getName(), "new_feedback"), List.of(feedback.getComponent().getClassName(), feedback.getAction()));
        // A HashMap is built for the comparison, because equality with the serializable extra
        // depends only on the entries.
        Map<String, String> params = new HashMap<>();
        params.put("feedback_forum", "5");
        params.put("feedback_forum_typeid", "857");
        assertEquals(params, feedback.getSerializableExtra("compose_feedback_params"));
    }
}
