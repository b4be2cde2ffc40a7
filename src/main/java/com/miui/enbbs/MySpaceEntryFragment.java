package com.miui.enbbs;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.activity.LoginActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.myspace.MyInfoActivity;
import com.miui.miuibbs.myspace.MySpaceController;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.CheckStatusInfo;
import com.miui.miuibbs.provider.MyInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.LoadCookieAsyncTask;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.BasePreferenceFragment;
import com.miui.miuibbs.widget.LabelPreference;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashMap;
import java.util.Map;

public class MySpaceEntryFragment extends BasePreferenceFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {
    private static final String TAG = "MySpaceEntryFragment";
    private static final int MESSAGE_LOADER_ID = 0;
    private static final int NOTIFICATION_LOADER_ID = 1;

    private ListView mPreferences;

    private static final String KEY_CHECK_IN = "check_in";

    private static final String KEY_MESSAGE_GROUP = "message_group";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_NOTIFICATION = "notification";

    private static final String KEY_USUAL_GROUP = "usual_group";
    private static final String KEY_TOPIC = "topic";
    private static final String KEY_REPLY = "reply";
    private static final String KEY_FAVORITE = "favorite";

    private static final String KEY_SETTING = "setting";
    private static final String KEY_CHANGE_ACCOUNT = "change_account";

    private LabelPreference mCheckIn;

    private LabelPreference mMessage;
    private LabelPreference mNotification;

    private LabelPreference mTopic;
    private LabelPreference mReply;
    private LabelPreference mFavorite;

    private LabelPreference mSetting;
    private LabelPreference mChangeAccount;

    private PreferenceCategory usualGroup;
    private PreferenceCategory messageGroup;
    private MySpaceController mController;
    private RequestQueue mQueue;

    private View mMyInfoSummary;
    private ViewStub mLoginViewStub;
    private View mLoginView;
    private ImageView mMyAvatar;
    private TextView mMyName;
    private TextView mMyGroup;
    private TextView mMyCredits;

    private boolean mLogin;
    private MyInfo mMyInfo;

    private Map<String, String> mCookie;
    private LoadCookieAsyncTask mLoadCookieTask;

    public static MySpaceEntryFragment newInstance() {
        return new MySpaceEntryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_my_space_en);

        mCheckIn = (LabelPreference) findPreference(KEY_CHECK_IN);

        mMessage = (LabelPreference) findPreference(KEY_MESSAGE);
        mNotification = (LabelPreference) findPreference(KEY_NOTIFICATION);

        mTopic = (LabelPreference) findPreference(KEY_TOPIC);
        mReply = (LabelPreference) findPreference(KEY_REPLY);
        mFavorite = (LabelPreference) findPreference(KEY_FAVORITE);

        mSetting = (LabelPreference) findPreference(KEY_SETTING);
        mChangeAccount = (LabelPreference) findPreference(KEY_CHANGE_ACCOUNT);

        usualGroup = (PreferenceCategory) findPreference(KEY_USUAL_GROUP);
        messageGroup = (PreferenceCategory) findPreference(KEY_MESSAGE_GROUP);

        mCheckIn.showMessage(true);
        mCheckIn.setMessage(getString(R.string.extra_message_my_space_check_in));
        mCheckIn.showLabel(true);
        mCheckIn.setIcon(R.drawable.ic_signin);
        mMessage.setIcon(R.drawable.ic_my_message);
        mNotification.setIcon(R.drawable.ic_my_notification);
        mTopic.setIcon(R.drawable.ic_my_topic);
        mReply.setIcon(R.drawable.ic_my_reply);
        mFavorite.setIcon(R.drawable.ic_my_favorite);
        mSetting.setIcon(R.drawable.ic_my_setting);
        mChangeAccount.setIcon(R.drawable.ic_change_account);

        mLogin = BbsAccountManager.getInstance(getActivity()).isLogin();
        if (mLogin) {
            getCheckInfo();
        }

        mController = (MySpaceController) getActivity();
        mQueue = ((BbsApplication) getActivity().getApplication()).getQueue();
    }

    private void loadCookie() {
        if (!Util.isAsyncTaskAvailable(mLoadCookieTask)) {
            mLoadCookieTask = new LoadCookieAsyncTask() {
                @Override
                protected void onPostExecute(Object result) {
                    if (!isCancelled()) {
                        if (Util.isActivityAvailable(MySpaceEntryFragment.this.getActivity())) {
                            mCookie = (Map<String, String>) result;
                            updateView();
                        }
                    }
                }
            };
            mLoadCookieTask.execute(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        View head = View.inflate(getActivity(), R.layout.my_space_entry_head_layout_en, null);

        mMyInfoSummary = head.findViewById(R.id.my_info_summary);
        mMyInfoSummary.setOnClickListener(this);

        mMyAvatar = (ImageView) mMyInfoSummary.findViewById(R.id.avatar);
        mMyAvatar.setOnClickListener(this);
        mMyName = (TextView) mMyInfoSummary.findViewById(R.id.name);
        mMyGroup = (TextView) mMyInfoSummary.findViewById(R.id.group_name);
        mMyCredits = (TextView) mMyInfoSummary.findViewById(R.id.credits);

        mLoginViewStub = (ViewStub) head.findViewById(R.id.login_view);

        mPreferences = (ListView) result.findViewById(android.R.id.list);
        mPreferences.addHeaderView(head);

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.title_fragment_my_space_entry);

        getLoaderManager().initLoader(MESSAGE_LOADER_ID, null, this);
        getLoaderManager().initLoader(NOTIFICATION_LOADER_ID, null, this);

        if (mPreferences != null) {
            mPreferences.setPadding(0, 0, 0, 0);
        }
    }

    private void updateView() {
        mLogin = BbsAccountManager.getInstance(getActivity()).isLogin();

        if (mLogin) {
            updateInfoView();
            if (mMyInfo == null) {
                requestMyInfo();
                getCheckInfo();
            }
        } else {
            updateLogInView();
        }
    }

    private void updateInfoView() {
        if (mLoginView != null) {
            mLoginView.setVisibility(View.GONE);
        }

        mMyInfoSummary.setVisibility(View.VISIBLE);
        usualGroup.addPreference(mChangeAccount);
        if (mMyInfo == null) {
            mMyAvatar.setImageResource(R.drawable.default_avatar);
        } else {
            UiUtil.loadUserAvater(mMyAvatar, mMyInfo.getUid());
            mMyName.setText(mMyInfo.getUsername());
            mMyCredits.setText(getString(R.string.my_credits, mMyInfo.getCredits()));
            mMyGroup.setText(mMyInfo.getGroup());
        }
    }

    private void updateLogInView() {
        mMyInfoSummary.setVisibility(View.GONE);
        usualGroup.removePreference(mChangeAccount);

        if (mLoginView != null) {
            mLoginView.setVisibility(View.VISIBLE);
        } else {
            mLoginView = mLoginViewStub.inflate();
            mLoginView.findViewById(R.id.login).setOnClickListener(this);
        }
    }

    private void requestMyInfo() {
        if (mCookie != null) {
            mQueue.add(new CookieRequest(UriUtil.buildUri(
                    ApiManager.getInstance().getPath(Path.KEY_USER)).toString(), mCookie,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (!MySpaceEntryFragment.this.isAdded()) {
                                return;
                            }

                            try {
                                mMyInfo = new Gson().fromJson(response, MyInfo.class);
                                if (mMyInfo != null) {
                                    updateView();
                                }
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }, null));
        }
    }

    private Response.Listener<String> mCheckInfoListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            if (!TextUtils.isEmpty(response)) {
                try {
                    Gson gson = new Gson();
                    BaseResponse base = gson.fromJson(response, BaseResponse.class);
                    if (base.isSuccess()) {
                        CheckStatusInfo data = gson.fromJson(base.data, CheckStatusInfo.class);
                        if (isAdded()) {
                            if (data.getCheckSign().equals("1")) {
                                mCheckIn.showLabel(false);
                                mCheckIn.setMessage(getString(
                                        R.string.extra_message_my_space_checked, data.getLxtimes()));
                            } else {
                                mCheckIn.showLabel(true);
                                mCheckIn.setMessage(getString(R.string.extra_message_my_space_check_in));
                            }
                        }
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    private void getCheckInfo() {
        if (mCookie != null) {
            Map<String, String> params = UriUtil.queryBuilder().build();
            mQueue.add(new CookieRequest(UriUtil.buildUri(
                    ApiManager.getInstance().getPath(Path.CHECK_IN_STATUS), params).toString(),
                    mCookie, mCheckInfoListener, null));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCookie();

        MiStatInterface.recordPageStart(getActivity(), "MySpaceEntryFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // returned from LoginActivity
            case IntentExtra.REQUEST_LOGIN:
                mMyInfo = null;
                loadCookie();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (KEY_MESSAGE.equals(preference.getKey())) {
            if (ensureLogin()) {
                mController.showEntry(MySpaceController.CONVERSATION, null, null);
                return true;
            }
        } else if (KEY_NOTIFICATION.equals(preference.getKey())) {
            if (ensureLogin()) {
                mController.showEntry(MySpaceController.NOTIFICATION, null, null);
                return true;
            }
        } else if (KEY_TOPIC.equals(preference.getKey())) {
            if (ensureLogin()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authorid", "my");
                ActionUtil.viewUrl(getActivity(),
                        UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_FORUM_DISPLAY),
                                params).toString());
                return true;
            }
        } else if (KEY_REPLY.equals(preference.getKey())) {
            if (ensureLogin()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authorid", "my");
                params.put("type", "post");
                ActionUtil.viewUrl(getActivity(),
                        UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_FORUM_DISPLAY),
                                params).toString());
                return true;
            }
        } else if (KEY_FAVORITE.equals(preference.getKey())) {
            if (ensureLogin()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authorid", "my");
                params.put("type", "favorite");
                ActionUtil.viewUrl(getActivity(),
                        UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_FORUM_DISPLAY),
                                params).toString());
                return true;
            }
        } else if (KEY_SETTING.equals(preference.getKey())) {
            if (ensureLogin()) {
                mController.showEntry(MySpaceController.SETTING, null, null);
                return true;
            }
        } else if (KEY_CHANGE_ACCOUNT.equals(preference.getKey())) {
            UiUtil.showMessageDialog(getActivity(), R.string.change_account_confirm,
                    R.string.change_account_confirm_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivityForResult(
                                    new Intent(getActivity(), LoginActivity.class), IntentExtra.REQUEST_LOGIN);
                        }
                    });
            return true;
        } else if (KEY_CHECK_IN.equals(preference.getKey())) {
            ActionUtil.viewCheckIn(getActivity());
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_info_summary:
                if (mLogin && mMyInfo != null) {
                    startActivity(new Intent(getActivity(), MyInfoActivity.class));
                }
                break;
            case R.id.avatar:
                startActivity(new Intent(getActivity(), MyInfoActivity.class));
                break;
            case R.id.login:
                ensureLogin();
                break;
        }
    }

    private boolean ensureLogin() {
        boolean result = true;
        if (!mLogin) {
            BbsAccountManager.getInstance(getActivity()).ensureAccount(getActivity(),
                    new BbsAccountManager.SimpleAccountCallback(getActivity()) {
                        @Override
                        public void onAccountState(String state) {
                            if (!MySpaceEntryFragment.this.isAdded()) {
                                return;
                            }

                            if (!state.equals("login")) {
                                MySpaceEntryFragment.this.startActivityForResult(
                                        new Intent(MySpaceEntryFragment.this.getActivity(),
                                                LoginActivity.class), IntentExtra.REQUEST_LOGIN);
                            }
                        }
                    });
            result = false;
        }
        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case MESSAGE_LOADER_ID:
                loader = new CursorLoader(getActivity(), BbsProvider.sCommonMsgUri, null,
                        "new=?", new String[] {
                            String.valueOf(1)
                        }, null);
                break;
            case NOTIFICATION_LOADER_ID:
                loader = new CursorLoader(getActivity(), BbsProvider.sNotifyUri, null,
                        "new=?", new String[] {
                            String.valueOf(1)
                        }, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case MESSAGE_LOADER_ID:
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

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
