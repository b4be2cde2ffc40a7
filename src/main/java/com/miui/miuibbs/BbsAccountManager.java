/*
 * Keeps the app's login state by pairing a Xiaomi account with a forum AccountInfo and a MyInfo
 * profile. The Xiaomi account is either system-level or app-local, switched through
 * MiAccountManager. The forum data is stored as JSON in the info preferences. A lazily created
 * singleton remembers the chosen account category in preferences and applies it again when it is
 * constructed. isLogin, getAccountCookie and ensureAccount first drop stored forum data whose
 * Xiaomi account name no longer matches the current Xiaomi account, and every change of stored
 * account goes through updateAccountInfo, which moves push registrations and refreshes dependent
 * data. The login flows optionally remove the current Xiaomi account, add one, then run a
 * ConfirmAccountTask that reports through a SimpleMyInfoCallback.
 */
package com.miui.miuibbs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.provider.AccountInfo;
import com.miui.miuibbs.provider.MyInfo;
import com.miui.miuibbs.provider.operation.CleanMessageAsyncTask;
import com.miui.miuibbs.provider.utility.ForumNodeLoader;
import com.miui.miuibbs.provider.utility.MyInfoLoader;
import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.SubscribeManager;
import com.miui.miuibbs.utility.Util;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mishopsdk.account.lib.LoginManager;
import com.xiaomi.passport.PassportExternal;
import com.xiaomi.passport.PassportUserEnvironment;
import com.xiaomi.passport.accountmanager.MiAccountManager;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class BbsAccountManager {

    private static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";

    /**
     * User-data key on the Xiaomi account whose value is sent as the cUserId cookie.
     */
    private static final String KEY_ENCRYPTED_USER_ID = "encrypted_user_id";
    private static final String WORK_THREAD = "workThread";

    /**
     * Bundle key that the add-account callbacks read; false or missing is treated as a failed
     * login.
     */
    public static final String KEY_BOOLEAN_RESULT = "booleanResult";
    /**
     * Preference key holding CATEGORY_SYSTEM or CATEGORY_LOCAL; written by setUseSystem and
     * setUseLocal and read back by the constructor, defaulting to system.
     */
    public static final String KEY_ACCOUNT_CATEGORY = "account_category";
    public static final String CATEGORY_SYSTEM = "system";
    public static final String CATEGORY_LOCAL = "local";

    public static final String TOKEN_TYPE_MIUI_BBS = "miuibbs";
    public static final String ERROR_ACCOUNT = "error_account";
    public static final String ERROR_AUTHTOKEN = "error_authtoken";

    public static final String STATUS_LOG_IN = "login";
    public static final String STATUS_LOG_OUT = "logout";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static BbsAccountManager sInstance = null;
    /**
     * In-memory copy of the stored MyInfo, loaded at construction and kept in step by updateMyInfo
     * and clearMyInfo.
     */
    private MyInfo mMyInfo = null;

    private final Context mContext;
    private Handler mHandler;
    private ConfirmAccountTask mConfirmTask;
    /**
     * Background thread whose handler receives the removeXiaomiAccount and addAccount callbacks of
     * the login flows, so those callbacks and the work they start run off the main thread.
     */
    private HandlerThread mWorkThread;
    private Handler mWorkHandler;

    public interface AccountCallback {
        public void onAccountState(String state);

        public void onAccountError(String reason);
    }

    /**
     * The context argument is not read; the application context from BbsApplication is used
     * instead.
     */
    private BbsAccountManager(Context context) {
        mHandler = new Handler(Looper.getMainLooper());
        mWorkThread = new HandlerThread(WORK_THREAD);
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());
        mContext = BbsApplication.getContext();
        mMyInfo = queryMyInfo();

        // The passport environment is set up before the first MiAccountManager.get call on the
        // next line.
        PassportExternal.initEnvironment(new PassportUserEnvironment());

        MiAccountManager.get(mContext);

        // System mode is chosen only when the stored category is system and the system account is
        // usable. Otherwise local mode is used, and setUseLocal rewrites the stored category to
        // local, so a non-MIUI build always ends up saving local.
        String category = PreferencesUtil.getInfoPreferences(mContext).getString(
                KEY_ACCOUNT_CATEGORY, CATEGORY_SYSTEM);
        if (canUseSystem() && CATEGORY_SYSTEM.equals(category)) {
            setUseSystem();
        } else {
            setUseLocal();
        }
    }

    /**
     * Both the MIUI build flag and MiAccountManager must agree that the system account can be
     * used.
     */
    public boolean canUseSystem() {
        return Build.IS_MIUI && MiAccountManager.get(mContext).canUseSystem();
    }

    public boolean isUseSystem() {
        return MiAccountManager.get(mContext).isUseSystem();
    }

    public void setUseLocal() {
        MiAccountManager.get(mContext).setUseLocal();
        PreferencesUtil.getInfoPreferences(mContext).edit()
                .putString(KEY_ACCOUNT_CATEGORY, CATEGORY_LOCAL).apply();
    }

    /**
     * Throws IllegalStateException when canUseSystem is false. The constructor, getSystemAccount,
     * ensureAccount and canLoginSystemAccount check it before calling.
     */
    public void setUseSystem() {
        if (!canUseSystem()) {
            throw new IllegalStateException("System xiaomi account unavailable. "
                    + "Call canUseSystem first!");
        }
        MiAccountManager.get(mContext).setUseSystem();
        PreferencesUtil.getInfoPreferences(mContext).edit()
                .putString(KEY_ACCOUNT_CATEGORY, CATEGORY_SYSTEM).apply();
    }

    /**
     * No synchronization: the first caller constructs the instance, and the context passed here is
     * not used by the constructor.
     */
    public static BbsAccountManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BbsAccountManager(context);
        }
        return sInstance;
    }

    public Account getXiaomiAccount() {
        return MiAccountManager.get(mContext).getXiaomiAccount();
    }

    /**
     * Returns the system account whatever the current mode is. In local mode it switches to
     * system, reads the account and switches back, which also writes the category preference twice
     * and leaves it at local.
     */
    public Account getSystemAccount() {
        if (!canUseSystem()) {
            return null;
        }
        if (isUseSystem()) {
            return getXiaomiAccount();
        } else {
            setUseSystem();
            Account account = getXiaomiAccount();
            setUseLocal();
            return account;
        }
    }

    public void addXiaomiAccount(Activity activity, AccountManagerCallback<Bundle> callback,
                                 Handler handler) {
        MiAccountManager.get(mContext).addAccount(XIAOMI_ACCOUNT_TYPE, null, null, null, activity,
                callback, handler);
    }

    public void removeXiaomiAccount(AccountManagerCallback<Boolean> callback, Handler handler) {
        MiAccountManager.get(mContext).removeXiaomiAccount(callback, handler);
    }

    /**
     * Returns null when there is no stored forum account. If no token can be fetched, it shows a
     * toast and clears the stored account and MyInfo, yet still returns the Xiaomi cookie map,
     * whose serviceToken may then be null. The token is fetched again inside
     * getXiaomiAccountCookie.
     */
    public Map<String, String> getAccountCookie() {
        cleanBbsAccountIfNecessary();
        if (queryAccountInfo() == null) {
            return null;
        }

        if (getAuthToken() == null) {
            UiUtil.showToast(R.string.get_cookie_failed);
            updateAccountInfo(null);
            clearMyInfo();
        }
        return getXiaomiAccountCookie();
    }

    /**
     * Returns null only when there is no Xiaomi account. cUserId comes from the encrypted_user_id
     * user data and serviceToken from getAuthToken, and either value may be null.
     */
    public Map<String, String> getXiaomiAccountCookie() {
        Account account = getXiaomiAccount();
        if (account == null) {
            return null;
        }

        String token = getAuthToken();
        String userId = MiAccountManager.get(mContext).getUserData(account, KEY_ENCRYPTED_USER_ID);

        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("cUserId", userId);
        cookies.put("serviceToken", token);

        return cookies;
    }

    /**
     * Calls getResult() on the future, so it waits for the token on the caller's thread. The false
     * flag asks for no failure notification. Each caught exception, and a result bundle of null,
     * yields null.
     */
    public String getAuthToken() {
        Account account = getXiaomiAccount();
        MiAccountManager accountManager = MiAccountManager.get(mContext);
        try {
            AccountManagerFuture<Bundle> result = accountManager.getAuthToken(account,
                    TOKEN_TYPE_MIUI_BBS, null, false, null, null);
            Bundle bundle = result.getResult();
            return bundle != null ? bundle.getString(AccountManager.KEY_AUTHTOKEN) : null;
        } catch (OperationCanceledException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (AuthenticatorException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the account_info JSON. A missing key gives null, and malformed JSON throws
     * JsonSyntaxException.
     */
    public AccountInfo queryAccountInfo() throws JsonSyntaxException {
        String json = PreferencesUtil.getInfoPreferences(mContext)
                .getString("account_info", null);
        return json != null ? new Gson().fromJson(json, AccountInfo.class) : null;
    }

    public MyInfo queryMyInfo() throws JsonSyntaxException {
        String json = PreferencesUtil.getInfoPreferences(mContext)
                .getString("my_info", null);
        return json != null ? new Gson().fromJson(json, MyInfo.class) : null;
    }

    /**
     * Returns early when both old and new are null, or when both exist with equal uids, so no push
     * or refresh work happens. Example: if the stored uid is 100 and a new info with uid 100 but
     * another group id arrives, nothing is saved and the old group id stays. Otherwise the old
     * push account and group topic are dropped and the new ones are registered. Sync fetches are
     * started, the info is saved and onAccountChanged runs.
     */
    public void updateAccountInfo(AccountInfo accountInfo) {
        AccountInfo oldAccountInfo = queryAccountInfo();
        if (oldAccountInfo == null && accountInfo == null) {
            return;
        }
        if (oldAccountInfo != null && accountInfo != null) {
            if (Util.equals(oldAccountInfo.getUid(), accountInfo.getUid())) {
                return;
            }
        }
        if (oldAccountInfo != null) {
            MiPushClient.unsetUserAccount(mContext, oldAccountInfo.getXiaomiAccount(), null);
            MiPushClient.unsubscribe(mContext, oldAccountInfo.getGroupid(), null);

        }
        if (accountInfo != null) {
            MiPushClient.setUserAccount(mContext, accountInfo.getXiaomiAccount(), null);
            MiPushClient.subscribe(mContext, accountInfo.getGroupid(), null);

            fetchBaseMessage();
        }
        // Gson writes null as the text "null", which queryAccountInfo reads back as null, so
        // clearing stores that text rather than removing the key.
        PreferencesUtil.getInfoPreferences(mContext).edit()
                .putString("account_info", new Gson().toJson(accountInfo))
                .apply();
        onAccountChanged();
    }

    public void clearAccountInfo() {
        updateAccountInfo(null);
    }

    /**
     * A null argument is ignored; clearMyInfo is the way to drop the profile.
     */
    public void updateMyInfo(MyInfo myInfo) {
        if (myInfo != null) {
            mMyInfo = myInfo;
            PreferencesUtil.getInfoPreferences(mContext).edit()
                    .putString("my_info", new Gson().toJson(myInfo)).apply();
        }
    }

    public void clearMyInfo() {
        mMyInfo = null;
        PreferencesUtil.getInfoPreferences(mContext).edit().remove("my_info")
                .apply();

    }

    /**
     * Starts three separate SyncService requests, for private conversations, public messages and
     * notifications.
     */
    private void fetchBaseMessage() {
        mContext.startService(new Intent(mContext, SyncService.class)
                .setAction("fetch_private_conversation"));
        mContext.startService(new Intent(mContext, SyncService.class)
                .setAction("fetch_public_message"));
        mContext.startService(new Intent(mContext, SyncService.class)
                .setAction("fetch_notification"));
    }

    /**
     * Without a stored account it returns false and shows no toast. Privilege 0 is the only one
     * that can pass: it passes unless the group id is "4" or "5". Any other privilege fails. On
     * failure the toast names the action given by aclResId.
     */
    public boolean ensureAuthorization(int privilege, int aclResId) {
        AccountInfo accountInfo = queryAccountInfo();
        if (accountInfo == null) {
            return false;
        }
        boolean authorized;
        switch (privilege) {
            case 0:
                authorized = !"4".equals(accountInfo.getGroupid())
                        && !"5".equals(accountInfo.getGroupid());
                break;
            default:
                authorized = false;
                break;
        }

        if (!authorized) {
            UiUtil.showToast(mContext.getString(R.string.error_user_unauthorized,
                    mContext.getString(aclResId)));
        }
        return authorized;
    }

    /**
     * Compares the stored account's Xiaomi name with the current Xiaomi account name using
     * Util.equals. A mismatch, such as a stored name left over after the device switched to
     * another account, clears the stored account and MyInfo. Inside the resulting
     * onAccountChanged, isLogin calls this method again, but updateAccountInfo(null) then returns
     * at once because both old and new are null.
     */
    private void cleanBbsAccountIfNecessary() {
        AccountInfo accountInfo = queryAccountInfo();
        Account account = getXiaomiAccount();
        if (!Util.equals(accountInfo != null ? accountInfo.getXiaomiAccount() : null,
                account != null ? account.name : null)) {
            updateAccountInfo(null);
            clearMyInfo();
        }
    }

    private void cleanBaseMessage() {
        CleanMessageAsyncTask cleanMessageAsyncTask = new CleanMessageAsyncTask();
        cleanMessageAsyncTask.execute(mContext);
    }

    public boolean isLogin() {
        cleanBbsAccountIfNecessary();
        return queryAccountInfo() != null;
    }

    /**
     * Reloads forum nodes, clears cached messages and refreshes subscriptions. It then loads or
     * clears MyInfo depending on isLogin.
     */
    private void onAccountChanged() {
        new ForumNodeLoader(mContext).remoteLoad();
        cleanBaseMessage();
        SubscribeManager.getInstance(mContext).fetchSubscribeTopics();
        if (isLogin()) {
            new MyInfoLoader(mContext).remoteLoad();
        } else {
            clearMyInfo();
        }
        // Shop account sync only runs on non-global builds
        boolean isGlobal = Util.isEnglishChannel();
        // Shop login runs on a new thread, while logout runs on the calling thread.
        if (!isGlobal) {
            final LoginManager instance = LoginManager.getInstance();
            if (isLogin()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        instance.login();
                    }
                }).start();
            } else {
                instance.logout();
            }
        }
    }

    /**
     * With a Xiaomi account present, it reports login or logout depending on whether forum data is
     * stored. With none, if the system account is usable but local mode is active, it switches to
     * system and calls itself once; after the switch isUseSystem is true, so that branch is not
     * taken again. Otherwise it opens the add-account flow with a null handler.
     */
    public void ensureAccount(final Activity activity, final AccountCallback callback) {
        cleanBbsAccountIfNecessary();

        if (getXiaomiAccount() != null) {
            callback.onAccountState(queryAccountInfo() != null ? STATUS_LOG_IN : STATUS_LOG_OUT);
        } else if (canUseSystem() && !isUseSystem()) {
            setUseSystem();
            ensureAccount(activity, callback);
        } else {
            addXiaomiAccount(activity, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        if (future.getResult().getBoolean(KEY_BOOLEAN_RESULT)) {
                            if (getXiaomiAccount() != null) {
                                callback.onAccountState(queryAccountInfo() != null
                                        ? STATUS_LOG_IN : STATUS_LOG_OUT);
                                return;
                            }
                        }

                    } catch (OperationCanceledException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                    }
                    // Reached when the add result is false, when no account exists after adding,
                    // or when getResult throws.
                    callback.onAccountError(ERROR_ACCOUNT);
                }
            }, null);
        }
    }

    /**
     * canLoginSystemAccount may switch to system mode before choosing the branch.
     */
    public void loginAccount(final Activity activity, final ConfirmAccountTask.SimpleMyInfoCallback callback) {
        if (canLoginSystemAccount()) {
            loginSystemAccount(activity, callback);
        } else {
            loginLocalAccount(activity, callback);
        }
    }

    /**
     * Shows a toast and does nothing else when offline. When logged in, it first removes the
     * current Xiaomi account on the work thread, and only a true removal result leads on to system
     * mode and the confirm task. A false result or exception just prints and does not invoke the
     * callback.
     */
    public void loginSystemAccount(final Activity activity, final ConfirmAccountTask.SimpleMyInfoCallback callback) {
        if (NetWorkStatusManager.getInstance(activity.getApplicationContext()).isNotNetworkConnected()) {
            UiUtil.showToast(R.string.net_work_error);
        } else {
            if (isLogin()) {
                removeXiaomiAccount(new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        try {
                            if (future.getResult()) {
                                setUseSystem();
                                startConfirmTask(activity, callback);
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
            } else {
                setUseSystem();
                startConfirmTask(activity, callback);
            }
        }
    }


    public void loginLocalAccount(final Activity activity, final ConfirmAccountTask.SimpleMyInfoCallback callback) {
        // Removes the Xiaomi account first when logged in, or when a local-mode Xiaomi account
        // exists; otherwise it goes straight to adding a local account.
        if (isLogin() || (!isUseSystem() && getXiaomiAccount() != null)) {
            removeXiaomiAccount(new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    try {
                        if (future.getResult()) {
                            loginLocalAccountWithoutRemove(activity, callback);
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
        } else {
            loginLocalAccountWithoutRemove(activity, callback);
        }
    }

    public void changeToLocalAccount(final Activity activity, final ConfirmAccountTask.SimpleMyInfoCallback callback) {
        // Unlike loginLocalAccount, a login held through the system account does not trigger a
        // removal: removal happens only in local mode, when logged in or when a Xiaomi account
        // exists.
        if ((isLogin() && !isUseSystem()) || (!isUseSystem() && getXiaomiAccount() != null)) {
            removeXiaomiAccount(new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    try {
                        if (future.getResult()) {
                            loginLocalAccountWithoutRemove(activity, callback);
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
        } else {
            loginLocalAccountWithoutRemove(activity, callback);
        }
    }

    /**
     * Switches to local mode and opens the add-account flow, with its callback on the work thread.
     * A true result starts the confirm task; anything else, including exceptions, calls
     * onLoginFailed(null).
     */
    public void loginLocalAccountWithoutRemove(final Activity activity, final ConfirmAccountTask.SimpleMyInfoCallback callback) {
        setUseLocal();

        addXiaomiAccount(activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    if (future.getResult().getBoolean(KEY_BOOLEAN_RESULT)) {
                        startConfirmTask(activity, callback);
                        return;
                    }
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                }
                callback.onLoginFailed(null);
            }
        }, mWorkHandler);
    }

    /**
     * Has a side effect: whenever the system account is usable it switches to system mode, even
     * when no account exists there and false is returned.
     */
    public boolean canLoginSystemAccount() {
        if (canUseSystem()) {
            if (!isUseSystem()) {
                setUseSystem();
            }
            if (getXiaomiAccount() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at once when already logged in. Otherwise it starts a login flow and returns
     * false, and the outcome arrives later through the callback.
     */
    public boolean ensureLogin(final Activity activity, final ConfirmAccountTask.SimpleMyInfoCallback callback) {
        if (isLogin()) {
            return true;
        }
        if (canLoginSystemAccount()) {
            loginSystemAccount(activity, callback);
        } else {
            loginLocalAccount(activity, callback);
        }
        return false;
    }


    /**
     * Holds the activity through a SoftReference, ignores state reports, and turns the two error
     * reasons into a toast or a dialog. It does nothing once the activity is gone or the reason is
     * null.
     */
    public static class SimpleAccountCallback implements AccountCallback {

        private final SoftReference<Activity> activity;

        public SimpleAccountCallback(Activity activity) {
            this.activity = new SoftReference<Activity>(activity);
        }

        @Override
        public void onAccountState(String state) {
        }

        @Override
        public void onAccountError(String reason) {
            final Activity act = activity.get();
            if (act == null || reason == null) {
                return;
            }
            if (reason.equals(ERROR_ACCOUNT)) {
                UiUtil.showToast(R.string.warning_account_unavailable);
            } else if (reason.equals(ERROR_AUTHTOKEN)) {
                // The dialog is shown only while the activity is usable. Its button opens the MIUI
                // permission editor for this app's package.
                if (Util.isActivityAvailable(act)) {
                    UiUtil.showMessageDialog(act, R.string.title_dialog_authtoken_unavailable,
                            R.string.warning_authtoken_unavailable,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    act.startActivity(new Intent("miui.intent.action.APP_PERM_EDITOR")
                                            .putExtra("extra_pkgname", act.getPackageName()));
                                    dialogInterface.dismiss();
                                }
                            });
                }
            }
        }
    }

    /**
     * Only one confirm task runs at a time. While the current one is still available per
     * Util.isAsyncTaskAvailable, a new request, along with its callback, is ignored.
     */
    public void startConfirmTask(Activity activity, ConfirmAccountTask.SimpleMyInfoCallback callback) {
        if (!Util.isAsyncTaskAvailable(mConfirmTask)) {
            mConfirmTask = new ConfirmAccountTask(activity, callback);
            mConfirmTask.execute();
        }
    }

    /**
     * Cancels only when the running task was created for this same activity, compared through the
     * task's getContext.
     */
    public void cancelConfirmTask(Activity activity) {
        if (activity != null
                && Util.isAsyncTaskAvailable(mConfirmTask)
                && activity.equals(mConfirmTask.getContext())) {
            mConfirmTask.cancel(true);
        }
    }

    /**
     * Returns the cached profile, which is null until one is stored or after clearMyInfo.
     */
    public MyInfo getMyInfo() {
        return mMyInfo;
    }
}
