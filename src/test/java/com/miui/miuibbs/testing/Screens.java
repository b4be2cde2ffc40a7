/*
 * Test helpers that take the system's part around the app. freshProcess() returns static state to
 * its initial values between tests. started() and open() check and build the activity a screen
 * launched, runSyncService() runs queued SyncService intents, and answered() records request URLs
 * as they finish. lists(), texts() and describe() read the view tree, the last two through the
 * private walk(), which skips hidden subtrees and, for describe(), renders every adapter row
 * instead of a list's children.
 */
package com.miui.miuibbs.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.activity.AppCompatBaseActivity;
import com.miui.miuibbs.business.qanda.askquestion.WealthTableRow;
import com.miui.miuibbs.provider.utility.UserCache;
import com.miui.miuibbs.receiver.BbsReceiver;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.utility.AdManager;
import com.miui.miuibbs.utility.ConfigManager;
import com.miui.miuibbs.utility.DeviceManager;
import com.miui.miuibbs.utility.PushManager;
import com.miui.miuibbs.utility.SubscribeManager;
import com.miui.miuibbs.widget.BbsNotificationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays the system's part for the app's start and services, and reads what a screen shows. */
public final class Screens {

    private Screens() {
    }

    /**
     * A new process: the app's process-wide singletons, counters and flags start as after class
     * loading (the JVM runs every test class in one sandbox, where they would outlive a test and
     * keep its application and data). Glide starts anew too: an ended test's loads, whose answers
     * the main looper's reset dropped, would otherwise hold every later load of the same picture.
     * StandIns.server() calls this. ApiManager is left: each application's onCreate initializes it
     * again.
     */
    public static void freshProcess() {
        // Each entry holds a class, a static field name and the value it takes: null for
        // singletons, and 0 or false for counters and flags.
        Object[][] initial = {
                {DeviceManager.class, "sInstance", null}, {DeviceManager.class, "sDeviceInfo", null},
                {DeviceManager.class, "sImeiMd5", null}, {ConfigManager.class, "sInstance", null},
                {ConfigManager.class, "sAppConfig", null}, {AdManager.class, "mInstance", null},
                {NetWorkStatusManager.class, "sInstance", null}, {PushManager.class, "sInstance", null},
                {SubscribeManager.class, "mInstance", null}, {BbsNotificationManager.class, "sInstance", null},
                {UserCache.class, "instance", null}, {AppCompatBaseActivity.class, "sStartedCount", 0},
                {AppCompatBaseActivity.class, "sInBackground", false}, {BbsReceiver.class, "mIsSending", false},
                {BbsReceiver.class, "mIsBuildingLog", false}, {WealthTableRow.class, "sCurrentWealth", 0},
                {Glide.class, "glide", null},
        };
        for (Object[] field : initial) {
            // Fields are set by name through reflection, so a renamed field makes this call throw.
            ReflectionHelpers.setStaticField((Class<?>) field[0], (String) field[1], field[2]);
        }
        // The retriever's cached application request manager is dropped along with the Glide
        // instance.
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
    }

    /** The intent of the screen the activity started (now or once its callbacks ran), after checking which it is. */
    public static Intent started(Activity from, Class<? extends Activity> screen) {
        // Peeking leaves the intent queued and the next line takes it, so each call consumes one
        // started activity.
        StandIns.waitFor(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent is resolved through the package manager, so implicit intents are checked
        // against the manifest, and the test fails if another screen was started.
        assertEquals(screen.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    /** That screen, built from the started intent and shown. */
    public static <T extends Activity> T open(Activity from, Class<T> screen) {
        // setup() runs create, start and resume, then makes the activity visible.
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    /** Runs the SyncService intents the app has started so far, as the system would; returns their actions. */
    public static List<String> runSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        // This drains every started service intent: other services' intents are dropped, and
        // SyncService ones run unparcelled, in start order.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (SyncService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildIntentService(SyncService.class, i).create().handleIntent();
                actions.add(i.getAction());
            }
        }
        return actions;
    }

    /** The URLs of the app's requests whose answers are delivered from now on. */
    public static List<String> answered() {
        // A thread-safe list, because the listener runs on the queue's threads while the test
        // reads the list; only requests that finish after this call are recorded.
        List<String> urls = new CopyOnWriteArrayList<>();
        ((BbsApplication) RuntimeEnvironment.getApplication()).getQueue().addRequestFinishedListener(r -> urls.add(r.getUrl()));
        return urls;
    }

    /** The lists under a view (lists, grids), in tree order. */
    public static List<AbsListView> lists(View view) {
        List<AbsListView> out = new ArrayList<>();
        // A list ends the search on its branch, so lists nested inside it are not returned.
        if (view instanceof AbsListView) {
            out.add((AbsListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(lists(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The texts of the visible TextViews under a view, in tree order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        walk(view, out, false);
        return out;
    }

    /**
     * Starts from the window's decor view, so dialogs shown in other windows are left out.
     */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** What a screen shows: its visible texts, and each list's rows (all of them, as its adapter makes them). */
    public static List<String> describe(Activity activity) {
        List<String> out = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), out, true);
        return out;
    }

    private static void walk(View view, List<String> out, boolean rows) {
        // GONE and INVISIBLE views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (rows && view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            // Rows come from the adapter with no recycled view, so every row is listed, visible or
            // not; for example, a row showing "Title" and "3 replies" becomes "row: Title | 3
            // replies".
            for (int i = 0; i < list.getCount(); i++) {
                out.add("row: " + String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
            }
            // The list's own children are not walked, so no row is listed twice.
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The walk is depth-first in child order, and the rows flag is passed down
                // unchanged.
                walk(((ViewGroup) view).getChildAt(i), out, rows);
            }
        }
    }
}
