// Stand-in for the sign-in SDK's account manager, only as big as the app's account code needs for
// now: one manager per process, switchable between "system" and "local" mode, holding no account
// (the system account is reported unusable, and adding one is answered as cancelled because the
// stand-in has no sign-in screen). Callbacks run on the given handler, else on the main thread.
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MiAccountManager {

    private static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";

    private static MiAccountManager sInstance;

    private final Context mContext;
    private boolean mUseSystem;
    /** Accounts known to this manager and their user data; empty in the stand-in. */
    private final Map<Account, Map<String, String>> mAccounts =
            new HashMap<Account, Map<String, String>>();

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
        Map<String, String> data = account == null ? null : mAccounts.get(account);
        return data == null ? null : data.get(key);
    }

    /** There is no sign-in screen in the stand-in, so the request ends as cancelled. */
    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        ResultFuture<Bundle> future = new ResultFuture<Bundle>(callback, handler);
        future.fail(new OperationCanceledException("no sign-in available"));
        return future;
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
        ResultFuture<Bundle> future = new ResultFuture<Bundle>(callback, handler);
        future.fail(new AuthenticatorException("no token available for " + account.name));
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
            mResult = result;
            finish();
        }

        void fail(Exception error) {
            mError = error;
            finish();
        }

        private void finish() {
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
