/*
 * Test helpers for the Q&A screens. launch() starts the app as a new process with consent given
 * and runs the sync work that its start queues; openList() then taps the home's fifth link and
 * opens the Q&A screen it starts. tab(), row(), scrollToEnd() and pull() reach and move the lists
 * inside a tab's RefreshListView. contextMenu() and popup() act on a row's menus.
 */
package com.miui.miuibbs.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.business.qanda.qandalist.QAndAActivity;
import com.miui.miuibbs.business.qanda.qandalist.QAndAFragmentPagerAdapter;
import com.miui.miuibbs.widget.RefreshListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The way to the Q&A screens as a user goes (the app's start, then the home's "Questions" link), and their lists. */
public final class QandaScreens {

    private QandaScreens() {
    }

    /** Starts the app (consent given on an earlier run) and opens the Q&A list from the home's tab link. */
    public static QAndAActivity openList() {
        BbsActivity home = launch();
        AbsListView links = home.findViewById(R.id.tab_list);
        // All five links must be present before position 4, the last one, is tapped.
        StandIns.waitFor("the home's links", () -> links.getCount() == 5);
        links.performItemClick(null, 4, 0);
        return Screens.open(home, QAndAActivity.class);
    }

    /** The home screen as the launcher's splash opens it (consent given on an earlier run). */
    public static BbsActivity launch() {
        // Static state from earlier tests is cleared before the home screen is built.
        Screens.freshProcess();
        PrivateManager.setPrivateProtectionLocal();
        BbsActivity home = Space.launch();
        // Runs the SyncService intents queued during the start, so that their work is done before
        // the test goes on.
        Screens.runSyncService();
        return home;
    }

    /** The list of a tab, after choosing that tab. */
    public static ListView tab(QAndAActivity screen, int index) {
        ViewPager pager = screen.findViewById(R.id.viewPager);
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(index).select();
        // A fragment's view exists only once the pager has created that page, so the lookup waits
        // for it.
        StandIns.waitFor("tab " + index, () -> ((QAndAFragmentPagerAdapter) pager.getAdapter()).getItem(index).getView() != null);
        View page = ((QAndAFragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
        // Returns the inner ListView, not its RefreshListView wrapper.
        return ((RefreshListView) page.findViewById(R.id.refreshListView)).getRefreshableView();
    }

    /** The row at the adapter position, scrolled into view. */
    public static View row(ListView list, int position) {
        list.setSelection(position);
        // Waits until layout puts the position inside the visible range.
        StandIns.waitFor("row " + position, () -> list.getFirstVisiblePosition() <= position && list.getLastVisiblePosition() >= position);
        // Children are indexed from the first visible position; for example, position 12 with 10
        // first visible is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Scrolls to the list's end and lets it come to rest, as a fling ends. */
    public static void scrollToEnd(ListView list) {
        // Brings the last row into view, then reports an idle scroll state to the RefreshListView
        // three parents up, which is what a finished fling delivers.
        row(list, list.getCount() - 1);
        ((RefreshListView) list.getParent().getParent().getParent()).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Pulls the list down past the point where it refreshes. */
    public static void pull(ListView list) {
        ((RefreshListView) list.getParent().getParent().getParent()).onRefreshBegin(null);
        // Advances the main looper's clock by 300 ms, running whatever the refresh posted within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Long-presses the row and taps the context menu's item with that title (none for null); returns the menu's titles. */
    public static List<String> contextMenu(View row, String title) {
        row.performLongClick();
        // The long press opens an AlertDialog whose list entries are the menu's MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        if (title != null) {
            // The item is clicked at the position of its title.
            items.performItemClick(null, titles.indexOf(title), 0);
        }
        return titles;
    }

    /** Taps the item of the popup menu that the view opens. */
    public static void popup(View opener, int item) {
        opener.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's click listener is called directly with the item of that id, as a tap on the
        // item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
