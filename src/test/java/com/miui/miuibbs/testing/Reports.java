/*
 * Helpers for feedback-report tests. vendorDevice() sets the system property the form reads, and
 * feedbackTab() finds the home's Feedback tab by its text. choose() and fill() complete a report
 * form through its custom Spinner rows, reading each choice list's cells as the adapter draws
 * them.
 */
package com.miui.miuibbs.testing;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.widget.Spinner;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

/** Feedback reports: the device with the vendor's system, the home screen's tab, the report form. */
public final class Reports {

    private Reports() {
    }

    /**
     * Plays a device whose vendor system is version 8 (the log box shows from version 5). The app
     * reads it once per process, when a report form first opens: call it before (e.g. in @Before).
     */
    public static void vendorDevice() {
        ShadowSystemProperties.override("ro.miui.ui.version.code", "8");
    }

    /** Touches the home screen's "Feedback" tab. */
    public static void feedbackTab(Activity home) {
        ArrayList<View> found = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, "Feedback", View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // Only the tab's label view, android.R.id.text1, counts; other views showing the same
            // text are skipped.
            if (v.getId() == android.R.id.text1) {
                // A touch-down at (1, 1) is dispatched to the label's parent, and no up event
                // follows.
                long now = SystemClock.uptimeMillis();
                ((View) v.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                return;
            }
        }
        throw new AssertionError("no Feedback tab");
    }

    /** What each cell (or row) of a list shows, as its adapter makes it ("" for an empty cell). */
    public static List<String> cells(AbsListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each cell is built anew by the adapter with no recycled view, so cells off screen
            // count too, and its texts are joined with spaces; for example, "Phone" and "4" give
            // "Phone 4".
            out.add(String.join(" ", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /** The spinner of a row of the report form (R.id.forum, R.id.stage, ...). */
    public static Spinner spinner(Activity form, int row) {
        // Each form row holds its spinner under R.id.spinner.
        return form.findViewById(row).findViewById(R.id.spinner);
    }

    /** The label a spinner shows. */
    public static String shown(Activity form, int row) {
        return ((TextView) spinner(form, row).findViewById(R.id.bbs_spinner_view)).getText().toString();
    }

    /** Opens the spinner and taps the choice with that label. */
    public static void choose(Activity form, int row, String label) {
        spinner(form, row).performClick();
        AbsListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.bbs_spinner_listview);
        // The choices may fill in after the dialog opens, so the label is waited for before its
        // index is taken.
        StandIns.waitFor("the choice " + label, () -> cells(choices).contains(label));
        int i = cells(choices).indexOf(label);
        if (i < 0) {
            throw new AssertionError("no choice " + label + " in " + cells(choices));
        }
        choices.performItemClick(null, i, 0);
    }

    /** Waits for the form's choices (the forum tree and the options), then fills it in. */
    public static void fill(Activity form, String subject, String description) {
        // The region row must exist and the forum spinner must show a label before anything is
        // filled in.
        StandIns.waitFor("the report's choices", () -> form.findViewById(R.id.region) != null && !shown(form, R.id.forum).isEmpty());
        ((TextView) form.findViewById(R.id.subject)).setText(subject);
        ((TextView) form.findViewById(R.id.description)).setText(description);
        // These labels must be among the choices the server offers, or choose() fails.
        choose(form, R.id.phone_model, "Phone 4");
        choose(form, R.id.version, "V8.2.1");
        choose(form, R.id.region, "Global");
    }
}
