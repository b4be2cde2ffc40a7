/*
 * Robolectric test of the My space entry screen as seen by the signed-in user alice. Profile
 * fields and list counts show without a sync, the unread dots appear only after
 * Screens.runSyncService, and clicks on the entries start MyForumActivity on the matching page or
 * start CheckInActivity. `label` reads a row's message_label visibility through Space.row, which
 * finds the row by its key.
 */
package com.miui.miuibbs.space;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.myspace.CheckInActivity;
import com.miui.miuibbs.myspace.MyForumActivity;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.Space;
import com.miui.miuibbs.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySpaceEntryTest extends SignedInSpaceTest {

    @Test
    public void entryShowsTheProfileAndUnreadDotsAndOpensMyLists() {
        MySpaceActivity space = Space.fromHome();
        // Name, credits, group and counts are checked before any sync, so they come from data
        // already held at sign-in.
        StandIns.waitFor("the profile", () -> "alice".equals(text(space, R.id.name)));
        assertEquals(app.getString(R.string.my_credits, "320"), text(space, R.id.credits));
        assertEquals("Senior member", text(space, R.id.group_name));
        assertEquals("4", ((TextView) space.findViewById(R.id.my_forum).findViewById(R.id.count)).getText().toString());
        assertEquals("2", ((TextView) space.findViewById(R.id.favourite_topic).findViewById(R.id.count)).getText().toString());
        ListView rows = space.findViewById(android.R.id.list);
        // Before the first sync the message dot is hidden; it becomes visible only after the
        // unread counts arrive.
        assertEquals(View.GONE, label(rows, "message"));

        Screens.runSyncService();
        StandIns.waitFor("the unread dots", () -> label(rows, "message") == View.VISIBLE && label(rows, "notification") == View.VISIBLE);
        assertEquals(View.VISIBLE, label(rows, "check_in"));

        space.findViewById(R.id.favourite_topic).performClick();
        // The page extra defaults to -1 here, so a missing extra fails the check; favourites must
        // send 3 and my_forum 0.
        assertEquals(3, Screens.started(space, MyForumActivity.class).getIntExtra("page", -1));
        space.findViewById(R.id.my_forum).performClick();
        assertEquals(0, Screens.started(space, MyForumActivity.class).getIntExtra("page", -1));
        Space.clickRow(rows, "check_in");
        Screens.started(space, CheckInActivity.class);
    }

    private static int label(ListView rows, String key) {
        return Space.row(rows, key).findViewById(R.id.message_label).getVisibility();
    }

    private static String text(MySpaceActivity space, int id) {
        return ((TextView) space.findViewById(id)).getText().toString();
    }
}
