package com.miui.miuibbs.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.activity.ChooseForumActivity;
import com.miui.miuibbs.activity.ComposeActivity;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.widget.RefreshListView;

import forumstub.ForumServer;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The writing tests' start: alice signed in on the home screen; its forum tab and the way to compose. */
@Config(shadows = ParcelledServiceIntents.class)
public abstract class WriteScreens {

    protected Application app;
    protected ForumServer server;
    protected BbsActivity home;
    private ChooseForumActivity choose;

    @Before
    public void openHome() {
        app = RuntimeEnvironment.getApplication();
        // Order matters: sign-in comes after StandIns.server, which clears sign-in, and before the
        // home screen is built, so the home screen starts signed in.
        server = StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        SignIn.as("20001", "alice-pass1");
        home = Robolectric.buildActivity(BbsActivity.class).setup().get();
        // Runs the sync-service intents that the home screen started; the tab is ready once it
        // lists 10 rows.
        Posting.runSyncService();
        StandIns.waitFor("the forum tab", () -> rows().size() == 10);
    }

    @After
    public void signOut() {
        SignIn.nobody();
    }

    /** The forum tab's compose button, then the forum tree down to the forum named last. */
    protected ComposeActivity composeIn(String... path) {
        home.findViewById(R.id.compose_action_button).performClick();
        choose = Screens.open(home, ChooseForumActivity.class);
        AbsListView forums = choose.findViewById(R.id.show_forums);
        StandIns.waitFor("the forum tree", () -> forums.getCount() > 0);
        // Each name is searched from position 0 of the list as it stands, and each click is
        // expected to show the next level of the tree for the next name.
        for (String name : path) {
            int i = 0;
            while (!name.equals(((ForumNode) forums.getItemAtPosition(i)).getName())) {
                i++;
            }
            // A null view is enough, because the click reaches the item listener by position.
            forums.performItemClick(null, i, 0);
        }
        choose.findViewById(R.id.submit_button).performClick();
        return Screens.open(choose, ComposeActivity.class);
    }

    protected static void chooseType(Activity compose, String type) {
        View types = compose.findViewById(R.id.type);
        StandIns.waitFor("the topic types", () -> types.getVisibility() == View.VISIBLE);
        types.performClick();
        // The type picker opens as a dialog.
        AbsListView list = ShadowDialog.getLatestDialog().findViewById(R.id.bbs_spinner_listview);
        // The list is ready only once every item has a child view, that is, once all rows are laid
        // out.
        StandIns.waitFor("the type list", () -> list.getChildCount() == list.getCount());
        list.performItemClick(null, Screens.texts(list).indexOf(type), 0);
    }

    /** Post: the parcelled SyncService intents, once the compose result went back to the forum tab. */
    protected List<Intent> post(Activity compose) {
        compose.findViewById(R.id.btnSend).performClick();
        List<Intent> sent = Posting.sent();
        // Robolectric does not deliver results between screens, so each finished screen's result
        // goes back by hand to the screen below it: compose to the chooser, then the chooser to
        // home.
        Posting.returnResult(choose, compose);
        Posting.returnResult(home, choose);
        StandIns.waitFor("the compose screens closed", () -> compose.isFinishing() && choose.isFinishing());
        return sent;
    }

    protected ListView forumList() {
        ViewGroup pager = home.findViewById(R.id.view_pager);
        // The forum tab is the view pager's child at index 1; its list sits inside the refreshable
        // list.
        return ((RefreshListView) pager.getChildAt(1).findViewById(R.id.recommend_list)).getListView();
    }

    /** The forum tab's rows (without the tabs above them), each as its texts. */
    protected List<String> rows() {
        ListView list = forumList();
        List<String> rows = new ArrayList<>();
        // Runs from the first row after the headers to the last before the footers; each row is
        // built fresh and its texts are joined by " | ", as in "Night sky | …".
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(String.join(" | ", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /** A status button (R.id.post_status_left/right) of the forum tab's row of a topic. */
    protected TextView statusButton(String subject, int id) {
        // A one-element array carries the view out of the lambda, whose captured locals must be
        // effectively final.
        TextView[] button = new TextView[1];
        StandIns.waitFor("the row of " + subject + " with its button", () -> {
            if (!rows().toString().contains(subject)) {
                return false;
            }
            ListView list = forumList();
            // Looked up again on every pass because the list can change between passes; the
            // adapter position is the header count plus the index in rows().
            int row = list.getHeaderViewsCount() + rows().indexOf(rows().stream().filter(r -> r.contains(subject)).findFirst().get());
            button[0] = list.getAdapter().getView(row, null, list).findViewById(id);
            return button[0] != null;
        });
        return button[0];
    }

    /** Pulls the forum tab's list down: the pull ends in the list's onRefreshBegin. */
    protected void refreshForumTab() {
        // The list's parent is the pull-to-refresh frame, whose grandparent is the refreshable
        // list. onRefreshBegin is called as the frame would call it at the end of a pull, then 500
        // ms of looper time pass and the sync intents run.
        PtrFrameLayout ptr = (PtrFrameLayout) forumList().getParent();
        ((RefreshListView) ptr.getParent().getParent()).onRefreshBegin(ptr);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Posting.runSyncService();
    }
}
