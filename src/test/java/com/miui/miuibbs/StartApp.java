/*
 * A single test loops over screens, starting from the launch intent. Each pass builds the activity
 * the current intent names, prints its description and stops at the home screen. On any other
 * screen it taps the agree button when present, idles the main looper for a second and takes the
 * next intent that screen started as the following pass's intent.
 */
package com.miui.miuibbs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in its host against the stand-in server: launches the launcher activity, follows
 * the app's own intents to the home screen (agreeing to the consent prompt, waiting out the
 * splash) and prints what each screen shows. Run: mvn -B -q test -Dtest=StartApp
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Starts from the package's launch intent, as a launcher would, so the first screen is
        // whatever the manifest marks as the entry.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (true) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // The home lists fill only after the sync service is run here, so they are run and
            // waited on before the screen is described.
            if (screen instanceof BbsActivity) {
                Screens.runSyncService();
                StandIns.waitFor("the home screen's lists", () -> Screens.lists(screen.getWindow().getDecorView())
                        .stream().allMatch(list -> list.getCount() > 1));
            }
            System.out.println("== " + screen.getClass().getSimpleName());
            Screens.describe(screen).forEach(line -> System.out.println("   " + line));
            // The home screen ends the loop; every other screen must start a next activity for the
            // loop to continue.
            if (screen instanceof BbsActivity) {
                return;
            }
            View agree = screen.findViewById(R.id.positive_button);
            // Screens without the agree button are only idled, which gives a screen that moves on
            // by itself the time to start its next activity.
            if (agree != null) {
                System.out.println("   (taps " + ((android.widget.TextView) agree).getText() + ")");
                agree.performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A screen that starts no activity leaves intent null, and the next pass then ends the
            // run with an exception at getComponent.
            intent = shadowOf(screen).getNextStartedActivity();
        }
    }
}
