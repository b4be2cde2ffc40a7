/*
 * Robolectric test of the notifications screen, which has a personal page and a system page, each
 * a refresh list in the pager. After opening it from My space and syncing, both pages fill;
 * scrolling the personal page appends page 2. Clicking a page's tab (text2 for system, text1 for
 * personal) and syncing hides that page's unread label, and the server then stores new as 0 on its
 * notes. `notes` reads the summary text of every row.
 */
package com.miui.miuibbs.space;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.Space;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.RefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends SignedInSpaceTest {

    @Test
    public void personalAndSystemPagesListTheirNotesPageByPageAndTheShownPageIsMarkedRead() {
        MySpaceActivity space = Space.fromHome();
        Screens.runSyncService();
        Space.clickRow(space.findViewById(android.R.id.list), "notification");
        MySpaceActivity notes = Screens.open(space, MySpaceActivity.class);
        Screens.runSyncService();
        RefreshListView personal = notes.findViewById(R.id.page_one).findViewById(R.id.refresh_listview);
        ListView system = ((RefreshListView) notes.findViewById(R.id.page_two).findViewById(R.id.refresh_listview)).getListView();
        // Both pages load from the same sync: 3 personal rows and 2 system rows.
        StandIns.waitFor("both pages", () -> Space.rows(personal.getListView()) == 3 && Space.rows(system) == 2);
        assertEquals(List.of("Mission finished: Post a topic", "Your account is now a Senior member"), notes(system));
        assertEquals("bob commented on your reply", notes(personal.getListView()).get(0));
        // Scrolling to the end and syncing appends one more row, so the fourth row (index 3) comes
        // from page 2.
        Space.scrollToEnd(personal);
        Screens.runSyncService();
        StandIns.waitFor("page 2 added", () -> Space.rows(personal.getListView()) == 4);
        assertEquals("bob replied to your topic Welcome to the forum", notes(personal.getListView()).get(3));
        assertEquals(View.VISIBLE, notes.findViewById(R.id.public_msg_label).getVisibility());

        // Only the system page is marked read first: its label hides and note 7005 gets new 0,
        // while the personal label stays visible until its own tab is clicked.
        notes.findViewById(android.R.id.text2).performClick();
        Screens.runSyncService();
        StandIns.waitFor("the system page read", () -> notes.findViewById(R.id.public_msg_label).getVisibility() == View.GONE);
        assertEquals("0", server.find("notifications", "id", "7005").get("new").getAsString());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.private_msg_label).getVisibility());
        notes.findViewById(android.R.id.text1).performClick();
        Screens.runSyncService();
        StandIns.waitFor("the personal page read", () -> notes.findViewById(R.id.private_msg_label).getVisibility() == View.GONE);
        assertEquals("0", server.find("notifications", "id", "7001").get("new").getAsString());
    }

    private static List<String> notes(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Space.rows(list); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.summary)).getText().toString());
        }
        return out;
    }
}
