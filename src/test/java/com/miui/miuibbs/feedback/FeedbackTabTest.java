/*
 * Robolectric tests for the feedback tab's two entry grids. Setup opens the home screen with local
 * consent and the phone permission, switches to the feedback tab, and waits until both grids have
 * cells. One test checks the grid cells and the More list built from installed apps; the other
 * checks that a tap while signed out goes through account sign-in before composing. assertComposes
 * checks the intent that should start the compose form, with forum "5" and the given type id.
 */
package com.miui.miuibbs.feedback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.activity.ComposeActivity;
import com.miui.miuibbs.activity.FeedbackEntryDetailActivity;
import com.miui.miuibbs.activity.LoginActivity;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.testing.Posting;
import com.miui.miuibbs.testing.Reports;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.StandIns;
import com.xiaomi.passport.ui.AddAccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTabTest {

    private Application app;
    private BbsActivity home;
    private AbsListView hardware;
    private AbsListView software;

    @Before
    public void openTheFeedbackTab() {
        app = RuntimeEnvironment.getApplication();
        StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        home = Robolectric.buildActivity(BbsActivity.class).setup().get();
        Screens.runSyncService();
        Reports.feedbackTab(home);
        hardware = home.findViewById(R.id.hardware_type);
        software = home.findViewById(R.id.software_type);
        StandIns.waitFor("the grids", () -> hardware.getCount() > 0 && software.getCount() > 0);
    }

    @After
    public void signOut() {
        SignIn.nobody();
    }

    @Test
    public void gridsListTheEntriesAndMoreListsTheVendorAppsInstalled() {
        // The hardware grid has four cells, the last with empty text.
        assertEquals(List.of("Reboot", "Power", "Camera", ""), Reports.cells(hardware));
        assertEquals(List.of("Browser", "Messaging", "Contacts", "Themes", "Security", "Music", "Settings", "Video",
                "Phone", "Market", "Updater", "More"), Reports.cells(software));
        // Of the two packages installed here, only Calendar is listed, alongside Live talk.
        install("com.android.calendar", "Calendar");
        install("com.example.game", "Game");
        // Signing in before the tap lets the More entry compose directly.
        SignIn.as("20001", "alice-pass1");

        // Position 11 is the More cell.
        software.performItemClick(null, 11, 0);
        Activity more = Screens.open(home, FeedbackEntryDetailActivity.class);
        AbsListView apps = more.findViewById(android.R.id.list);
        assertEquals(List.of("Calendar", "Live talk"), Reports.cells(apps));
        apps.performItemClick(null, 0, 0);
        assertComposes(more, "854");
    }

    @Test
    public void anEntryTappedSignedOutAsksForSignInThenComposes() {
        hardware.performItemClick(null, 0, 0);
        Activity account = Screens.open(home, AddAccountActivity.class);
        ((TextView) account.findViewById(R.id.input_phone_num)).setText("13800000002");
        ((TextView) account.findViewById(R.id.et_account_password)).setText("bob-pass2");
        account.findViewById(R.id.btn_login).performClick();
        Activity login = Screens.open(home, LoginActivity.class);
        // Each check idles 200 ms of main-looper time, so the login screen's posted work keeps
        // running until it finishes.
        StandIns.waitFor("the forum's confirmation", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return login.isFinishing();
        });
        // Handing the login result back to home lets it go on to compose the entry tapped earlier.
        Posting.returnResult(home, login);
        assertComposes(home, "969");
    }

    /**
     * Registers a package with a non-localized label, which is the text the More list shows.
     */
    private void install(String name, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    private static void assertComposes(Activity from, String typeId) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("new_feedback", intent.getAction());
        // The extra has to equal a map holding exactly these two entries.
        assertEquals(Map.of("feedback_forum", "5", "feedback_forum_typeid", typeId), intent.getSerializableExtra("compose_feedback_params"));
    }
}
