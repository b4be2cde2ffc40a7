/*
 * Runs the forum sign-in screen: it works out which account to confirm, lets the user choose the
 * system account or add a separate local one through BbsAccountManager, and then confirms the
 * session by fetching the user profile with the account's cookies. Account-manager callbacks run
 * on a private HandlerThread, and UI changes are posted to a main-looper handler.
 * ConfirmAccountTask queues a Volley CookieRequest and acts as both its success and error
 * listener. After about one second it either finishes the activity with RESULT_OK, swaps in
 * AccountSettingFragment, or shows a retry view. onCreate must run before any sign-in path,
 * because it creates both handlers that onDestroy later tears down.
 */
package com.miui.miuibbs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.MyInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.Util;

import java.io.IOException;
import java.util.Map;

public class SigninFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SigninFragment.class.getSimpleName();

    private static final String WORK_THREAD = "workThread";

    /**
     * Name of the account being confirmed. It fills the progress and notification strings and is
     * passed to AccountSettingFragment. It is null when BbsAccountManager returns no account.
     */
    private String mAccount;
    /**
     * The single in-flight confirmation task. startConfirmTask replaces it, and onDestroy cancels
     * it so that late Volley callbacks are ignored.
     */
    private ConfirmAccountTask mConfirmTask;
    /**
     * Bound to the main looper. Every view update and the delayed finish or fragment swap go
     * through it, so code running on the work thread or in the background never touches views
     * directly.
     */
    private Handler mHandler;

    private TextView mAccountNotification;
    private Button mSignIn;
    private Button mUseAnotherAccount;
    private ProgressBar mProgress;
    private View mEmptyView;
    /**
     * Thread and handler that receive the AccountManager callbacks from removeXiaomiAccount and
     * addXiaomiAccount, so blocking future.getResult() calls stay off the UI thread.
     */
    private HandlerThread mWorkThread;
    private Handler mWorkHandler;

    /**
     * Wait in milliseconds before acting on a server reply, so the progress state stays visible
     * for at least a second.
     */
    public static final int DELAY_MILLIS = 1000;


    /**
     * onCreate reassigns mAccount from BbsAccountManager, so the name passed here is replaced
     * before any view uses it.
     */
    public static SigninFragment newInstance(String account) {
        SigninFragment f = new SigninFragment();
        f.mAccount = account;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BbsAccountManager bbsAccount = 
                BbsAccountManager.getInstance(getActivity());

        Account account;
        // Prefers the system account when BbsAccountManager allows it and otherwise falls back to
        // the local account. If neither exists, mAccount becomes null, which onActivityCreated
        // treats as needing the add-account flow.
        if (bbsAccount.canUseSystem()) {
            account = bbsAccount.getSystemAccount();
        }else {
            account = bbsAccount.getXiaomiAccount();
        }
        mAccount = (account != null) ? account.name : null;

        // Both handlers and the work thread are created here, before any click or task can post to
        // them. onDestroy quits the work looper, so they live exactly as long as the fragment.
        mHandler = new Handler(Looper.getMainLooper());
        mWorkThread = new HandlerThread(WORK_THREAD);
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Cancels the task first so onResponse and onErrorResponse see isCancelled(). Pending
        // delayed runnables on both handlers are then dropped, so a queued finish or fragment
        // replace cannot run against a destroyed fragment.
        if (mConfirmTask != null) {
            mConfirmTask.cancel(true);
        }
        mHandler.removeCallbacksAndMessages(null);
        mWorkHandler.removeCallbacksAndMessages(null);
        mWorkThread.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);

        mAccountNotification = (TextView) root.findViewById(R.id.account_notification);
        mSignIn = (Button) root.findViewById(R.id.sign_in);
        mUseAnotherAccount = (Button) root.findViewById(R.id.use_another_account);
        mProgress = (ProgressBar) root.findViewById(android.R.id.progress);
        mEmptyView = root.findViewById(android.R.id.empty);

        mSignIn.setOnClickListener(this);
        mUseAnotherAccount.setOnClickListener(this);
        mEmptyView.setOnClickListener(this);

        // The two choice buttons only make sense when a system account may be used. Otherwise they
        // are hidden and onActivityCreated goes straight to the local flow.
        boolean canUseSystem = BbsAccountManager.getInstance(getActivity()).canUseSystem();
        mSignIn.setVisibility(canUseSystem ? View.VISIBLE : View.GONE);
        mUseAnotherAccount.setVisibility(canUseSystem ? View.VISIBLE : View.GONE);
        mEmptyView.setVisibility(View.GONE);
        
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.title_fragment_signin);

        BbsAccountManager bbsAccount = 
                BbsAccountManager.getInstance(getActivity());
        boolean isLogin = bbsAccount.isLogin();

        // Three cases. If the user is not signed in but an account is known, confirm it at once.
        // If there is no system option, the user is already signed in with the system account, or
        // there is no account, start the add-local-account flow by simulating the button click.
        // Otherwise, signed in locally while a system account exists, show the notification and
        // wait for a choice.
        if (!isLogin && mAccount != null) {
            // User hasn't login bbs account
            startConfirmTask();
        } else if (!bbsAccount.canUseSystem() || (isLogin && bbsAccount.isUseSystem())
                || mAccount == null) {
            // User hasn't system account, or User has login with the system account, 
            // or User has canceled the account dialog
            mUseAnotherAccount.performClick();
        } else {
            // User has login bbs account, display login button
            mAccountNotification.setText(getString(R.string.account_loading_info, mAccount));
        }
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

    /**
     * Progress state: both choice buttons and the retry view are hidden, so the user cannot start
     * a second flow while confirmation runs.
     */
    private void showConfirmProgress() {
        mAccountNotification.setText(getString(R.string.account_confirm_progress, mAccount));
        mProgress.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mSignIn.setVisibility(View.GONE);
        mUseAnotherAccount.setVisibility(View.GONE);
    }

    /**
     * The retry view is clickable, and onClick maps it to startConfirmTask, so tapping it re-runs
     * the confirmation.
     */
    private void showNetworkError() {
        mProgress.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in:
                loginSystem();
                break;
            case R.id.use_another_account:
                loginLocal();
                break;
            case android.R.id.empty:
                startConfirmTask();
                break;
        }
    }

    /**
     * Switches to the system account. If a forum session exists, the local account is removed
     * first, and the callback re-enters this method only when removal reports true. Any exception
     * is printed, and nothing further happens.
     */
    private void loginSystem() {
        BbsAccountManager bbsAccount = 
                BbsAccountManager.getInstance(getActivity());
        boolean isLogin = bbsAccount.isLogin();
        if (isLogin){
            // remove local bbs account
            bbsAccount.removeXiaomiAccount(new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    try {
                        if (future.getResult()){
                            loginSystem();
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
        }else {
            // Marks system mode before confirming, so the task's cookie and token lookups in
            // BbsAccountManager work against that mode.
            bbsAccount.setUseSystem();
            if (bbsAccount.getXiaomiAccount() != null) {
                mAccount = bbsAccount.getXiaomiAccount().name;
            }
            startConfirmTask();
        }
    }

    /**
     * Switches to a locally added account. A local session is removed first, and the method is
     * retried only after removal succeeds. An existing system-mode session skips removal and goes
     * straight to adding an account.
     */
    public void loginLocal() {
        final BbsAccountManager bbsAccount = 
                BbsAccountManager.getInstance(getActivity());
        boolean isLogin = bbsAccount.isLogin();
        if (isLogin && !bbsAccount.isUseSystem()){
            // remove local bbs account
            bbsAccount.removeXiaomiAccount(new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    try {
                        if (future.getResult()){
                            loginLocal();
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
        }else {
            bbsAccount.setUseLocal();
            // Opens the add-account flow for the host activity. The callback runs on the work
            // thread.
            bbsAccount.addXiaomiAccount(getActivity(), new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle result = future.getResult();
                        // On a true KEY_BOOLEAN_RESULT, the new account's name becomes mAccount
                        // and confirmation starts. A false result or any caught exception falls
                        // through to the toast and finish below.
                        if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                            mAccount = bbsAccount.getXiaomiAccount().name;
                            startConfirmTask();
                            return;
                        }
                    } catch (OperationCanceledException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                    }
                    
                    // If completed failed, finish activity
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            UiUtil.showToast(getActivity(), R.string.login_getinfo_fail);
                        }
                    });
                    // Runs for every unsuccessful outcome above. The toast is posted to the main
                    // handler because this callback runs on the work thread.
                    getActivity().finish();
                }

            }, mWorkHandler);
        }
    }

    /**
     * Creates and runs a new task only when Util.isAsyncTaskAvailable returns false for the
     * current one. Otherwise the existing task is left to finish.
     */
    private void startConfirmTask() {
        if (!Util.isAsyncTaskAvailable(mConfirmTask)) {
            mConfirmTask = new ConfirmAccountTask();
            mConfirmTask.execute();
        }
    }
    /**
     * The background step only queues the network request. The real outcome arrives through the
     * Volley onResponse and onErrorResponse callbacks, which this task implements for its own
     * request.
     */
    public class ConfirmAccountTask extends AsyncTask<Object, Void, Object> implements
            Response.Listener<String>, Response.ErrorListener {
        @Override
        protected void onPreExecute() {
            // Show loading progress
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showConfirmProgress();
                }
            });
        }

        @Override
        protected Object doInBackground(Object... params) {
            if (!isCancelled() && Util.isActivityAvailable(getActivity())){
                BbsAccountManager bbsAccount = 
                        BbsAccountManager.getInstance(getActivity());
                Map<String, String> cookies = bbsAccount.getXiaomiAccountCookie();
                // With no auth token there is no session to send, so the add-account flow is
                // started instead of a request.
                if (bbsAccount.getAuthToken() == null){
                    // must login to get session first
                    loginLocal();
                }else{
                    RequestQueue queue = 
                            ((BbsApplication)getActivity().getApplicationContext()).getQueue();
                    // Requests the user-info path built from ApiManager, attaching the account
                    // cookies. This task is passed as both the success and the error listener.
                    CookieRequest cookieReq = 
                            new CookieRequest(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_USER)).toString(), 
                                    cookies, this, this);
                    queue.add(cookieReq);
                }
            }
            // The result is unused. onPostExecute is not overridden, and completion is handled in
            // the listeners.
            return null;
        }

        @Override
        public void onResponse(String response) {
            // Ignored once the task is cancelled or the activity is unavailable, so a reply
            // arriving after onDestroy does nothing.
            if (!isCancelled() && Util.isActivityAvailable(getActivity())) {
                try {
                    MyInfo info = new Gson().fromJson(response, MyInfo.class);
                    // A parsed profile with a username means the cookie session is valid. The
                    // profile is tagged with the local account name and stored both as account
                    // info and as my-info before the delayed RESULT_OK finish.
                    if (info != null && info.getUsername() != null) {
                        // User has been login
                        info.setXiaomiAccount(BbsAccountManager.getInstance(getActivity()).getXiaomiAccount().name);
                        BbsAccountManager bbsAccount = BbsAccountManager.getInstance(getActivity());
                        bbsAccount.updateAccountInfo(info);
                        bbsAccount.updateMyInfo(info);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        }, DELAY_MILLIS);
                        return;
                    }
                    
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }

                // If info is empty, fragment should create a new account.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reached for a null profile, a missing username, or a JsonParseException.
                        // commitAllowingStateLoss is used because this runs a second later,
                        // possibly after the activity has saved its state.
                        getFragmentManager().beginTransaction()
                            .replace(R.id.content_pane, AccountSettingFragment.newInstance(mAccount))
                            .commitAllowingStateLoss();
                    }
                }, DELAY_MILLIS);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only cancellation is checked here. After the delay, the progress bar is replaced by
            // the retry view.
            if (!isCancelled()) {
                // Show empty view after a while
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNetworkError();
                    }
                }, DELAY_MILLIS);
            }
        }
    }
}
