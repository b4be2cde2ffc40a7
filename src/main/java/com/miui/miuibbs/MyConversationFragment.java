/*
 * Shows two paged lists, private conversations and public messages, and fills each from a
 * CursorLoader over a provider URI, newest dateline first. Fetching is handed to SyncService
 * through intents that carry action strings. Pull-to-refresh resets a page counter and sends a
 * refetch action. Scrolling to the foot increments the counter and sends a fetch action for that
 * page. When a load finishes, the new cursor goes into the matching adapter and the unread label
 * is shown or hidden. Tapping a private conversation asks the service to update it, then an
 * AsyncTask marks it read in the provider and opens its message list through the controller.
 */
package com.miui.miuibbs;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.myspace.MySpaceController;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.PrivateConversation;
import com.miui.miuibbs.provider.PublicMessage;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.RefreshListView;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.ref.SoftReference;

/**
 * The fragment is itself the title buttons' click listener, the pager's page-change listener, the
 * callbacks for both loaders and the item click listener of the private list.
 */
public class MyConversationFragment extends Fragment implements
        ViewPager.OnPageChangeListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    public static final String TAG = MyConversationFragment.class
            .getSimpleName();
    /**
     * Loader ids are the keys that onCreateLoader and onLoadFinished switch on; the PAGE constants
     * have the same values as the pager indices used in onClick and updateStatus.
     */
    private static final int PRIVATE_CONVERSATION_LOADER_ID = 0;
    private static final int PUBLIC_MESSAGE_LOADER_ID = 1;
    public static final int PAGE_PRIVATE_MESSAGE = 0;
    public static final int PAGE_PUBLIC_MESSAGE = 1;

    private MySpaceController mController;
    private DoublePagerAdapter mPagerAdapter;
    /**
     * Set only through newInstance; a fragment built any other way keeps the default 0 and opens
     * on the private page.
     */
    private int initPage;

    private ListView mPrivateList;
    private CursorAdapter mPrivateConversationAdapter;

    private RefreshListView rlvPublicView;
    private CursorAdapter mPublicAdapter;
    private View privateMsgLabel;
    private View publicMsgLabel;
    private RefreshListView rlvPrivateView;
    private Button btnPagerTitleOne;
    private Button btnPagerTitleTwo;
    private ViewPager mViewPager;
    /**
     * Paging counters: a refresh sets them to 0 and each foot scroll pre-increments before
     * sending, so after a refresh two foot scrolls request pages "1" and then "2".
     */
    private int mPrivatePageNum = 0;
    private int mPublicPageNum = 0;

    public static MyConversationFragment newInstance(int initItem) {
        MyConversationFragment mMyConversationFragment = new MyConversationFragment();
        mMyConversationFragment.initPage = initItem;
        return mMyConversationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement MySpaceController, or this cast throws
        // ClassCastException. The adapters start with null cursors so onCreateView can attach them
        // before any loader has delivered data.
        mController = (MySpaceController) getActivity();
        mPagerAdapter = new DoublePagerAdapter();
        mPrivateConversationAdapter = new PrivateConversationAdapter(
                getActivity());
        mPublicAdapter = new PublicMessageAdapter(getActivity());
        // clear notification
        MiPushClient.clearNotification(getActivity().getApplicationContext(),
                2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_conversation,
                container, false);
        // The title buttons use the android text1 and text2 ids, which are the ids onClick
        // switches on.
        btnPagerTitleOne = (Button) rootView
                .findViewById(android.R.id.text1);
        btnPagerTitleTwo = (Button) rootView
                .findViewById(android.R.id.text2);
        btnPagerTitleOne.setText(R.string.title_my_message_private);
        btnPagerTitleTwo.setText(R.string.title_my_message_public);

        btnPagerTitleOne.setOnClickListener(this);
        btnPagerTitleTwo.setOnClickListener(this);
        // The button states assume page 0 here; onPageSelected updates them whenever the pager
        // reports a selection.
        btnPagerTitleOne.setActivated(true);
        btnPagerTitleTwo.setActivated(false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        // The adapter and listener are attached first so the pager can show the requested initial
        // page.
        mViewPager.setCurrentItem(initPage);
        // page one private message
        View pageOneView = rootView.findViewById(R.id.page_one);
        View pageTwoView = rootView.findViewById(R.id.page_two);
        // Both page layouts reuse the ids refresh_listview and empty, so each lookup is made
        // inside its own page view to get the right child.
        rlvPrivateView = (RefreshListView) pageOneView
                .findViewById(R.id.refresh_listview);
        mPrivateList = rlvPrivateView.getRefreshableView();
        mPrivateList.setOnItemClickListener(this);
        rlvPrivateView.setRefreshListener(mPrivateRefreshListener);
        rlvPrivateView.setOnScrollEdgeListener(mPrivateScrollEdgeListener);
        mPrivateList.setAdapter(mPrivateConversationAdapter);

        rlvPublicView = (RefreshListView) pageTwoView
                .findViewById(R.id.refresh_listview);
        rlvPublicView.setRefreshListener(mPublicRefreshListener);
        rlvPublicView.setOnScrollEdgeListener(mPublicScrollEdgeListener);
        rlvPublicView.getRefreshableView().setAdapter(mPublicAdapter);

        // Each list shows its own empty hint while its cursor has no rows, for example before the
        // first sync has written anything.
        TextView emptyViewOne = (TextView) pageOneView
                .findViewById(android.R.id.empty);
        emptyViewOne.setText(R.string.my_message_empty_hint);
        mPrivateList.setEmptyView(emptyViewOne);

        TextView emptyViewTwo = (TextView) pageTwoView
                .findViewById(android.R.id.empty);
        emptyViewTwo.setText(R.string.my_message_empty_hint);
        rlvPublicView.getRefreshableView().setEmptyView(emptyViewTwo);

        // onLoadFinished shows or hides these labels depending on whether any row in the loaded
        // cursor is unread.
        privateMsgLabel = rootView.findViewById(R.id.private_msg_label);
        publicMsgLabel = rootView.findViewById(R.id.public_msg_label);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This casts to MySpaceActivity, which is stricter than the MySpaceController cast in
        // onCreate. Refetches are sent before the loaders start, so local rows can appear at once
        // while the service fetches new data. updateStatus needs mViewPager, which onCreateView
        // has already set by this point.
        super.onActivityCreated(savedInstanceState);
        ((MySpaceActivity) getActivity())
                .setLeftTitleStyle(R.string.title_fragment_my_message);
        refreshPrivateMessage();
        refreshPublicMessage();
        getLoaderManager().initLoader(PRIVATE_CONVERSATION_LOADER_ID, null,
                this);
        getLoaderManager().initLoader(PUBLIC_MESSAGE_LOADER_ID, null, this);

        updateStatus();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with recordPageEnd in onPause, so the statistics cover only the time the fragment
        // is in the foreground.
        BBSMiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        BBSMiStatInterface.recordPageEnd();
    }

    @Override
    public void onClick(View v) {
        // Title buttons switch pages through the pager, and onPageSelected then keeps the button
        // highlight in step.
        switch (v.getId()) {
            case android.R.id.text1:
                mViewPager.setCurrentItem(0);
                break;
            case android.R.id.text2:
                mViewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Exactly one title button is activated, and any index other than 0 counts as the public
        // page.
        btnPagerTitleOne.setActivated(arg0 == 0);
        btnPagerTitleTwo.setActivated(arg0 != 0);

        updateStatus();
    }

    /**
     * Only when the public page is showing does this ask SyncService to update public messages. It
     * runs once at start-up and again on every page selection, so each switch to page 1 sends a
     * new request.
     */
    private void updateStatus() {
        // update public pm
        if (mViewPager.getCurrentItem() == 1) {
            getActivity().startService(
                    (new Intent(getActivity(), SyncService.class))
                            .setAction("update_public_message"));
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    // load conversation loader
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both loaders query the whole table with no projection or selection, sorted newest first;
        // an unknown id returns null.
        CursorLoader loader = null;
        switch (id) {
            case PRIVATE_CONVERSATION_LOADER_ID:
                loader = new CursorLoader(getActivity(), BbsProvider.sPCUri,
                        null, null, null, "dateline DESC");
                break;
            case PUBLIC_MESSAGE_LOADER_ID:
                loader = new CursorLoader(getActivity(), BbsProvider.sPMUri,
                        null, null, null, "dateline DESC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands the old cursor back without closing it, leaving its lifecycle to the
        // loader. Any load that finishes also ends the pull-to-refresh indicator of its list.
        switch (loader.getId()) {
            case PRIVATE_CONVERSATION_LOADER_ID:
                mPrivateConversationAdapter.swapCursor(cursor);
                privateMsgLabel
                        .setVisibility(hasUnreadMessage(cursor, "pm") ? View.VISIBLE
                                : View.GONE);
                rlvPrivateView.refreshComplete();
                break;
            case PUBLIC_MESSAGE_LOADER_ID:
                mPublicAdapter.swapCursor(cursor);
                publicMsgLabel
                        .setVisibility(hasUnreadMessage(cursor, "grouppm") ? View.VISIBLE
                                : View.GONE);
                rlvPublicView.refreshComplete();
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Walks the cursor from row 0 and builds a model object for each row, returning true at the
     * first unread one. For example, with three rows where only the second is unread, it stops at
     * i = 1. The type "pm" selects PrivateConversation, and any other type is read as
     * PublicMessage. A null or empty cursor gives false. The cursor position is left wherever the
     * scan stopped.
     */
    private boolean hasUnreadMessage(Cursor c, String type) {
        if (c != null) {
            for (int i = 0, count = c.getCount(); i < count; i++) {
                if (c.moveToPosition(i)) {
                    if ("pm".equals(type)) {
                        PrivateConversation conversation = new PrivateConversation(
                                c);
                        if (conversation.getUnread()) {
                            return true;
                        }
                    } else {
                        PublicMessage message = new PublicMessage(c);
                        if (message.getUnread()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Only the private list registers this listener. The position counts header views, so it
        // is shifted to an adapter row; with one header, position 3 reads row 2.
        if (parent == mPrivateList) {
            PrivateConversation tPrivateConversation = new PrivateConversation(
                    (Cursor) mPrivateConversationAdapter.getItem(position
                            - mPrivateList.getHeaderViewsCount()));

            // The conversation id goes to the service under the extra key "private_conversion_id",
            // spelled exactly as the service must expect it.
            getActivity().startService(new Intent(getActivity(), SyncService.class)
                    .setAction("update_private_conversation")
                    .putExtra("private_conversion_id", tPrivateConversation.getId()));
            // Built per click, with the activity and controller passed in, because the static task
            // cannot reach the fragment.
            UpdateForumRecommendTask tUpdateForumRecommendTask = new UpdateForumRecommendTask(
                    getActivity(), mController);
            tUpdateForumRecommendTask.execute(tPrivateConversation);
        }
    }

    /**
     * A non-static inner class, so bindView can call the fragment's getString and mController.
     */
    private class PublicMessageAdapter extends CursorAdapter {

        public PublicMessageAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // newView runs only for views that are not recycled; it caches the child TextViews in
            // a holder tag so bindView skips findViewById.
            View tView = LayoutInflater.from(context).inflate(
                    R.layout.notification_list_item, parent, false);
            PublicMessageHolder tHolder = new PublicMessageHolder();
            tHolder.tvDateLine = UiUtil.findTextViewById(tView,
                    R.id.dateline);
            tHolder.tvAuthor = UiUtil.findTextViewById(tView,
                    R.id.author);
            tHolder.tvSummary = UiUtil.findTextViewById(tView,
                    android.R.id.summary);

            tView.setTag(tHolder);
            return tView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            PublicMessageHolder tHolder = (PublicMessageHolder) view.getTag();
            final PublicMessage tMessage = new PublicMessage(cursor);
            tHolder.tvDateLine
                    .setText(tMessage.getFormatedDateline(context));

            // An empty author hides the row's author line; otherwise the author name and the reply
            // text are merged into a format string and rendered as HTML.
            if (!TextUtils.isEmpty(tMessage.getAuthor())) {
                tHolder.tvAuthor.setVisibility(View.VISIBLE);
                String tString = getString(R.string.public_message_author,
                        tMessage.getAuthor(),
                        getString(R.string.public_message_reply));
                tHolder.tvAuthor.setText(Html.fromHtml(tString));
            } else {
                tHolder.tvAuthor.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind so that a recycled view always captures the
            // message of the row it now shows.
            tHolder.tvAuthor.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mController.showEntry("message_list",
                            tMessage.getAuthorid(), tMessage.getAuthor());
                }
            });

            // LinkMovementMethod is required for the links produced by parseTagLink to respond to
            // taps.
            tHolder.tvSummary
                    .setText(UriUtil.parseTagLink(tMessage.getMessage()));
            tHolder.tvSummary.setMovementMethod(LinkMovementMethod.getInstance());
        }

        private class PublicMessageHolder {
            TextView tvAuthor;
            TextView tvDateLine;
            TextView tvSummary;
        }
    }

    /**
     * Static, so it holds no fragment reference; avatar taps go through ActionUtil with the view's
     * own context.
     */
    private static class PrivateConversationAdapter extends CursorAdapter {

        public PrivateConversationAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View tView = LayoutInflater.from(context).inflate(
                    R.layout.private_conversation_list_item, parent, false);
            PrivateConversationHolder tHolder = new PrivateConversationHolder();
            tHolder.tvDateLine = UiUtil.findTextViewById(tView,
                    R.id.dateline);
            tHolder.tvAuthor = UiUtil.findTextViewById(tView,
                    R.id.author);
            tHolder.tvMessage = UiUtil.findTextViewById(tView,
                    R.id.message);
            tHolder.vConversationLabel = UiUtil.findViewById(tView,
                    R.id.conversation_label);
            tHolder.ivAvatar = (ImageView) UiUtil.findById(tView,
                    R.id.author_avatar);
            tView.setTag(tHolder);
            return tView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            PrivateConversation tItem = new PrivateConversation(cursor);
            PrivateConversationHolder tHolder = (PrivateConversationHolder) view
                    .getTag();
            // The dateline is stored as a string of seconds and multiplied by 1000 to get
            // milliseconds, so "60" becomes 60000.
            tHolder.tvDateLine.setText(FormatUtil.formateRelativeTime(context,
                    FormatUtil.parseLong(tItem.getDateline()) * 1000));
            tHolder.tvAuthor.setText(tItem.getLastauthor());
            // toString drops any link spans, so the preview shows plain text, unlike the public
            // list.
            tHolder.tvMessage.setText(UriUtil.parseTagLink(
                    tItem.getMessage()).toString());
            tHolder.vConversationLabel
                    .setVisibility(tItem.getUnread() ? View.VISIBLE
                            : View.GONE);

            // The uid is captured once per bind, so both the avatar load and the click handler use
            // the same user.
            final String tUid = tItem.getLastauthorid();
            UiUtil.loadUserAvater(tHolder.ivAvatar, tUid);

            tHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionUtil.viewHomePage(v.getContext(), tUid);
                }
            });
        }

        private class PrivateConversationHolder {
            TextView tvDateLine;
            TextView tvMessage;
            TextView tvAuthor;
            View vConversationLabel;
            ImageView ivAvatar;
        }

    }

    /**
     * Only reaching the bottom loads the next page; reaching the top does nothing here.
     */
    private OnScrollEdgeListener mPrivateScrollEdgeListener = new OnScrollEdgeListener() {

        @Override
        public void onScrollHead() {
        }

        @Override
        public void onScrollFoot() {
            getPrivateMessage();
        }
    };

    private OnScrollEdgeListener mPublicScrollEdgeListener = new OnScrollEdgeListener() {

        @Override
        public void onScrollHead() {
        }

        @Override
        public void onScrollFoot() {
            getPublicMessage();
        }
    };

    /**
     * The refresh callbacks only start a service and return at once. The refresh indicator is
     * ended later in onLoadFinished, when the provider data reloads.
     */
    private IRefreshView.OnRefreshListener mPrivateRefreshListener = new IRefreshView.OnRefreshListener() {

        @Override
        public void doRefreshInBackground() {
            refreshPrivateMessage();
        }
    };

    private IRefreshView.OnRefreshListener mPublicRefreshListener = new IRefreshView.OnRefreshListener() {

        @Override
        public void doRefreshInBackground() {
            refreshPublicMessage();
        }
    };

    /**
     * Pre-increment means the first load-more after a refresh requests page "1"; the page number
     * is sent as a string.
     */
    private void getPrivateMessage() {
        Intent i = new Intent(getActivity(), SyncService.class);
        i.setAction("fetch_private_conversation");
        i.putExtra("page", String.valueOf(++mPrivatePageNum));
        getActivity().startService(i);
    }

    private void getPublicMessage() {
        Intent i = new Intent(getActivity(), SyncService.class);
        i.setAction("fetch_public_message");
        i.putExtra("page", String.valueOf(++mPublicPageNum));
        getActivity().startService(i);
    }

    /**
     * Resetting the counter here makes the next foot scroll start again at page "1" after a full
     * refetch.
     */
    private void refreshPrivateMessage() {
        mPrivatePageNum = 0;
        Intent i = new Intent(getActivity(), SyncService.class);
        i.setAction("refetch_private_conversation");
        getActivity().startService(i);
    }

    private void refreshPublicMessage() {
        mPublicPageNum = 0;
        Intent i = new Intent(getActivity(), SyncService.class);
        i.setAction("refetch_public_message");
        getActivity().startService(i);
    }

    /**
     * Holds the activity and controller through SoftReference so a pending task does not keep them
     * strongly reachable. If either reference has been cleared, the step that needs it returns
     * early.
     */
    private static class UpdateForumRecommendTask extends
            AsyncTask<PrivateConversation, Void, PrivateConversation> {
        private SoftReference<Activity> mActivityRef;
        private SoftReference<MySpaceController> mControllerRef;

        public UpdateForumRecommendTask(Activity contextRef,
                MySpaceController contrallerRef) {
            mActivityRef = new SoftReference<Activity>(contextRef);
            mControllerRef = new SoftReference<MySpaceController>(contrallerRef);
        }

        @Override
        protected PrivateConversation doInBackground(
                PrivateConversation... params) {
            // The task quits with null if the activity is gone or no conversation was passed;
            // onPostExecute then does nothing.
            if (mActivityRef == null || mActivityRef.get() == null
                    || params == null || params.length == 0) {
                return null;
            }
            PrivateConversation tPrivateConversation = params[0];
            if (tPrivateConversation == null) {
                return null;
            }

            ContentResolver tResolver = mActivityRef.get().getContentResolver();
            // The unread flag is set to "0", and all of the model's content values are written
            // back to its own URI for the row whose id matches.
            tPrivateConversation.setUnread(String.valueOf(0));
            ContentValues tContentValues = tPrivateConversation
                    .toContentValues();

            tResolver.update(tPrivateConversation.getDbUri(),
                    tContentValues, "id=?",
                    new String[] { tPrivateConversation.getId() });

            return tPrivateConversation;
        }

        @Override
        protected void onPostExecute(PrivateConversation result) {
            // Runs on the UI thread after the update and opens the message list for the
            // conversation's touid and tousername; a null result or a cleared controller skips
            // navigation.
            if (result == null || mControllerRef == null
                    || mControllerRef.get() == null) {
                return;
            }

            mControllerRef.get().showEntry("message_list",
                    result.getTouid(), result.getTousername());
        }
    }

}
