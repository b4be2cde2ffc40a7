// Stand-in for the sign-in SDK's account manager. It keeps the signed-in account in this process
// (local mode; the system account is reported unusable). Adding an account shows the SDK's sign-in
// screen (ui.AddAccountActivity); the request ends with booleanResult true once someone signed in
// there (addSignedInAccount), and as cancelled when the screen closes without. An account's auth
// token for any service is the service token the stand-in sign-in service gave it, and for
// "weblogin:<url>" the url; its user data "encrypted_user_id" is the id the forum's cookie cUserId
// carries. Futures are complete when returned; callbacks run on the given handler, else on the
// main thread.
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.ui.AddAccountActivity;
import com.xiaomi.passport.utils.AccountHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MiAccountManager {

    private static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";
    private static final String KEY_ENCRYPTED_USER_ID = "encrypted_user_id";

    private static MiAccountManager sInstance;

    private final Context mContext;
    private boolean mUseSystem;
    /** The accounts known to this manager, each with its data. */
    private final Map<Account, Data> mAccounts = new LinkedHashMap<Account, Data>();
    /** The "add account" that waits for the sign-in screen, if any. */
    private ResultFuture<Bundle> mPendingAdd;

    private static final class Data {
        String serviceToken;
        String password;
        final Map<String, String> userData = new HashMap<String, String>();
        final Map<String, String> authTokens = new HashMap<String, String>();
    }

    private MiAccountManager(Context context) {
        mContext = context;
    }

    public static synchronized MiAccountManager get(Context context) {
        if (sInstance == null) {
            Context app = context == null ? null : context.getApplicationContext();
            sInstance = new MiAccountManager(app != null ? app : context);
        }
        return sInstance;
    }

    /** The system-wide account is not available to the stand-in. */
    public boolean canUseSystem() {
        return false;
    }

    public synchronized boolean isUseSystem() {
        return mUseSystem;
    }

    /**
     * In this stub, once the flag is set, addAccount always fails as cancelled, because there is
     * no system account to add to; the SDK uses the device's system account in this mode.
     */
    public synchronized void setUseSystem() {
        mUseSystem = true;
    }

    public synchronized void setUseLocal() {
        mUseSystem = false;
    }

    /** The signed-in account, or null when there is none. */
    public synchronized Account getXiaomiAccount() {
        Account[] accounts = getAccountsByType(XIAOMI_ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public synchronized Account[] getAccountsByType(String type) {
        List<Account> result = new ArrayList<Account>();
        for (Account account : mAccounts.keySet()) {
            if (type == null || type.equals(account.type)) {
                result.add(account);
            }
        }
        return result.toArray(new Account[0]);
    }

    public synchronized String getUserData(Account account, String key) {
        Data data = account == null ? null : mAccounts.get(account);
        return data == null ? null : data.userData.get(key);
    }

    public synchronized void setUserData(Account account, String key, String value) {
        Data data = mAccounts.get(account);
        if (data != null) {
            data.userData.put(key, value);
        }
    }

    public synchronized void setAuthToken(Account account, String authTokenType, String authToken) {
        Data data = mAccounts.get(account);
        if (data != null) {
            data.authTokens.put(authTokenType, authToken);
        }
    }

    public synchronized String getPassword(Account account) {
        Data data = mAccounts.get(account);
        return data == null ? null : data.password;
    }

    public synchronized void setPassword(Account account, String password) {
        Data data = mAccounts.get(account);
        if (data != null) {
            data.password = password;
        }
    }

    public synchronized void clearPassword(Account account) {
        setPassword(account, null);
    }

    /**
     * In local mode with an activity, shows the sign-in screen and answers when it closes; without
     * an activity, answers at once with the screen's intent (KEY_INTENT). The system account
     * cannot be added.
     */
    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle addAccountOptions, final Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        ResultFuture<Bundle> future = new ResultFuture<Bundle>(callback, handler);
        if (isUseSystem()) {
            future.fail(new OperationCanceledException("no system account"));
            return future;
        }
        final Intent intent = new Intent(mContext, AddAccountActivity.class);
        if (addAccountOptions != null) {
            intent.putExtras(addAccountOptions);
        }
        intent.putExtra("service_id", authTokenType);
        if (activity == null) {
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            future.succeed(result);
            return future;
        }
        ResultFuture<Bundle> replaced;
        synchronized (this) {
            replaced = mPendingAdd;
            mPendingAdd = future;
        }
        if (replaced != null) {
            replaced.fail(new OperationCanceledException("another sign-in started"));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
        return future;
    }

    /**
     * Makes the account the sign-in service gave the only signed-in account, and answers a waiting
     * "add account" with booleanResult true.
     */
    public Account addSignedInAccount(AccountInfo info) {
        Account account = new Account(info.getUserId(), XIAOMI_ACCOUNT_TYPE);
        Data data = new Data();
        data.serviceToken = info.getServiceToken();
        data.userData.put(KEY_ENCRYPTED_USER_ID, info.getEncryptedUserId());
        ResultFuture<Bundle> pending;
        synchronized (this) {
            mAccounts.clear();
            mAccounts.put(account, data);
            pending = mPendingAdd;
            mPendingAdd = null;
        }
        if (pending != null) {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            pending.succeed(result);
        }
        return account;
    }

    /**
     * Signs in without the screen: the stand-in sign-in service checks the account name (id, phone
     * or e-mail) and password, then the account is added as by the sign-in screen.
     */
    public Account signIn(String user, String password) throws Exception {
        return addSignedInAccount(AccountHelper.getServiceTokenByPassword(user, password, null, null, null));
    }

    /** The sign-in screen closed: a request still waiting ends as cancelled. */
    public void onSignInScreenClosed() {
        ResultFuture<Bundle> pending;
        synchronized (this) {
            pending = mPendingAdd;
            mPendingAdd = null;
        }
        if (pending != null) {
            pending.fail(new OperationCanceledException("sign-in screen closed"));
        }
    }

    /** Removes the signed-in account, if any; the result tells whether one was removed. */
    public AccountManagerFuture<Boolean> removeXiaomiAccount(AccountManagerCallback<Boolean> callback,
            Handler handler) {
        boolean removed;
        synchronized (this) {
            Account account = getXiaomiAccount();
            removed = account != null && mAccounts.remove(account) != null;
        }
        ResultFuture<Boolean> future = new ResultFuture<Boolean>(callback, handler);
        future.succeed(removed);
        return future;
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
            Bundle options, boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        return authToken(account, authTokenType, callback, handler);
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        return authToken(account, authTokenType, callback, handler);
    }

    private AccountManagerFuture<Bundle> authToken(Account account, String authTokenType,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        if (authTokenType == null) {
            throw new IllegalArgumentException("authTokenType is null");
        }
        String token;
        synchronized (this) {
            Data data = mAccounts.get(account);
            if (data == null) {
                token = null;
            } else if (authTokenType.startsWith("weblogin:")) {
                token = authTokenType.substring("weblogin:".length());
            } else if (data.authTokens.containsKey(authTokenType)) {
                token = data.authTokens.get(authTokenType);
            } else {
                token = data.serviceToken;
            }
        }
        ResultFuture<Bundle> future = new ResultFuture<Bundle>(callback, handler);
        if (token == null) {
            future.fail(new AuthenticatorException("no token for " + account.name));
        } else {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            future.succeed(result);
        }
        return future;
    }

    /** A future whose result is set once; the callback then runs on the handler or main thread. */
    private static final class ResultFuture<V> implements AccountManagerFuture<V> {
        private final AccountManagerCallback<V> mCallback;
        private final Handler mHandler;
        private final CountDownLatch mDone = new CountDownLatch(1);
        private V mResult;
        private Exception mError;

        ResultFuture(AccountManagerCallback<V> callback, Handler handler) {
            mCallback = callback;
            mHandler = handler;
        }

        void succeed(V result) {
            finish(result, null);
        }

        void fail(Exception error) {
            finish(null, error);
        }

        /** Only the first outcome counts. */
        private synchronized void finish(V result, Exception error) {
            if (isDone()) {
                return;
            }
            mResult = result;
            mError = error;
            mDone.countDown();
            if (mCallback == null) {
                return;
            }
            Runnable call = new Runnable() {
                @Override
                public void run() {
                    mCallback.run(ResultFuture.this);
                }
            };
            if (mHandler != null) {
                mHandler.post(call);
            } else if (Looper.getMainLooper() != null) {
                new Handler(Looper.getMainLooper()).post(call);
            } else {
                call.run();
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancel never works here: it always returns false and leaves the future as it is,
            // whereas futures from Android's AccountManager can be cancelled.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return mError instanceof OperationCanceledException;
        }

        @Override
        public boolean isDone() {
            return mDone.getCount() == 0;
        }

        @Override
        public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                mDone.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new OperationCanceledException(e);
            }
            return report();
        }

        @Override
        public V getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                if (!mDone.await(timeout, unit)) {
                    throw new OperationCanceledException("timed out");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new OperationCanceledException(e);
            }
            return report();
        }

        private V report() throws OperationCanceledException, IOException, AuthenticatorException {
            if (mError instanceof OperationCanceledException) {
                throw (OperationCanceledException) mError;
            }
            if (mError instanceof IOException) {
                throw (IOException) mError;
            }
            if (mError instanceof AuthenticatorException) {
                throw (AuthenticatorException) mError;
            }
            if (mError != null) {
                throw new AuthenticatorException(mError);
            }
            return mResult;
        }
    }
}
