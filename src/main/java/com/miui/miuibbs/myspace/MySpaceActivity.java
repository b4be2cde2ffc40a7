/*
 * Routes an incoming URI to one of the personal-space screens. Most screens are fragments in a
 * single content pane, and four are separate activities. onCreate reads the intent data once into
 * mIntentData, picks the theme from it and hands off to openFragment. openFragment then shows the
 * entry fragment, launches a login-gated activity, or waits for the account check before swapping
 * in the matching fragment. A login screen's result returns through onActivityResult and reuses
 * the same dispatch. showEntry implements MySpaceController: it turns an entry name into one of
 * the static URIs and starts a fresh instance of this activity with it.
 */
package com.miui.miuibbs.myspace;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.BuildConfig;
import com.miui.miuibbs.MyConversationFragment;
import com.miui.miuibbs.MyNotificationFragment;
import com.miui.miuibbs.MyPrivateMessageFragment;
import com.miui.miuibbs.MySettingFragment;
import com.miui.miuibbs.R;
import com.miui.miuibbs.SilentModeFragment;
import com.miui.miuibbs.SubscribesFragment;
import com.miui.miuibbs.activity.AccountSettingActivity;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;

public class MySpaceActivity extends SwipeBaseActivity implements MySpaceController {
    private static final String TAG = "MySpaceActivity";

    /**
     * Request code for AccountSettingActivity; onActivityResult acts only on results with this
     * code and passes every result on to the superclass afterwards.
     */
    private static final int REQUEST_LOGIN_CODE = 1000;

    public static final String PATH_SPACE = "app/mySpace";
    public static final String PATH_MESSAGE = PATH_SPACE + "/message";
    public static final String PATH_PRIVATE_MESSAGE = PATH_SPACE + "/privateMessage";
    public static final String PATH_PUBLIC_MESSAGE = PATH_SPACE + "/publicMessage";
    public static final String PATH_PRIVATE_NOTIFICATION = PATH_SPACE + "/privateNotification";
    public static final String PATH_PUBLIC_NOTIFICATION = PATH_SPACE + "/publicNotification";
    public static final String PATH_SETTING = PATH_SPACE + "/setting";
    public static final String PATH_SILENT_MODE = PATH_SPACE + "/silentMode";
    public static final String PATH_SUBSCRIBES = PATH_SPACE + "/subscribes";
    /**
     * The last four paths have no prebuilt Uri below; they are only matched on incoming intents
     * and lead to separate activities rather than fragments.
     */
    public static final String PATH_MY_MISSION = PATH_SPACE + "/myMission";
    public static final String PATH_MY_PRIZE = PATH_SPACE + "/myPrize";
    public static final String PATH_CREDIT_MARKET = PATH_SPACE + "/creditMarket";
    public static final String PATH_CHECK_IN= PATH_SPACE + "/checkIn";

    /**
     * Prebuilt URIs that showEntry puts on new intents. UriMatcher compares only authority and
     * path, not the scheme, so each one matches the entry for its path in the static block.
     */
    public static final Uri sMessageUri = new Uri.Builder().scheme("http").authority(BuildConfig.AUTHORITY_MIUI).path(PATH_MESSAGE).build();
    public static final Uri sPrivateMessageUri = new Uri.Builder().scheme("http").authority(BuildConfig.AUTHORITY_MIUI).path(PATH_PRIVATE_MESSAGE).build();
    public static final Uri sPublicMessageUri = new Uri.Builder().scheme("http").authority(BuildConfig.AUTHORITY_MIUI).path(PATH_PUBLIC_MESSAGE).build();
    public static final Uri sPrivateNotificationUri = new Uri.Builder().scheme("http").authority(BuildConfig.AUTHORITY_MIUI).path(PATH_PRIVATE_NOTIFICATION).build();
    public static final Uri sPublicNotificationUri = new Uri.Builder().scheme("http").authority(BuildConfig.AUTHORITY_MIUI).path(PATH_PUBLIC_NOTIFICATION).build();
    public static final Uri sSettingUri = new Uri.Builder().scheme("http").authority(BuildConfig.AUTHORITY_MIUI).path(PATH_SETTING).build();
    public static final Uri sSilentModeUri = new Uri.Builder().scheme("http").authority(BuildConfig.AUTHORITY_MIUI).path(PATH_SILENT_MODE).build();
    public static final Uri sSubscribesUri = new Uri.Builder().scheme("http").authority(BuildConfig.AUTHORITY_MIUI).path(PATH_SUBSCRIBES).build();

    /**
     * Match codes returned by sUriMatcher; SPACE_ID matters beyond routing because onCreate uses
     * it to choose the theme.
     */
    private static final int SPACE_ID = 0;
    private static final int MESSAGE_ID = 1;
    private static final int PRIVATE_MESSAGE_ID = 2;
    private static final int PUBLIC_MESSAGE_ID = 3;
    private static final int PRIVATE_NOTIFICATION_ID = 4;
    private static final int PUBLIC_NOTIFICATION_ID = 5;
    private static final int SETTING_ID = 6;
    private static final int SILENT_MODE_ID = 7;
    private static final int SUBSCRIBES_ID = 8;
    private static final int MY_MISSION_ID = 9;
    private static final int MY_PRIZE_ID = 10;
    private static final int CREDIT_MARKET_ID = 11;
    private static final int CHECK_IN_ID = 12;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each path is registered exactly, and UriMatcher compares whole segments, so
        // app/mySpace/setting/x matches nothing and yields NO_MATCH, which every switch here sends
        // to its default branch.
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_SPACE, SPACE_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_MESSAGE, MESSAGE_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_PRIVATE_MESSAGE, PRIVATE_MESSAGE_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_PUBLIC_MESSAGE, PUBLIC_MESSAGE_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_PRIVATE_NOTIFICATION, PRIVATE_NOTIFICATION_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_PUBLIC_NOTIFICATION, PUBLIC_NOTIFICATION_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_SETTING, SETTING_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_SILENT_MODE, SILENT_MODE_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_SUBSCRIBES, SUBSCRIBES_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_MY_MISSION, MY_MISSION_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_MY_PRIZE, MY_PRIZE_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_CREDIT_MARKET, CREDIT_MARKET_ID);
        sUriMatcher.addURI(BuildConfig.AUTHORITY_MIUI, PATH_CHECK_IN, CHECK_IN_ID);
    }

    /**
     * Data URI of the launching intent, read once in onCreate; null means the activity was opened
     * without a target and shows the entry fragment.
     */
    private Uri mIntentData;

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * The theme is set before super.onCreate and setContentView because Android applies a theme
     * only to views inflated after it is set. Example: sPrivateMessageUri matches
     * PRIVATE_MESSAGE_ID, not SPACE_ID, so it gets AppCompatWhite, as does an unmatched URI; null
     * data or app/mySpace keeps the default theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        mIntentData = intent.getData();

        // set my space theme if start from outside
        if (mIntentData != null && sUriMatcher.match(mIntentData) != SPACE_ID) {
            setTheme(R.style.AppCompatWhite);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_pane);
        openFragment();
        mRecordedPage = false;
    }

    /**
     * Three-way dispatch: no data shows the entry fragment, and the four activity paths launch at
     * once. Every other URI needs a confirmed forum login before openFragmentWhenLogin runs,
     * either immediately, from the login callback, or from onActivityResult after
     * AccountSettingActivity.
     */
    private void openFragment() {
        if (mIntentData == null) {
            showMySpace();
        } else {
            if (!openFragmentNoCareLoginStatus()) {
                // already logged in, open the target directly
                if (BbsAccountManager.getInstance(this).isLogin()) {
                    openFragmentWhenLogin();
                } else {
                    // obtain forum info first if not login
                    BbsAccountManager.getInstance(this).loginAccount(this, new ConfirmAccountTask.SimpleMyInfoCallback(this) {
                        @Override
                        public void onResponseSuccess() {
                            openFragmentWhenLogin();
                        }

                        @Override
                        public void onNoAccountForForum() {
                            // The callback can arrive after the user has left, so the login screen
                            // is not started for result from an activity that is already
                            // finishing.
                            if (!isFinishing()) {
                                // go to login directly when no forum account
                                startActivityForResult(new Intent(MySpaceActivity.this, AccountSettingActivity.class), REQUEST_LOGIN_CODE);
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Handles the mission, prize, credit market and check-in paths, each opening its own activity
     * through ActionUtil with true as the login flag. Returns true only for those four match
     * codes, so openFragment skips its own login check for them; every other code, including
     * NO_MATCH, returns false.
     */
    private boolean openFragmentNoCareLoginStatus() {
        boolean opened = false;

        if (mIntentData != null) {
            switch (sUriMatcher.match(mIntentData)) {
                case MY_MISSION_ID:
                    ActionUtil.viewActivityNeedLogin(this, true, MyMissionActivity.class);
                    opened = true;
                    break;
                case MY_PRIZE_ID:
                    ActionUtil.viewActivityNeedLogin(this, true, MyPrizeActivity.class);
                    opened = true;
                    break;
                case CREDIT_MARKET_ID:
                    ActionUtil.viewActivityNeedLogin(this, true, CreditsMarketActivity.class);
                    opened = true;
                    break;
                case CHECK_IN_ID:
                    ActionUtil.viewActivityNeedLogin(this, true, CheckInActivity.class);
                    opened = true;
                    break;
                default:
                    break;
            }
        }

        return opened;
    }

    /**
     * Maps match codes to fragments, reading the toUid and toUsername extras from the launching
     * intent only for MESSAGE_ID. Each private/public pair shares one fragment class and differs
     * by type argument: private paths pass 0, public paths pass 1. Codes with no case here,
     * including the four activity paths and NO_MATCH, change nothing.
     */
    private void openFragmentWhenLogin() {
        if (mIntentData != null) {
            Intent tIntent = getIntent();
            switch (sUriMatcher.match(mIntentData)) {
                case SPACE_ID:
                    showMySpace();
                    break;
                case MESSAGE_ID:
                    showMessage(tIntent.getStringExtra("toUid"), tIntent.getStringExtra("toUsername"));
                    break;
                case PRIVATE_MESSAGE_ID:
                    showConversationList(0);
                    break;
                case PUBLIC_MESSAGE_ID:
                    showConversationList(1);
                    break;
                case PRIVATE_NOTIFICATION_ID:
                    showNotification(0);
                    break;
                case PUBLIC_NOTIFICATION_ID:
                    showNotification(1);
                    break;
                case SETTING_ID:
                    showSetting();
                    break;
                case SILENT_MODE_ID:
                    showSilentMode();
                    break;
                case SUBSCRIBES_ID:
                    showSubscribesSetting();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed login finishes the activity, since no fragment has been placed in
        // the content pane at that point.
        if (requestCode == REQUEST_LOGIN_CODE) {
            if (resultCode == RESULT_OK) {
                openFragmentWhenLogin();
            } else {
                // remove self when login canceled
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The keyboard is hidden using the decor view's window token, which covers whichever fragment
     * view had focus. If the application reports no BbsActivity, one is started before
     * super.onBackPressed finishes this activity, so backing out of a deep link lands on that
     * screen instead of leaving the app.
     */
    @Override
    public void onBackPressed() {
        // hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        BbsApplication bbsApplication = (BbsApplication) getApplication();
        if (!bbsApplication.isBbsActivityExist()) {
            Intent intent = new Intent(this, BbsActivity.class);
            startActivity(intent);
        }

        super.onBackPressed();
    }

    /**
     * Each entry name becomes one of the static URIs on an intent for a new MySpaceActivity, which
     * routes it in its own onCreate. CONVERSATION and NOTIFICATION always open the private
     * variants (type 0). Example: showEntry(MESSAGE_LIST, uid, name) sends uid and name as the
     * toUid and toUsername extras that openFragmentWhenLogin reads back; arg1 and arg2 are ignored
     * for the other entries. An unknown name throws before anything starts.
     */
    @Override
    public void showEntry(String entry, String arg1, String arg2) {
        Intent intent = new Intent(this, MySpaceActivity.class);
        if (MESSAGE_LIST.equals(entry)) {
            intent.setData(sMessageUri).putExtra("toUid", arg1).putExtra("toUsername", arg2);
        } else if (CONVERSATION.equals(entry)) {
            intent.setData(sPrivateMessageUri);
        } else if (NOTIFICATION.equals(entry)) {
            intent.setData(sPrivateNotificationUri);
        } else if (SETTING.equals(entry)) {
            intent.setData(sSettingUri);
        } else if (SILENT_MODE.equals(entry)) {
            intent.setData(sSilentModeUri);
        } else if (SUBSCRIBES_SETTING.equals(entry)) {
            intent.setData(sSubscribesUri);
        } else {
            throw new IllegalArgumentException("Illegal entry name for my space!");
        }
        startActivity(intent);
    }

    /**
     * Every show method replaces whatever fragment is in content_pane without adding to the back
     * stack. They use commitAllowingStateLoss because they can run from the login callback or
     * onActivityResult, where a plain commit after state saving would throw IllegalStateException.
     */
    private void showMySpace() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, MySpaceEntryFragment.newInstance())
                .commitAllowingStateLoss();
    }

    private void showMessage(String toUid, String toUsername) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, MyPrivateMessageFragment.newInstance(toUid, toUsername))
                .commitAllowingStateLoss();
    }

    private void showConversationList(int conversationType) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, MyConversationFragment.newInstance(conversationType))
                .commitAllowingStateLoss();
    }

    private void showNotification(int notificationType) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, MyNotificationFragment.newInstance(notificationType))
                .commitAllowingStateLoss();
    }

    private void showSetting() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, MySettingFragment.newInstance())
                .commitAllowingStateLoss();
    }

    private void showSilentMode() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, SilentModeFragment.newInstance())
                .commitAllowingStateLoss();
    }

    private void showSubscribesSetting() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, SubscribesFragment.newInstance())
                .commitAllowingStateLoss();
    }

}
