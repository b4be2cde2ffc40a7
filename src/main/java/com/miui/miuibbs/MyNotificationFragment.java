/*
 * Shows two pages of notifications, personal and system, each read from the local notification
 * provider by a cursor loader and listed in a pull-to-refresh list. Server fetches go to
 * SyncService as intents: reaching a list's foot asks for that kind's next page, and
 * pull-to-refresh resets both page counters and asks for one refetch. Selecting a page sends an
 * update_notification request for that page's type. Each new cursor from a loader is swapped into
 * its adapter, toggles an unread marker for its tab and stops that list's refresh spinner.
 */
package com.miui.miuibbs;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.Notification;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.RefreshListView;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MyNotificationFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, IRefreshView.OnRefreshListener {
    public static final String TAG = MyNotificationFragment.class.getSimpleName();
    private static final int PERSONAL_NOTIFICATION_LOADER_ID = 0;
    private static final int SYSTEM_NOTIFICATION_LOADER_ID = 1;
    /**
     * Pager positions used by onClick and onPageSelected; position 0 is the personal page and 1
     * the system page.
     */
    public static final int PAGE_PRIVATE_NOTIFICATION = 0;
    public static final int PAGE_PUBLIC_NOTIFICATION = 1;

    private ViewPager mViewPager;
    private View privateNotifyLabel;
    private View publicNotifyLabel;
    private DoublePagerAdapter mPagerAdapter;
    private CursorAdapter mPersonalAdapter;
    private CursorAdapter mSystemAdapter;
    /**
     * Set only by newInstance; it stays 0 for an instance built any other way.
     */
    private int initPage;
    private Button btnPagerTitleOne;
    private Button btnPagerTitleTwo;

    /**
     * Last page number requested per list. It is pre-incremented before each fetch, so the first
     * request asks for page 1, and refreshNotification sets it back to 0.
     */
    private int mPersonalPageNum = 0;
    private int mSystemPageNum = 0;
    private RefreshListView rflPersonalList;
    private RefreshListView rflSystemList;

    /**
     * Reaching the bottom of the personal list fetches its next page; reaching the top does
     * nothing.
     */
    private OnScrollEdgeListener mUserScollEdgeListener = new OnScrollEdgeListener() {
        @Override
        public void onScrollHead() {}

        @Override
        public void onScrollFoot() {
            getUserNotification();
        }
    };

    private OnScrollEdgeListener mSystemScollEdgeListener = new OnScrollEdgeListener() {
        @Override
        public void onScrollHead() {}

        @Override
        public void onScrollFoot() {
            getSystemNotification();
        }
    };

    public static MyNotificationFragment newInstance(int initPage) {
        MyNotificationFragment fragment = new MyNotificationFragment();
        fragment.initPage = initPage;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPagerAdapter = new DoublePagerAdapter();
        mPersonalAdapter = new NotificationAdapter(getActivity());
        mSystemAdapter = new NotificationAdapter(getActivity());
        // Asks MiPush to clear the pushed notification with id 3 as soon as this screen is
        // created.
        MiPushClient.clearNotification(getActivity().getApplicationContext(), 3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_my_notification, container, false);
        btnPagerTitleOne = (Button) contentView.findViewById(android.R.id.text1);
        btnPagerTitleTwo = (Button) contentView.findViewById(android.R.id.text2);
        btnPagerTitleOne.setText(R.string.title_notification_personal);
        btnPagerTitleTwo.setText(R.string.title_notification_system);

        btnPagerTitleOne.setOnClickListener(this);
        btnPagerTitleTwo.setOnClickListener(this);

        // Tab one starts active. Later page changes update both tabs through onPageSelected.
        btnPagerTitleOne.setActivated(true);
        btnPagerTitleTwo.setActivated(false);

        mViewPager = (ViewPager) contentView.findViewById(R.id.view_pager);
        mViewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(initPage);

        View personalView = contentView.findViewById(R.id.page_one);
        View systemView = contentView.findViewById(R.id.page_two);

        // Both pages carry a list with the same refresh_listview id, so each lookup is scoped to
        // its own page view rather than to contentView.
        rflPersonalList = (RefreshListView) personalView.findViewById(R.id.refresh_listview);
        rflPersonalList.setOnScrollEdgeListener(mUserScollEdgeListener);
        rflPersonalList.setRefreshListener(this);
        // Each list has its own adapter. The refresh listener is this fragment for both lists, so
        // a pull on either one refreshes both kinds.
        rflPersonalList.getRefreshableView().setAdapter(mPersonalAdapter);

        rflSystemList = (RefreshListView) systemView.findViewById(R.id.refresh_listview);
        rflSystemList.setOnScrollEdgeListener(mSystemScollEdgeListener);
        rflSystemList.setRefreshListener(this);
        rflSystemList.getRefreshableView().setAdapter(mSystemAdapter);

        TextView emptyViewPerson = (TextView) personalView.findViewById(android.R.id.empty);
        emptyViewPerson.setText(R.string.notification_empty_hint);
        rflPersonalList.getRefreshableView().setEmptyView(emptyViewPerson);

        TextView emptyViewSystem = (TextView) systemView.findViewById(android.R.id.empty);
        emptyViewSystem.setText(R.string.notification_empty_hint);
        rflSystemList.getRefreshableView().setEmptyView(emptyViewSystem);

        privateNotifyLabel = contentView.findViewById(R.id.private_msg_label);
        publicNotifyLabel = contentView.findViewById(R.id.public_msg_label);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((MySpaceActivity) getActivity()).setLeftTitleStyle(R.string.title_fragment_my_notification);
        // The first calls ask the service for page 1 of each kind. The loaders show what the
        // provider already holds and deliver again if the provider reports a change.
        getUserNotification();
        getSystemNotification();
        getLoaderManager().initLoader(PERSONAL_NOTIFICATION_LOADER_ID, null, this);
        getLoaderManager().initLoader(SYSTEM_NOTIFICATION_LOADER_ID, null, this);
        // Runs after the pager has been set to initPage, so the first update request matches the
        // visible page.
        updateStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        BBSMiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        BBSMiStatInterface.recordPageEnd();
    }

    @Override
    public void onClick(View v) {
        // Each tab id maps to a pager position; any other view is ignored.
        switch (v.getId()) {
        case android.R.id.text1:
            mViewPager.setCurrentItem(0);
            break;
        case android.R.id.text2:
            mViewPager.setCurrentItem(1);
            break;
        default:
            break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Any position other than 0 activates tab two, so only one tab is active at a time.
        btnPagerTitleOne.setActivated((position == 0));
        btnPagerTitleTwo.setActivated((position != 0));
        updateStatus();
    }

    /**
     * Sends "notice" when page 0 is shown and "system" when page 1 is shown; any other position
     * sends nothing. The personal page uses "notice" here but "user" when fetching.
     */
    private void updateStatus() {
        if (mViewPager.getCurrentItem() == 0) {
            getActivity().startService(
                    new Intent(getActivity(), SyncService.class).setAction("update_notification").putExtra(
                            "notify_type", "notice"));
        }
        if (mViewPager.getCurrentItem() == 1) {
            getActivity().startService(
                    new Intent(getActivity(), SyncService.class).setAction("update_notification").putExtra(
                            "notify_type", "system"));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
        case PERSONAL_NOTIFICATION_LOADER_ID:
            // Personal rows are those whose type is post, pcomment, at or reward; a row of type
            // task falls to the system page instead. Both queries sort newest first by dateline.
            String privateWhereClause = "type=? or type=? or type=? or type=?";
            String[] privateWhereArgs = new String[] { "post", "pcomment", "at", "reward" };
            loader = new CursorLoader(getActivity(), BbsProvider.sNotifyUri, null, privateWhereClause,
                    privateWhereArgs, "dateline DESC");
            break;
        case SYSTEM_NOTIFICATION_LOADER_ID:
            String publicWhereClause = "type=? or type=?";
            String[] publicWhereArgs = new String[] { "system", "task" };
            loader = new CursorLoader(getActivity(), BbsProvider.sNotifyUri, null, publicWhereClause, publicWhereArgs,
                    "dateline DESC");
            break;
        default:
            break;
        }
        // An unknown id yields null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        switch (loaderId) {
        case PERSONAL_NOTIFICATION_LOADER_ID:
            // changeCursor also closes the previous cursor, so the old data is not kept open.
            mPersonalAdapter.changeCursor(data);
            // The marker shows if any row in the new cursor is unread, and it is hidden for a null
            // or empty cursor.
            privateNotifyLabel.setVisibility(hasUnreadNotification(data) ? View.VISIBLE : View.GONE);
            // Stops the spinner of this list only; the other list stops when its own loader
            // delivers.
            rflPersonalList.refreshComplete();
            break;
        case SYSTEM_NOTIFICATION_LOADER_ID:
            mSystemAdapter.changeCursor(data);
            publicNotifyLabel.setVisibility(hasUnreadNotification(data) ? View.VISIBLE : View.GONE);
            rflSystemList.refreshComplete();
            break;
        default:
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    /**
     * Walks the rows from position 0, building a Notification for each, and returns at the first
     * unread one. With rows read, read, unread it stops at position 2. A null or empty cursor
     * returns false. The cursor is left at the last row visited; the adapter moves to each
     * position itself before binding.
     */
    private boolean hasUnreadNotification(Cursor cursor) {
        if (cursor != null) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                if (cursor.moveToPosition(i)) {
                    Notification notification = new Notification(cursor);
                    if (notification.getUnread()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts with no cursor and flags 0, so it registers no observer of its own; new data arrives
     * only through the loader callbacks.
     */
    private class NotificationAdapter extends CursorAdapter {

        public NotificationAdapter(Context context) {
            // The null cursor shows an empty list until the first onLoadFinished call.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.notification_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Notification notification = new Notification(cursor);
            // Each bind builds a fresh Notification from the row the adapter has moved to.
            UiUtil.findTextViewById(view, R.id.dateline).setText(notification.getFormatedDateline(context));
            TextView note = UiUtil.findTextViewById(view, android.R.id.summary);
            // Tag links in the note become clickable spans, and LinkMovementMethod lets taps on
            // them open the link.
            note.setText(UriUtil.parseTagLink(notification.getNote()));
            note.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Called by either list on pull-to-refresh.
     */
    @Override
    public void doRefreshInBackground() {
        refreshNotification();
    }

    private void getUserNotification() {
        Intent service = new Intent(getActivity(), SyncService.class);
        service.setAction("fetch_notification");
        // With the counter at 0 this sends page "1", and the next call sends "2". The page goes as
        // a string extra.
        service.putExtra("page", String.valueOf(++mPersonalPageNum));
        service.putExtra("notify_type", "user");
        getActivity().startService(service);
    }

    private void getSystemNotification() {
        Intent service = new Intent(getActivity(), SyncService.class);
        service.setAction("fetch_notification");
        service.putExtra("page", String.valueOf(++mSystemPageNum));
        service.putExtra("notify_type", "system");
        getActivity().startService(service);
    }

    /**
     * Both counters drop to 0 before a single refetch request without a notify_type, so after a
     * refresh the next foot scroll on either list asks for page 1.
     */
    private void refreshNotification() {
        mPersonalPageNum = 0;
        mSystemPageNum = 0;
        Intent service = new Intent(getActivity(), SyncService.class);
        service.setAction("refetch_notification");
        getActivity().startService(service);
    }
}
