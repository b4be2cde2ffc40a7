/*
 * Shows two grids of feedback categories. When one is tapped, it makes sure the user is signed in
 * before opening the feedback composer for that category's forum. An AsyncTaskLoader builds the
 * fixed list of FeedbackEntry values, and onLoadFinished splits it by type into a hardware grid
 * and a software grid, adding a MORE cell to the software grid only. A tap goes from onItemClick
 * to composeFeedback, which asks BbsAccountManager for the account state; if the user is not
 * signed in, the forum id waits in mFeedbackForumId until LoginActivity returns to
 * onActivityResult. The loader is created in onActivityCreated, which runs before onStart may
 * force a reload.
 */
package com.miui.miuibbs;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.miui.miuibbs.activity.FeedbackEntryDetailActivity;
import com.miui.miuibbs.activity.LoginActivity;
import com.miui.miuibbs.provider.Feedback;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.GridAdapter;
import com.miui.miuibbs.utility.GridEntry;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.Util;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.Arrays;
import java.util.List;

public class FeedbackEntryFragment extends Fragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Object> {
    public static final String TAG = FeedbackEntryFragment.class.getSimpleName();

    /**
     * Id passed to initLoader and checked in onCreateLoader and onLoadFinished; this is the only
     * loader the fragment runs.
     */
    private static final int FEEDBACK_ENTRY_LOADER = 0;

    private GridView mHardwareEntryGrid;
    private GridView mSoftwareEntryGrid;

    private EntryAdapter mHardwareEntryAdapter;
    private EntryAdapter mSoftwareEntryAdapter;

    /**
     * Kept so onStart can force another load when either grid is still empty.
     */
    private Loader<Object> mEntryLoader;
    /**
     * Forum id of the category tapped while signed out; onActivityResult uses it after login and
     * then sets it back to null.
     */
    private String mFeedbackForumId;

    /**
     * Feedback categories. Type decides both the grid (8 goes to the software grid, any other
     * value to the hardware grid) and how getFeedbackForumId finds the forum, and packageName is
     * set only for type 8.
     */
    public enum FeedbackEntry {
        REBOOT(R.string.title_feedback_reboot, R.drawable.ic_feedback_reboot,
                0, null),
        POWER(R.string.title_feedback_power, R.drawable.ic_feedback_power,
                1, null),
        CAMERA(R.string.title_feedback_camera, R.drawable.ic_feedback_camera,
                5, null),
        BROWSER(R.string.title_feedback_browser, R.drawable.ic_feedback_browser,
                8, "com.android.browser"),
        MESSAGING(R.string.title_feedback_messaging, R.drawable.ic_feedback_messaging,
                8, "com.android.mms"),
        CONTACTS(R.string.title_feedback_contacts, R.drawable.ic_feedback_contacts,
                8, "com.android.contacts"),
        THEMES(R.string.title_feedback_themes, R.drawable.ic_feedback_themes,
                8, "com.android.thememanager"),
        SECURITY(R.string.title_feedback_security, R.drawable.ic_feedback_security,
                8, "com.miui.securitycenter"),
        MUSIC(R.string.title_feedback_music, R.drawable.ic_feedback_music,
                8, "com.miui.player"),
        SETTINGS(R.string.title_feedback_settings, R.drawable.ic_feedback_settings,
                8, "com.android.settings"),
        VIDEO(R.string.title_feedback_video, R.drawable.ic_feedback_video,
                8, "com.miui.video"),
        PHONE(R.string.title_feedback_phone, R.drawable.ic_feedback_phone,
                8, "com.android.phone"),
        Market(R.string.title_feedback_market, R.drawable.ic_feedback_market,
                8, "com.xiaomi.market"),
        Updater(R.string.title_feedback_updater, R.drawable.ic_feedback_updater,
                8, "com.android.updater");

        public final int titleRes, iconRes, type;
        public final String packageName;

        FeedbackEntry(int titleRes, int iconRes, int type, String packageName) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.type = type;
            this.packageName = packageName;
        }

        /**
         * Maps type to a forum id: 0, 1 and 5 use fixed Feedback constants, while 8 looks the id
         * up by packageName, e.g. BROWSER passes its package to Feedback.getIdForPackage. Any
         * other type matches no case and returns null.
         */
        public String getFeedbackForumId() {
            String id = null;
            switch (type) {
                case 0:
                    id = Feedback.FID_FEEDBACK_REBOOT;
                    break;
                case 1:
                    id = Feedback.FID_FEEDBACK_POWER_CONSUMING;
                    break;
                case 5:
                    id = Feedback.FID_FEEDBACK_CAMERA;
                    break;
                case 8:
                    id = Feedback.getIdForPackage(packageName);
                    break;
            }
            return id;
        }
    }

    /**
     * Grid adapter whose cells show a FeedbackEntry's title and icon, or the more title and icon
     * for GridEntry.MORE.
     */
    private static class EntryAdapter extends GridAdapter {

        public EntryAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when one is given, else inflates a new one without
            // attaching it to the parent.
            ViewGroup container = (ViewGroup) (convertView != null ? convertView : LayoutInflater
                    .from(getContext()).inflate(R.layout.feedback_entry_item, parent, false));
            // handleEntry comes from GridAdapter; when it returns true, the title and icon are
            // left untouched.
            if (!handleEntry(container, position)) {
                int titleRes, iconRes;
                GridEntry entry = getItem(position);
                if (entry == GridEntry.MORE) {
                    titleRes = R.string.title_more;
                    iconRes = R.drawable.ic_feedback_more;
                } else {
                    // Every other entry must wrap a FeedbackEntry here, or this cast throws
                    // ClassCastException.
                    FeedbackEntry fe = (FeedbackEntry) entry.object;
                    titleRes = fe.titleRes;
                    iconRes = fe.iconRes;
                }

                UiUtil.findTextViewById(container, android.R.id.title).setText(titleRes);
                UiUtil.findImageViewById(container, android.R.id.icon)
                        .setImageResource(iconRes);
            }
            return container;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapters are created here rather than in onCreateView, so onCreateView only binds
        // them to fresh grids and onLoadFinished always has adapters to fill.
        mHardwareEntryAdapter = new EntryAdapter(getActivity());
        // Column count comes from an integer resource, so it can differ per configuration; both
        // grids use the same value.
        mHardwareEntryAdapter.setNumColumns(getResources().getInteger(R.integer.grid_colum_feedback));
        mSoftwareEntryAdapter = new EntryAdapter(getActivity());
        mSoftwareEntryAdapter.setNumColumns(getResources().getInteger(R.integer.grid_colum_feedback));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_feedback_entry, container, false);
        mHardwareEntryGrid = (GridView) root.findViewById(R.id.hardware_type);
        mSoftwareEntryGrid = (GridView) root.findViewById(R.id.software_type);
        mHardwareEntryGrid.setAdapter(mHardwareEntryAdapter);
        mSoftwareEntryGrid.setAdapter(mSoftwareEntryAdapter);
        // One listener serves both grids; onItemClick reads the entry from whichever parent was
        // tapped.
        mHardwareEntryGrid.setOnItemClickListener(this);
        mSoftwareEntryGrid.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader hands back the existing loader when one with this id is already registered.
        // AsyncTaskLoader does not start work by itself unless onStartLoading is overridden, which
        // FeedbackEntryLoader does not do, so forceLoad starts it.
        mEntryLoader = getLoaderManager().initLoader(FEEDBACK_ENTRY_LOADER, null, this);
        mEntryLoader.forceLoad();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on return to the fragment when a grid is still empty; mEntryLoader is already
        // set because onActivityCreated runs before onStart.
        if (mHardwareEntryAdapter.isEmpty() || mSoftwareEntryAdapter.isEmpty()) {
            mEntryLoader.forceLoad();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of the LoginActivity started by composeFeedback.
            case IntentExtra.REQUEST_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    // On the English channel the composer also gets ForumNode.FID_BUG_REPORT,
                    // matching the branch composeFeedback takes when already signed in.
                    if (Util.isEnglishChannel())
                        ActionUtil.composeFeedback(getActivity(), ForumNode.FID_BUG_REPORT, mFeedbackForumId);
                    else
                        ActionUtil.composeFeedback(getActivity(), mFeedbackForumId);
                }
                // Cleared whether or not login succeeded, so a later login result cannot reuse an
                // old id.
                mFeedbackForumId = null;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with recordPageEnd in onPause so the statistics SDK times how long this page is
        // shown under TAG.
        MiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GridEntry entry = (GridEntry) parent.getItemAtPosition(position);
        // Entries whose object is null are ignored.
        if (entry.object != null) {
            // The MORE cell opens FeedbackEntryDetailActivity instead of composing;
            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET clears that activity from the task when the task
            // is reset.
            if (entry == GridEntry.MORE) {
                final Context context = getActivity();
                Intent intent = new Intent(context, FeedbackEntryDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            } else {
                FeedbackEntry fe = (FeedbackEntry) entry.object;
                composeFeedback(fe.getFeedbackForumId());
            }
        }
    }

    /**
     * The account state arrives through onAccountState on the callback rather than as a return
     * value.
     */
    private void composeFeedback(final String forumId) {
        BbsAccountManager.getInstance(getActivity()).ensureAccount(getActivity(),
                new BbsAccountManager.SimpleAccountCallback(getActivity()) {
                    @Override
                    public void onAccountState(String state) {
                        // The callback may arrive after the fragment is detached; isAdded keeps
                        // getActivity and startActivityForResult from being used then.
                        if (isAdded()) {
                            // Only the exact state login counts as signed in; any other state
                            // sends the user to LoginActivity.
                            if (state.equals("login")) {
                                if (Util.isEnglishChannel())
                                    ActionUtil.composeFeedback(getActivity(), ForumNode.FID_BUG_REPORT, forumId);
                                else
                                    ActionUtil.composeFeedback(getActivity(), forumId);
                            } else {
                                // Stored so onActivityResult can compose for this forum once login
                                // returns RESULT_OK.
                                mFeedbackForumId = forumId;
                                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                startActivityForResult(loginIntent, IntentExtra.REQUEST_LOGIN);
                            }
                        }
                    }
                });
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Any id other than FEEDBACK_ENTRY_LOADER yields a null loader.
        Loader<Object> loader = null;
        switch (id) {
            case FEEDBACK_ENTRY_LOADER:
                loader = new FeedbackEntryLoader(getActivity());
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case FEEDBACK_ENTRY_LOADER:
                // A null result leaves both grids as they were.
                if (data != null) {
                    @SuppressWarnings("unchecked") List<GridEntry> entries = (List<GridEntry>) data;
                    // Clearing first keeps a forced reload from duplicating entries. With the list
                    // from FeedbackEntryLoader, REBOOT, POWER and CAMERA (types 0, 1 and 5) land
                    // in the hardware grid and the eleven type 8 entries in the software grid,
                    // followed by MORE.
                    mSoftwareEntryAdapter.clear();
                    mHardwareEntryAdapter.clear();
                    for (GridEntry entry : entries) {
                        FeedbackEntry fe = (FeedbackEntry) entry.object;
                        if (fe.type == 8) {
                            mSoftwareEntryAdapter.add(entry);
                        } else {
                            mHardwareEntryAdapter.add(entry);
                        }
                    }
                    mSoftwareEntryAdapter.add(GridEntry.MORE);
                    // Called only once both adapters hold their final entries, MORE included.
                    mHardwareEntryAdapter.fillGrid();
                    mSoftwareEntryAdapter.fillGrid();
                }
                break;
        }
    }

    /**
     * The adapters keep the entries already added, so nothing is cleared here.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Builds the fixed list of fourteen entries on a background thread; the order here is the
     * order within each grid.
     */
    private static class FeedbackEntryLoader extends AsyncTaskLoader<Object> {

        public FeedbackEntryLoader(Context context) {
            super(context);
        }

        @Override
        public Object loadInBackground() {
            GridEntry[] entries = new GridEntry[]{
                    new GridEntry(FeedbackEntry.REBOOT),
                    new GridEntry(FeedbackEntry.POWER),
                    new GridEntry(FeedbackEntry.CAMERA),
                    new GridEntry(FeedbackEntry.BROWSER),
                    new GridEntry(FeedbackEntry.MESSAGING),
                    new GridEntry(FeedbackEntry.CONTACTS),
                    new GridEntry(FeedbackEntry.THEMES),
                    new GridEntry(FeedbackEntry.SECURITY),
                    new GridEntry(FeedbackEntry.MUSIC),
                    new GridEntry(FeedbackEntry.SETTINGS),
                    new GridEntry(FeedbackEntry.VIDEO),
                    new GridEntry(FeedbackEntry.PHONE),
                    new GridEntry(FeedbackEntry.Market),
                    new GridEntry(FeedbackEntry.Updater)
            };
            // Arrays.asList gives a fixed-size list backed by the array, which onLoadFinished only
            // reads.
            return Arrays.asList(entries);
        }
    }
}
