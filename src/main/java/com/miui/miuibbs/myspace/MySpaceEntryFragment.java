package com.miui.miuibbs.myspace;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.AccountSettingActivity;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.business.about.AboutActivity;
import com.miui.miuibbs.constant.UriConstant;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.CheckStatusInfo;
import com.miui.miuibbs.provider.MyInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.qrcode.ScanQrcodeActivity;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.PermissionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.LoadCookieAsyncTask;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AlertDialog;
import com.miui.miuibbs.widget.BasePreferenceFragment;
import com.miui.miuibbs.widget.CircleTransform;
import com.miui.miuibbs.widget.ExitPreference;
import com.miui.miuibbs.widget.LabelPreference;
import com.miui.miuibbs.widget.PreferenceSpace;
import com.miui.miuibbs.widget.TitleActionBar;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MySpaceEntryFragment extends BasePreferenceFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    public static final int DELAY_MILLIS = 1000;

    private static final String TAG = "MySpaceEntryFragment";

    private static final String WORK_THREAD = "workThread";

    private static final int MESSAGE_LOADER_ID = 0;
    private static final int NOTIFICATION_LOADER_ID = 1;

    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_OPEN_CHECK_IN = 19;
    private static final int REQUEST_OPEN_ACCOUNTS = 21;

    private static final String EXTRA_CHECK = "check";
    private static final String NEW_FIELD = "new";

    private static final String A_CONVERSATION = "conversation";
    private static final String A_NOTIFICATION = "notification";
    private static final String A_SETTING = "setting";

    private static final String KEY_CHECK_IN = "check_in";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_NOTIFICATION = "notification";
    private static final String KEY_TRAFFIC_RECHARGE = "traffic_recharge";
    private static final String KEY_SETTING = "setting";
    private static final String KEY_EXIT = "exit";
    private static final String KEY_PRIZE = "prize";
    private static final String KEY_CREDITS_MARKET = "credits_market";
    private static final String KEY_MISSION = "mission";
    private static final String KEY_FOOT_SPACE = "foot_space";
    private static final String KEY_MISSION_HEADER_SPACE = "mission_header_space";
    private static final String KEY_CHECK_UPDATE = "check_update";

    private Handler mHandler;

    private Map<String, String> mCookie;
    private boolean mLogin;

    private MySpaceController mController;
    private View mHeadView;
    private View mMyForum;
    private View mMyWealth;
    private View mMyWealthRightLine;
    private View mMyFavourite;
    private ImageView mMyAvatar;
    private ImageView arrow;
    private TextView mMyName;
    private TextView mMyCredits;
    private TextView mMyGroup;
    private TextView mFavouriteTitle;
    private TextView mFavouriteValue;
    private TextView mForumTitle;
    private TextView mForumValue;
    private TextView mWealthTitle;
    private TextView mWealthValue;
    private View mInfoView;
    private TextView mMySignInView;
    private ListView mPreferences;
    private MyInfo mMyInfo;

    private HandlerThread mWorkThread;
    private Handler mWorkHandler;

    private LabelPreference mCheckIn;
    private LabelPreference mMessage;
    private LabelPreference mNotification;
    private LabelPreference mMission;
    private LabelPreference mTrafficRecharge;
    private LabelPreference mPrize;
    private LabelPreference mCreditsMarket;
    private LabelPreference mSetting;
    private LabelPreference mCheckUpdate;
    private PreferenceSpace mFootSpace;
    private PreferenceSpace mMissionHeaderSpace;
    private ExitPreference mExit;
    private LoadCookieAsyncTask mLoadCookieTask;

    private RequestQueue mQueue;

    private boolean isEnglishChannel = Util.isEnglishChannel();

    public static MySpaceEntryFragment newInstance() {
        return new MySpaceEntryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_my_space);
        mCheckIn = (LabelPreference) findPreference(KEY_CHECK_IN);
        mNotification = (LabelPreference) findPreference(KEY_NOTIFICATION);
        mMessage = (LabelPreference) findPreference(KEY_MESSAGE);
        mTrafficRecharge = (LabelPreference) findPreference(KEY_TRAFFIC_RECHARGE);
        mSetting = (LabelPreference) findPreference(KEY_SETTING);
        mMission = (LabelPreference) findPreference(KEY_MISSION);
        mPrize = (LabelPreference) findPreference(KEY_PRIZE);
        mCreditsMarket = (LabelPreference) findPreference(KEY_CREDITS_MARKET);
        mFootSpace = (PreferenceSpace) findPreference(KEY_FOOT_SPACE);
        mMissionHeaderSpace = (PreferenceSpace) findPreference(KEY_MISSION_HEADER_SPACE);
        mCheckUpdate = (LabelPreference) findPreference(KEY_CHECK_UPDATE);

        mExit = (ExitPreference) findPreference(KEY_EXIT);
        mCheckUpdate.showArrow(true);
        mCheckUpdate.showContent(true);
        mCheckIn.showMessage(true);
        mCheckIn.setMessage(getString(R.string.extra_message_my_space_check_in));
        mCheckIn.showLabel(true);
        mCheckIn.setDividerTopVisible(false);
        mMission.setDividerTopVisible(false);
        mTrafficRecharge.setDividerTopVisible(false);
        mCheckIn.setIcon(R.drawable.ic_signin);
        mNotification.setIcon(R.drawable.ic_my_notification);
        mMessage.setIcon(R.drawable.ic_my_message);
        mTrafficRecharge.setIcon(R.drawable.ic_traffic_recharge);
        mSetting.setIcon(R.drawable.ic_my_setting);
        mMission.setIcon(R.drawable.ic_my_mission);
        mPrize.setIcon(R.drawable.ic_my_prize);
        mCreditsMarket.setIcon(R.drawable.ic_credit_market);
        mCheckUpdate.setIcon(R.drawable.ic_check_update);
        mLogin = BbsAccountManager.getInstance(getActivity()).isLogin();
        if (mLogin) {
            requestMyInfo();
            getCheckInfo();
        }

        mController = (MySpaceController) getActivity();
        mQueue = ((BbsApplication) getActivity().getApplication()).getQueue();
        mHandler = new Handler();

        mWorkThread = new HandlerThread(WORK_THREAD);
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());
    }

    private void loadCookie() {
        if (!Util.isAsyncTaskAvailable(mLoadCookieTask)) {
            mLoadCookieTask = new LoadCookieAsyncTask() {
                @Override
                protected void onPostExecute(Object o) {
                    if (!isCancelled() && Util.isActivityAvailable(getActivity())) {
                        mCookie = (Map<String, String>) o;
                        updateView();
                        requestMyInfo();
                        getCheckInfo();
                    }
                }
            };
            mLoadCookieTask.execute(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        View headView = View.inflate(getActivity(), R.layout.my_space_entry_head_layout, null);
        mHeadView = headView.findViewById(R.id.info_view);
        mHeadView.setOnClickListener(this);

        arrow = (ImageView) headView.findViewById(android.R.id.icon);
        arrow.setVisibility(View.GONE);
        mMyForum = headView.findViewById(R.id.my_forum);
        mMyForum.setOnClickListener(this);
        mMySignInView = (TextView) headView.findViewById(R.id.sign_in);
        mInfoView = headView.findViewById(R.id.my_info);
        mForumTitle = (TextView) mMyForum.findViewById(R.id.title);
        mForumTitle.setText(R.string.posts);
        mForumValue = (TextView) mMyForum.findViewById(R.id.count);
        mMyWealth = headView.findViewById(R.id.wealth);
        mMyWealth.setOnClickListener(this);
        mMyWealthRightLine = headView.findViewById(R.id.wealthRightLine);
        mWealthTitle = (TextView) mMyWealth.findViewById(R.id.title);
        mWealthTitle.setText(R.string.wealth);
        mWealthValue = (TextView) mMyWealth.findViewById(R.id.count);
        mMyFavourite = headView.findViewById(R.id.favourite_topic);
        mMyFavourite.setOnClickListener(this);
        mFavouriteTitle = (TextView) mMyFavourite.findViewById(R.id.title);
        mFavouriteTitle.setText(R.string.favorite_topic);
        mFavouriteValue = (TextView) mMyFavourite.findViewById(R.id.count);

        mMyAvatar = (ImageView) mHeadView.findViewById(R.id.avatar);
        mMyName = (TextView) mHeadView.findViewById(R.id.name);
        mMyCredits = (TextView) mHeadView.findViewById(R.id.credits);
        mMyGroup = (TextView) mHeadView.findViewById(R.id.group_name);

        mPreferences = (ListView)root.findViewById(android.R.id.list);
        mPreferences.addHeaderView(headView);

        if (!hasPackage()) {
            getPreferenceScreen().removePreference(mTrafficRecharge);
        }

        if (isEnglishChannel) {
            getPreferenceScreen().removePreference(mTrafficRecharge);
            getPreferenceScreen().removePreference(mMission);
            getPreferenceScreen().removePreference(mPrize);
            getPreferenceScreen().removePreference(mCreditsMarket);
            getPreferenceScreen().removePreference(mMissionHeaderSpace);
            mSetting.setDividerTopVisible(false);
            mMyWealth.setVisibility(View.GONE);
            mMyWealthRightLine.setVisibility(View.GONE);
            mPreferences.setBackgroundColor(getResources().getColor(R.color.background_holo_light));
        } else {
            mPreferences.setBackgroundColor(getResources().getColor(R.color.white));
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(MESSAGE_LOADER_ID, null, this);
        getLoaderManager().initLoader(NOTIFICATION_LOADER_ID, null, this);
        final SwipeBaseActivity activity = (SwipeBaseActivity) getActivity();
        TitleActionBar actionBar = activity.getTitleActionBar();
        if (actionBar != null) {
            actionBar.setLeftTitle(R.string.title_fragment_my_space_entry);
            actionBar.setImageAction(R.drawable.scan_button);
            actionBar.setOnActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean requesting = PermissionUtil.checkAndRequestPermission(
                            MySpaceEntryFragment.this, Manifest.permission.CAMERA,
                            REQUEST_CAMERA_PERMISSION);
                    if (!requesting) {
                        startActivity(new Intent(activity, ScanQrcodeActivity.class));
                    }
                }
            });
            if (mPreferences!=null) {
                mPreferences.setPadding(0, 0, 0, 0);
                mPreferences.setDivider(null);
            }
            if (mLogin) {
                mMyInfo = BbsAccountManager.getInstance(getActivity()).getMyInfo();
                updateView();
            }
        }
    }

    private boolean hasPackage() {
        List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(
                UriConstant.TRAFFIC_RECHARGE_INTENT, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfos != null && resolveInfos.size() > 0;
    }

    private void updateView() {
        mLogin = BbsAccountManager.getInstance(getActivity()).isLogin();
        updateInfoView();
        updatePreference();
        if (mLogin && mMyInfo == null) {
            requestMyInfo();
            getCheckInfo();
        }

    }

    private void updatePreference() {
        if (mLogin) {
            getPreferenceScreen().addPreference(mFootSpace);
            getPreferenceScreen().addPreference(mExit);
            mCheckUpdate.setDividerBottomVisible(false);
        } else {
            getPreferenceScreen().removePreference(mFootSpace);
            getPreferenceScreen().removePreference(mExit);
            mCheckUpdate.setDividerBottomVisible(true);
        }
    }

    private void updateInfoView() {
        if (mLogin) {
            mMySignInView.setVisibility(View.GONE);
            mInfoView.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.VISIBLE);
            if (mMyInfo == null) {
                mMyAvatar.setImageResource(R.drawable.default_avatar);
            } else {
                if (mMyInfo.getAvatar() == null) {
                    UiUtil.loadUserAvater(mMyAvatar, mMyInfo.getUid(), true);
                } else if (!mMyInfo.getAvatar().equals(mMyAvatar.getTag(R.id.avatar_image_id))) {
                    CircleTransform circleTransform = new CircleTransform(getActivity());
                    ImageUtils.loadTransformImage(mMyAvatar, mMyInfo.getAvatar(),
                            R.drawable.default_avatar, circleTransform);
                    mMyAvatar.setTag(R.id.avatar_image_id, mMyInfo.getAvatar());
                }
                mMyName.setText(mMyInfo.getUsername());
                mMyCredits.setText(getString(R.string.my_credits, mMyInfo.getCredits()));
                mForumValue.setText(mMyInfo.getThreads());
                mWealthValue.setText(mMyInfo.getExtcredits7());
                mFavouriteValue.setText(mMyInfo.getFavorites());
                mMyGroup.setText(mMyInfo.getGroup());
            }
        } else {
            mMySignInView.setVisibility(View.VISIBLE);
            mInfoView.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);

            mMyAvatar.setImageResource(R.drawable.default_avatar);
            mMyAvatar.setTag(R.id.avatar_image_id, "");
            mForumValue.setText("0");
            mWealthValue.setText("0");
            mFavouriteValue.setText("0");
            mCheckIn.showLabel(true);
            mCheckIn.setMessage(getString(R.string.extra_message_my_space_check_in));
        }
    }

    private void requestMyInfo() {
        if (mCookie != null) {
            CookieRequest myCommentsRequest = new CookieRequest(UriUtil.buildUri(
                    ApiManager.getInstance().getPath(Path.KEY_USER)).toString(), mCookie,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (isAdded()) {
                                try {
                                    mMyInfo = new Gson().fromJson(response, MyInfo.class);
                                    BbsAccountManager.getInstance(getActivity()).updateAccountInfo(mMyInfo);
                                    BbsAccountManager.getInstance(getActivity()).updateMyInfo(mMyInfo);
                                    updateView();
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    null);
            mQueue.add(myCommentsRequest);
        }
    }

    private void getCheckInfo() {
        if (mCookie != null) {
            Map<String, String> params = UriUtil.queryBuilder().build();
            CookieRequest commentsRequest = new CookieRequest(UriUtil.buildUri(ApiManager
                    .getInstance().getPath(Path.CHECK_IN_STATUS), params).toString(), mCookie,
                    mCheckInfoListener, null);
            mQueue.add(commentsRequest);
        }
    }

    private Response.Listener<String> mCheckInfoListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            if (!TextUtils.isEmpty(response)) {
                try {
                    Gson gson = new Gson();
                    BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                    if (baseResponse.isSuccess()) {
                        CheckStatusInfo checkStatusInfo = gson.fromJson(baseResponse.data,
                                CheckStatusInfo.class);
                        if (isAdded()) {
                            if (checkStatusInfo.getCheckSign().equals("1")) {
                                mCheckIn.showLabel(false);
                                mCheckIn.setMessage(getString(R.string.extra_message_my_space_checked, checkStatusInfo.getLxtimes()));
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

    @Override
    public void onResume() {
        super.onResume();
        loadCookie();
        BBSMiStatInterface.recordPageStart(getActivity(), "MySpaceEntryFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        BBSMiStatInterface.recordPageEnd();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_OPEN_CHECK_IN:
                if (data != null) {
                    CheckStatusInfo checkInfo = (CheckStatusInfo) data
                            .getParcelableExtra(EXTRA_CHECK);
                    if (isAdded()) {
                        if (checkInfo == null || !("1").equals(checkInfo.getCheckSign())) {
                            mCheckIn.showLabel(true);
                            mCheckIn.setMessage(getString(R.string.extra_message_my_space_check_in));
                        } else {
                            mCheckIn.showLabel(false);
                            mCheckIn.setMessage(getString(R.string.extra_message_my_space_checked,
                                    checkInfo.getLxtimes()));
                        }
                    }
                }
                break;
            case REQUEST_OPEN_ACCOUNTS:
                if (resultCode == Activity.RESULT_OK) {
                    mMyInfo = null;
                    loadCookie();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(getActivity(), ScanQrcodeActivity.class));
                } else {
                    String msg = getString(R.string.permission_display_camera);
                    UiUtil.showToast(getString(R.string.permission_denied, msg));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mWorkHandler.removeCallbacksAndMessages(null);
        mWorkThread.getLooper().quit();
        BbsAccountManager.getInstance(getActivity()).cancelConfirmTask(getActivity());
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (KEY_TRAFFIC_RECHARGE.equals(preference.getKey())) {
            startActivity(UriConstant.TRAFFIC_RECHARGE_INTENT);
        } else if (KEY_EXIT.equals(preference.getKey())) {
            UiUtil.showMessageDialog(getActivity(), getString(R.string.title_logout_dialog),
                    getString(R.string.message_logout_dialog),
                    R.string.message_logout_dialog_positive_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            BbsAccountManager manager = BbsAccountManager.getInstance(getActivity());
                            if (manager.isUseSystem()) {
                                manager.setUseLocal();
                                updateView();
                                mPreferences.setSelection(0);
                            } else {
                                logoutAccount();
                            }
                        }
                    });
        } else if (KEY_CHECK_UPDATE.equals(preference.getKey())) {
            AboutActivity.startActivity(getActivity());
        } else if (!BbsAccountManager.getInstance(getActivity()).ensureLogin(getActivity(),
                getSimpleMyInfoCallback(2, preference.getKey()))) {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        } else if (KEY_MESSAGE.equals(preference.getKey())) {
            mController.showEntry(A_CONVERSATION, null, null);
            mMessage.showLabel(false);
        } else if (KEY_NOTIFICATION.equals(preference.getKey())) {
            mController.showEntry(A_NOTIFICATION, null, null);
            mNotification.showLabel(false);
        } else if (KEY_SETTING.equals(preference.getKey())) {
            mController.showEntry(A_SETTING, null, null);
        } else if (KEY_PRIZE.equals(preference.getKey())) {
            ActionUtil.viewActivityNeedLogin(getActivity(), MyPrizeActivity.class);
        } else if (KEY_CREDITS_MARKET.equals(preference.getKey())) {
            ActionUtil.viewActivityNeedLogin(getActivity(), CreditsMarketActivity.class);
        } else if (KEY_MISSION.equals(preference.getKey())) {
            ActionUtil.viewActivityNeedLogin(getActivity(), MyMissionActivity.class);
        } else if (KEY_CHECK_IN.equals(preference.getKey())) {
            Intent checkInIntent = new Intent(getActivity(), CheckInActivity.class);
            startActivityForResult(checkInIntent, REQUEST_OPEN_CHECK_IN);
        } else {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_view:
                if (!mLogin) {
                    final BbsAccountManager manager = BbsAccountManager.getInstance(getActivity());
                    Account systemAccount = null;
                    if (manager.canUseSystem()) {
                        systemAccount = manager.getSystemAccount();
                    } else {
                        systemAccount = manager.getXiaomiAccount();
                    }
                    final String accountName = systemAccount != null ? systemAccount.name : null;
                    if (accountName == null || !manager.canUseSystem()) {
                        BbsAccountManager.getInstance(getActivity()).loginLocalAccount(
                                getActivity(), getSimpleMyInfoCallback(1, null));
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.confirm_sign_in)
                                .setMessage(getString(R.string.account_loading_info, accountName))
                                .setPositiveButton(R.string.sign_in_now,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                dialog.dismiss();
                                                if (manager.canUseSystem()) {
                                                    manager.setUseSystem();
                                                    BbsAccountManager
                                                            .getInstance(getActivity())
                                                            .ensureLogin(getActivity(),
                                                                    getSimpleMyInfoCallback(1,
                                                                            null));
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.use_another_account,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                dialog.dismiss();
                                                BbsAccountManager
                                                        .getInstance(getActivity())
                                                        .loginLocalAccount(getActivity(),
                                                                getSimpleMyInfoCallback(1, null));
                                            }
                                        }).create();
                        alertDialog.show();
                    }
                } else if (mLogin && mMyInfo != null) {
                    startActivity(new Intent(getActivity(), MyInfoActivity.class));
                }
                break;
            case R.id.wealth:
                ActionUtil.viewActivityNeedLogin(getActivity(), CreditsMarketActivity.class);
                break;
            case R.id.my_forum:
                ActionUtil.viewMyForum(getActivity());
                break;
            case R.id.favourite_topic:
                ActionUtil.viewMyFavorite(getActivity());
                break;
            default:
                break;
        }
    }

    private ConfirmAccountTask.SimpleMyInfoCallback getSimpleMyInfoCallback(final int type,
            final String preferenceKey) {
        ConfirmAccountTask.SimpleMyInfoCallback callback;
        switch (type) {
            case 1:
                callback = new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
                    @Override
                    public void onLoginSuccess() {
                        mCookie = BbsAccountManager.getInstance(getActivity()).getAccountCookie();
                    }

                    @Override
                    public void onResponseSuccess() {
                        mMyInfo = BbsAccountManager.getInstance(getActivity()).getMyInfo();
                        if (mMyInfo != null) {
                            updateView();
                        }
                    }

                    @Override
                    public void onNoAccountForForum() {
                        if (getActivity() != null) {
                            startActivityForResult(new Intent(getActivity(),
                                    AccountSettingActivity.class), REQUEST_OPEN_ACCOUNTS);
                        }
                    }
                };
                break;
            case 2:
                callback = new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
                    @Override
                    public void onLoginSuccess() {
                        mCookie = BbsAccountManager.getInstance(getActivity()).getAccountCookie();
                    }

                    @Override
                    public void onResponseSuccess() {
                        mMyInfo = BbsAccountManager.getInstance(getActivity()).getMyInfo();
                        if (mMyInfo != null) {
                            updateView();
                        }
                        if (KEY_MESSAGE.equals(preferenceKey)) {
                            mController.showEntry(A_CONVERSATION, null, null);
                            mMessage.showLabel(false);
                        } else if (KEY_NOTIFICATION.equals(preferenceKey)) {
                            mController.showEntry(A_NOTIFICATION, null, null);
                            mNotification.showLabel(false);
                        } else if (KEY_SETTING.equals(preferenceKey)) {
                            mController.showEntry(A_SETTING, null, null);
                        } else if (KEY_PRIZE.equals(preferenceKey)) {
                            ActionUtil.viewActivityNeedLogin(getActivity(), MyPrizeActivity.class);
                        } else if (KEY_CREDITS_MARKET.equals(preferenceKey)) {
                            ActionUtil
                                    .viewActivityNeedLogin(getActivity(), CreditsMarketActivity.class);
                        } else if (KEY_MISSION.equals(preferenceKey)) {
                            ActionUtil
                                    .viewActivityNeedLogin(getActivity(), MyMissionActivity.class);
                        } else if (KEY_CHECK_IN.equals(preferenceKey)) {
                            Intent checkInIntent = new Intent(getActivity(), CheckInActivity.class);
                            startActivityForResult(checkInIntent, REQUEST_OPEN_CHECK_IN);
                        }
                    }

                    @Override
                    public void onNoAccountForForum() {
                        if (getActivity() != null) {
                            startActivityForResult(new Intent(getActivity(),
                                    AccountSettingActivity.class), REQUEST_OPEN_ACCOUNTS);
                        }
                    }
                };
                break;
            default:
                callback = new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {

                };
                break;
        }
        return callback;
    }

    public void logoutAccount() {
        BbsAccountManager manager = BbsAccountManager.getInstance(getActivity());
        manager.removeXiaomiAccount(new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                try {
                    if (future.getResult().booleanValue()) {
                        // logout in main thread if succeed clear account info
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                BbsAccountManager.getInstance(getActivity()).clearAccountInfo();
                                BbsAccountManager.getInstance(getActivity()).clearMyInfo();
                                updateView();
                                mPreferences.setSelection(0);
                            }
                        });
                    }
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                }
            }
        }, mWorkHandler);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case MESSAGE_LOADER_ID:
                loader = new CursorLoader(getActivity(), BbsProvider.sCommonMsgUri, null,
                        NEW_FIELD + "=?", new String[] {
                        String.valueOf(1)
                }, null);
                break;
            case NOTIFICATION_LOADER_ID:
                loader = new CursorLoader(getActivity(), BbsProvider.sNotifyUri, null, NEW_FIELD
                        + "=?", new String[] {
                        String.valueOf(1)
                }, null);
                break;
            default:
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
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
