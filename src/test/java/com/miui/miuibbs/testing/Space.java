/*
 * Drives the app under Robolectric into the signed-in user's space and acts on what its screens
 * show. launch goes from the splash screen to the home screen once the app config is stored, and
 * fromHome and link open the space screen from the action-bar icon or from a view intent. The row,
 * list, scroll, pull and broadcast helpers then act on those screens. All of it runs on the main
 * looper, so most helpers idle it, or wait through StandIns.waitFor, before they return.
 */
package com.miui.miuibbs.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.activity.WelcomeActivity;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.widget.RefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Going through the signed-in user's space: its screens, links, rows and lists. */
public final class Space {

    private Space() {
    }

    /** The home screen as the launcher's splash opens it, with the app config from the server. */
    public static BbsActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the splash screen is built, so it finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Moves the main looper's clock one second so the splash screen's delayed posts run, then
        // waits until the config answer is stored in the info preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIns.waitFor("the app config", () -> PreferencesUtil.getInfoPreferences(app).contains("app_config"));
        return Screens.open(welcome, BbsActivity.class);
    }

    /** My space as the home screen's action-bar icon opens it. */
    public static MySpaceActivity fromHome() {
        BbsActivity home = launch();
        // android.R.id.home is the action bar's home view; clicking it is how the home screen
        // starts the space screen.
        home.findViewById(android.R.id.home).performClick();
        return Screens.open(home, MySpaceActivity.class);
    }

    /** My space opened by a link http://forum.example/app/mySpace/{path}. */
    public static ActivityController<MySpaceActivity> link(String path) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/app/mySpace/" + path));
        // Fails early unless the manifest's intent filters route this link to MySpaceActivity, so
        // the test covers the routing and not just an activity built directly.
        assertEquals(MySpaceActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, with the link as
        // its intent.
        return Robolectric.buildActivity(MySpaceActivity.class, view).setup();
    }

    /** The row of a preference list with that key, as the list shows it. */
    public static View row(ListView rows, String key) {
        // Builds a fresh row view with no convert view, so it reflects the adapter's current state
        // even for a row off screen.
        return rows.getAdapter().getView(position(rows, key), null, rows);
    }

    public static void clickRow(ListView rows, String key) {
        // performItemClick hands both the view and the position to the list's item-click listener,
        // with 0 as the id.
        rows.performItemClick(row(rows, key), position(rows, key), 0);
    }

    /**
     * Scans the adapter items and returns the first Preference whose key equals key, passing over
     * items that are not Preferences; an absent key fails the test rather than returning -1.
     */
    private static int position(ListView rows, String key) {
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** The rows a list holds, headers and footers aside. */
    public static int rows(ListView list) {
        // getCount includes header and footer views, so a list counting 13 with 2 headers and 1
        // footer holds 10 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Scrolls a refreshable list to its last row and lets it come to rest, as a fling ends. */
    public static void scrollToEnd(RefreshListView refresh) {
        ListView list = refresh.getListView();
        // The last adapter position, footers included; the wait lasts until layout has brought it
        // into view.
        list.setSelection(list.getCount() - 1);
        StandIns.waitFor("the list's end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
        // The list never reports a scroll ending here, so the idle state is passed straight to the
        // refreshable list's own scroll callback.
        refresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Hands the broadcasts the app sent so far to the receivers its manifest declares, as the system would. */
    public static void deliverBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        // Copies the record and clears it before delivering, so broadcasts a receiver sends while
        // handling one wait for a later call.
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        for (Intent intent : sent) {
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                // Each receiver is built through its no-argument constructor, and onReceive runs
                // synchronously on this thread; a class that cannot be loaded or built fails the
                // test.
                try {
                    ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Runs whatever the receivers posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls a refreshable list down until it refreshes. */
    public static void pull(RefreshListView refresh) {
        // Calls the refresh callback directly with a null frame instead of dragging, then lets 300
        // ms of looper time pass so the refresh's delayed posts run.
        refresh.onRefreshBegin(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
