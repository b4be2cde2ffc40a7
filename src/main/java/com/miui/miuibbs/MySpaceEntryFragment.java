/*
 * Builds the personal-space screen from a preference XML plus a list header that shows either the
 * account summary with a check-in button or a login prompt. On each resume a background task reads
 * the account cookie, and its result drives updateView. When logged in, updateView fetches user
 * info through the Volley queue and then check-in info, and it re-renders once both are cached.
 * Two cursor loaders watch for new messages and notifications to toggle the entry labels.
 * Preference clicks go to the host activity, which must implement MySpaceController, or open forum
 * URLs, or start the login screen. A login result clears the cached info and reloads the cookie.
 */
package com.miui.miuibbs;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.activity.LoginActivity;
import com.miui.miuibbs.activity.MyInfoActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.CheckInResult;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.constant.UriConstant;
import com.miui.miuibbs.provider.AccountInfo;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.CheckInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.HttpUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AlertDialog;
import com.miui.miuibbs.widget.LabelPreference;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry page of the user's own space: account summary, check-in and the personal entries.
 */
public class MySpaceEntryFragment extends PreferenceFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String TAG = "MySpaceEntryFragment";

    private static final String KEY_MESSAGE = "message";
    private static final String KEY_NOTIFICATION = "notification";
    private static final String KEY_TOPIC = "topic";
    private static final String KEY_REPLY = "reply";
    private static final String KEY_FAVORITE = "favorite";
    private static final String KEY_TRAFFIC_RECHARGE = "traffic_recharge";
    private static final String KEY_SETTING = "setting";
    private static final String KEY_CHANGE_ACCOUNT = "change_account";
    private static final String KEY_USUAL_GROUP ="usual_group";
    private static final String KEY_MESSAGE_GROUP = "message_group";
    private PreferenceCategory usualGroup;
    private PreferenceCategory messageGroup;

    /**
     * Bound by key in onCreate, and the casts require the preference XML to declare each of these
     * keys as a LabelPreference.
     */
    private LabelPreference mMessage, mNotification, mTopic, mReply, mFavorite;
    private LabelPreference mTrafficRecharge, mSetting, mChangeAccount;

    private View mMyInfoSummary;
    private ImageView mMyAvatar;
    private TextView mMyName, mMyCredits;

    /**
     * The stub is inflated only on the first logged-out render, and mLoginView stays null until
     * then.
     */
    private ViewStub mLoginViewStub;
    private View  mLoginView;

    private View mCheckInView;
    private Button mCheckInButton;
    private TextView mCheckInInfo;

    private ListView mPreferences;

    /**
     * Cached server responses. updateView refetches only while either one is null, and a login
     * result resets both so the new account's data is loaded.
     */
    private AccountInfo mMyInfo;
    private CheckInfo mMyCheckInfo;

    private LoadCookieTask mLoadCookieTask;
    /**
     * Filled by LoadCookieTask, and both info requests do nothing while it is null.
     */
    private Map<String, String> mCookie;
    /**
     * Cached login state, set in onCreate and refreshed by every updateView. ensureLogin reads
     * only this field.
     */
    private boolean mLogin;

    private RequestQueue mQueue;

    private CheckInTask checkinTask;

    /**
     * These ids are also the switch keys in onCreateLoader and onLoadFinished, so they must stay
     * distinct.
     */
    private static final int MESSAGE_LOADER_ID = 0;
    private static final int NOTIFICATION_LOADER_ID = 1;

    private MySpaceController mController;

    public static MySpaceEntryFragment newInstance() {
        return new MySpaceEntryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls, which would otherwise return null and fail on
        // the setIcon calls below.
        addPreferencesFromResource(R.xml.fragment_my_space);

        mMessage = (LabelPreference) findPreference(KEY_MESSAGE);
        mNotification = (LabelPreference) findPreference(KEY_NOTIFICATION);
        mTopic = (LabelPreference) findPreference(KEY_TOPIC);
        mReply = (LabelPreference) findPreference(KEY_REPLY);
        mFavorite = (LabelPreference) findPreference(KEY_FAVORITE);
        mTrafficRecharge = (LabelPreference) findPreference(KEY_TRAFFIC_RECHARGE);
        mSetting = (LabelPreference) findPreference(KEY_SETTING);
        mChangeAccount = (LabelPreference) findPreference(KEY_CHANGE_ACCOUNT);
        usualGroup = (PreferenceCategory) findPreference(KEY_USUAL_GROUP);
        messageGroup = (PreferenceCategory) findPreference(KEY_MESSAGE_GROUP);

        mMessage.setIcon(R.drawable.ic_my_message);
        mNotification.setIcon(R.drawable.ic_my_notification);
        mTopic.setIcon(R.drawable.ic_my_topic);
        mReply.setIcon(R.drawable.ic_my_reply);
        mFavorite.setIcon(R.drawable.ic_my_favorite);
        mTrafficRecharge.setIcon(R.drawable.ic_traffic_recharge);
        mSetting.setIcon(R.drawable.ic_my_setting);
        mChangeAccount.setIcon(R.drawable.ic_change_account);

        mLogin = BbsAccountManager.getInstance(getActivity()).isLogin();
        // Throws ClassCastException at creation if the host activity does not implement
        // MySpaceController.
        mController = (MySpaceController) getActivity();
        mQueue = ((BbsApplication) getActivity().getApplication()).getQueue();
    }

    private void loadCookie() {
        // A new task is started only when none exists, or the last one was cancelled or has
        // finished, so repeated resumes do not stack cookie loads.
        if (mLoadCookieTask == null || mLoadCookieTask.isCancelled()
                || mLoadCookieTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoadCookieTask = new LoadCookieTask();
            mLoadCookieTask.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preference framework creates the list, and the header is added as its first row so
        // it scrolls with the entries.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        View headView = View.inflate(getActivity(), R.layout.my_space_entry_head_layout, null);
        mMyInfoSummary = headView.findViewById(R.id.my_info_summary);
        mMyInfoSummary.setOnClickListener(this);

        mMyAvatar = (ImageView) mMyInfoSummary.findViewById(R.id.avatar);
        mMyName = (TextView) mMyInfoSummary.findViewById(R.id.name);
        mMyCredits = (TextView) mMyInfoSummary.findViewById(R.id.credits);

        mLoginViewStub = (ViewStub) headView.findViewById(R.id.login_view);

        mCheckInView = headView.findViewById(R.id.check_in_view);
        mCheckInButton = (Button) mCheckInView.findViewById(R.id.check_in);
        mCheckInButton.setOnClickListener(this);

        mCheckInInfo = (TextView) mCheckInView.findViewById(R.id.check_in_info);

        mPreferences = (ListView) root.findViewById(android.R.id.list);
        mPreferences.addHeaderView(headView);
        // The recharge entry is dropped when no activity can handle its intent, which is why its
        // click branch needs no check of its own.
        if (!hasPackage()) {
            usualGroup.removePreference(mTrafficRecharge);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.title_fragment_my_space_entry);
        // Loaders are started here because the fragment and its activity are both ready, and
        // callbacks come back to this fragment.
        getLoaderManager().initLoader(MESSAGE_LOADER_ID, null, this);
        getLoaderManager().initLoader(NOTIFICATION_LOADER_ID, null, this);
    }

    /**
     * True when at least one default-category activity resolves the recharge intent. A null or
     * empty list gives false.
     */
    private boolean hasPackage() {
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(
                UriConstant.TRAFFIC_RECHARGE_INTENT, PackageManager.MATCH_DEFAULT_ONLY);
        return (resInfos != null && resInfos.size() > 0);
    }

    /**
     * Re-reads login state before rendering. For example, after a login result both caches are
     * null, so the info view first shows the default avatar and then the request chain runs.
     */
    private void updateView() {
        mLogin = BbsAccountManager.getInstance(getActivity()).isLogin();
        if (mLogin) {
            updateInfoView();
            // The chain ends in updateView, which finds both values set and makes no new request,
            // so the chain does not loop.
            if (mMyInfo == null || mMyCheckInfo ==null) {
                requestMyInfo();
            }
        } else {
            updateLogInView();
        }
    }

    /**
     * Until user info arrives only the avatar is set, to the default image, and the name and
     * credits keep their previous text.
     */
    private void updateInfoView() {
        if (mLoginView != null) mLoginView.setVisibility(View.GONE);
        mMyInfoSummary.setVisibility(View.VISIBLE);
        mCheckInView.setVisibility(View.VISIBLE);
        // Re-added here because the logged-out view removes it.
        usualGroup.addPreference(mChangeAccount);
        if (mMyInfo == null)
            mMyAvatar.setImageResource(R.drawable.default_avatar);
        else {
            UiUtil.loadUserAvater(mMyAvatar, mMyInfo.getUid());
            mMyName.setText(mMyInfo.getUsername());
            mMyCredits.setText(getString(R.string.my_credits, mMyInfo.getCredits()));
        }
        if(mMyCheckInfo != null){
            // Once checked in, the button is disabled. The plural form and the inserted number
            // both come from the streak count, so a streak of 3 picks the form for 3 and shows 3.
            mCheckInButton.setEnabled(!mMyCheckInfo.getChecked());
            mCheckInButton.setText(mMyCheckInfo.getChecked() ? R.string.checked_in : R.string.check_in);
            mCheckInInfo.setText(getResources().getQuantityString(R.plurals.check_in_info, mMyCheckInfo.getContinuum(), mMyCheckInfo.getContinuum()));
        }
    }

    private void updateLogInView() {
        // Hide check in view and info view.
        // Show login button only
        mCheckInView.setVisibility(View.GONE);
        mMyInfoSummary.setVisibility(View.GONE);
        // There is no account to change while logged out.
        usualGroup.removePreference(mChangeAccount);
        if (mLoginView != null)
            mLoginView.setVisibility(View.VISIBLE);
        else {
            // A ViewStub can be inflated only once, so the inflated view is kept and only its
            // visibility is toggled afterwards.
            mLoginView = mLoginViewStub.inflate();
            mLoginView.findViewById(R.id.login).setOnClickListener(this);
        }
    }

    /**
     * Sends the cookie to the user endpoint and parses the body into AccountInfo. Check info is
     * requested only after this succeeds, so the two responses arrive in order.
     */
    private void requestMyInfo() {
        if (mCookie != null) {
            // Request my info
            mQueue.add(new CookieRequest(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_USER))
                    .toString(), mCookie, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The response may come after the fragment is detached, and then it is
                    // dropped.
                    if (isAdded()) {
                        try {
                            mMyInfo = new Gson().fromJson(response, AccountInfo.class);
                            requestMyCheckInfo();
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, null));
        }
    }

    /**
     * Also called after a successful check-in to refresh the button state and the streak text.
     */
    private void requestMyCheckInfo(){
        if(mCookie != null) {
            mQueue.add(new CookieRequest(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_CHECK_INFO))
                    .toString(), mCookie, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (isAdded()) {
                        try {
                            Gson gson = new Gson();
                            mMyCheckInfo = gson.fromJson(response, CheckInfo.class);
                            // Gson returns null for an empty body, so the view is re-rendered only
                            // when both values are really present.
                            if (mMyInfo != null && mMyCheckInfo != null) {
                                updateView();
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, null));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cookie is reloaded on every resume, so a login state change made while the screen
        // was hidden is picked up.
        loadCookie();
        MiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with recordPageStart in onResume to time how long the page is shown.
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored, so even a cancelled login clears the caches and reloads the
        // cookie.
        switch (requestCode) {
            // Returned from the login screen
            case IntentExtra.REQUEST_LOGIN:
                mMyInfo = null;
                mMyCheckInfo = null;
                loadCookie();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Starts as true. Entries that need a login fall back to the superclass result when the
        // user is not logged in, since ensureLogin only starts the login flow.
        boolean handled = true;
        if (KEY_MESSAGE.equals(preference.getKey())) {
            if (ensureLogin())
                mController.showEntry(MySpaceController.CONVERSATION, null, null);
            else
                handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        } else if (KEY_NOTIFICATION.equals(preference.getKey())){
            if (ensureLogin())
                mController.showEntry(MySpaceController.NOTIFICATION, null, null);
            else
                handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        } else if (KEY_TOPIC.equals(preference.getKey())) {
            if (ensureLogin()) {
                Map<String, String> query = new HashMap<String, String>();
                // All three lists use the same forum-display path with authorid=my. Topics send no
                // type, replies add type=post and favorites add type=favorite.
                query.put("authorid", "my");
                ActionUtil.viewUrl(getActivity(), UriUtil.buildUri(
                        ApiManager.getInstance().getPath(Path.KEY_FORUM_DISPLAY), query).toString());
            } else {
                handled = super.onPreferenceTreeClick(preferenceScreen, preference);
            }
        } else if (KEY_REPLY.equals(preference.getKey())) {
            if (ensureLogin()) {
                Map<String, String> query = new HashMap<String, String>();
                query.put("authorid", "my");
                query.put("type", "post");
                ActionUtil.viewUrl(getActivity(), UriUtil.buildUri(
                        ApiManager.getInstance().getPath(Path.KEY_FORUM_DISPLAY), query).toString());
            } else {
                handled = super.onPreferenceTreeClick(preferenceScreen, preference);
            }
        } else if (KEY_FAVORITE.equals(preference.getKey())) {
            if (ensureLogin()) {
                Map<String, String> query = new HashMap<String, String>();
                query.put("authorid", "my");
                query.put("type", "favorite");
                ActionUtil.viewUrl(getActivity(), UriUtil.buildUri(
                        ApiManager.getInstance().getPath(Path.KEY_FORUM_DISPLAY), query).toString());
            } else {
                handled = super.onPreferenceTreeClick(preferenceScreen, preference);
            }
        } else if (KEY_TRAFFIC_RECHARGE.equals(preference.getKey())) {
            // No login check here, because the entry is present only when hasPackage found a
            // handler.
            startActivity(UriConstant.TRAFFIC_RECHARGE_INTENT);
        } else if (KEY_SETTING.equals(preference.getKey())){
            if (ensureLogin())
                mController.showEntry(MySpaceController.SETTING, null, null);
            else
                handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        } else if (KEY_CHANGE_ACCOUNT.equals(preference.getKey())){
            // Asks for confirmation first. OK opens the login screen for a result, which
            // onActivityResult handles by reloading the account.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.change_account_confirm)
                    .setMessage(R.string.change_account_confirm_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivityForResult(
                                    new Intent(getActivity(), LoginActivity.class),
                                    IntentExtra.REQUEST_LOGIN);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.check_in:
                checkin();
                break;
            case R.id.my_info_summary:
                // A tap on the summary does nothing until user info has loaded.
                if (mMyInfo != null)
                    startActivity(new Intent(getActivity(), MyInfoActivity.class));
                break;
            case R.id.login:
                // Reuses the login flow, and its return value is not needed here.
                ensureLogin();
                break;
        }
    }

    private void checkin() {
        // A tap while a check-in is running is ignored. A finished task is replaced because an
        // AsyncTask can run only once.
        if (checkinTask == null || checkinTask.getStatus() != AsyncTask.Status.RUNNING) {
            checkinTask = new CheckInTask();
            checkinTask.execute();
        }
    }

    /**
     * Posts the check-in in the background, then parses the CheckInResult and shows a toast on the
     * UI thread.
     */
    private class CheckInTask extends AsyncTask<Void, Void, String>{


        @Override
        protected String doInBackground(Void... params) {
            // Returns null when the fragment is not attached, since getActivity would then give no
            // context for the request.
            if (isAdded()){
                Uri uri = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_CHECK_IN));
                return HttpUtil.postAsString(getActivity(), uri.toString(), null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (isAdded()){
                // A null result means the post failed and is shown as a post failure with the text
                // "HTTP ERROR".
                if (result == null)
                    UiUtil.showToast(getActivity(), getResources().getString(R.string.post_fail, "HTTP ERROR"));
                else{
                    Gson gson = new Gson();
                    CheckInResult checkInResult = null;
                    try {
                        checkInResult = gson.fromJson(result, CheckInResult.class);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                    // A parse failure leaves the result null and shows the generic failure toast.
                    // Otherwise the server's description is shown whether or not the check-in
                    // succeeded.
                    if (checkInResult!= null){
                        if (checkInResult.isSuccess()){
                            //refresh view if check in successfully
                            requestMyCheckInfo();
                        }
                        UiUtil.showToast(getActivity(), checkInResult.getDesc());
                    }
                    else
                        UiUtil.showToast(getActivity(), getResources().getString(R.string.check_in_failed));
                }
            }
        }
    }

    /**
     * Returns true only when the cached state says logged in. Otherwise it asks the account
     * manager, whose callback opens the login screen unless the state is "login", and returns
     * false right away without waiting.
     */
    private boolean ensureLogin() {
        if (mLogin)
            return true;
        else {
            BbsAccountManager.getInstance(getActivity())
                    .ensureAccount(getActivity(), new BbsAccountManager.SimpleAccountCallback(
                            getActivity()) {

                        @Override
                        public void onAccountState(String state) {
                            // The callback may arrive after the fragment is detached, hence the
                            // isAdded check before starting an activity.
                            if (isAdded() && !state.equals("login")) {
                                // Show the login screen
                                startActivityForResult(
                                        new Intent(getActivity(), LoginActivity.class),
                                        IntentExtra.REQUEST_LOGIN);
                            }

                        }
                    });
            return false;
        }
    }

    /**
     * Reads the account cookie off the UI thread, then stores it and calls updateView on the UI
     * thread.
     */
    private class LoadCookieTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            return BbsAccountManager.getInstance(getActivity()).
                    getAccountCookie();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Skipped when the task was cancelled or the activity is gone, because updateView
            // touches views and resources.
            if (!isCancelled() && Util.isActivityAvailable(getActivity())) {
                // Assumes the account manager returns a string map. A null cookie still renders
                // the view, but no info requests are sent.
                mCookie = (Map<String, String>) result;
                updateView();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown id returns null.
        CursorLoader cursorLoader = null;
        switch (id) {
            case MESSAGE_LOADER_ID:
                // Selects only rows whose "new" column equals 1, so the cursor count is the number
                // of unread items.
                cursorLoader = new CursorLoader(getActivity(), BbsProvider.sCommonMsgUri,
                        null, "new=?", new String[]{String.valueOf(1)}, null);
                break;
            case NOTIFICATION_LOADER_ID:
                cursorLoader = new CursorLoader(getActivity(), BbsProvider.sNotifyUri,
                        null, "new=?", new String[]{String.valueOf(1)}, null);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case MESSAGE_LOADER_ID:
                // The label is shown when at least one unread row exists, and a null cursor counts
                // as none.
                if (data != null && data.getCount() > 0) {
                    mMessage.showLabel(true);
                } else {
                    mMessage.showLabel(false);
                }
                break;
            case NOTIFICATION_LOADER_ID:
                if (data != null && data.getCount() > 0) {
                    mNotification.showLabel(true);
                } else {
                    mNotification.showLabel(false);
                }
                break;
        }
    }

    /**
     * No cursor is kept past onLoadFinished, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
