/*
 * Checks that a Xiaomi account auth token exists and, if so, fetches the forum user profile for
 * it, reporting each outcome through a MyInfoCallback. Before the task runs, a bottom-anchored
 * indeterminate progress dialog is shown, but only for AppCompatBaseActivity contexts. In the
 * background step the task reports onLoginSuccess and queues a cookie request on the application's
 * Volley queue. The task itself receives the response, stores the parsed MyInfo and picks a
 * callback. onPostExecute runs as soon as the request is queued, not when it answers, and
 * dismisses the dialog one second later, whatever the network result.
 */
package com.miui.miuibbs.utility;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.AccountSettingActivity;
import com.miui.miuibbs.activity.AppCompatBaseActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.MyInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.xiaomi.passport.widget.ProgressDialog;

import java.lang.ref.SoftReference;
import java.util.Map;

public class ConfirmAccountTask extends AsyncTask<Object, Void, Object> implements
        Response.Listener<String>, Response.ErrorListener {

    /**
     * Context, callback and dialog are held as soft references, so the garbage collector may clear
     * them while the task waits; every use re-reads get() and skips the step when it is null.
     */
    private SoftReference<Context> mContext;
    private SoftReference<SimpleMyInfoCallback> mCallback;
    /**
     * Delay in milliseconds between onPostExecute and dismissing the progress dialog.
     */
    public static final int DELAY_MILLIS = 1000;
    private SoftReference<ProgressDialog> mProgressDialog;


    /**
     * The dialog is created only for AppCompatBaseActivity contexts; for any other context
     * mProgressDialog stays null, and the null checks in onPreExecute and onPostExecute cover that
     * case.
     */
    public ConfirmAccountTask(Context context, SimpleMyInfoCallback callback) {
        mContext = new SoftReference<Context>(context);
        mCallback = new SoftReference<SimpleMyInfoCallback>(callback);
        if (mContext.get() != null && mContext.get() instanceof AppCompatBaseActivity) {
            mProgressDialog = new SoftReference<ProgressDialog>(new ProgressDialog(mContext.get(),
                    R.style.ProgressDialog));
            if (mProgressDialog.get() != null) {
                mProgressDialog.get().setMessage(mContext.get().getString(R.string.sync_account_info));
                mProgressDialog.get().getWindow().setGravity(Gravity.BOTTOM);
                mProgressDialog.get().getWindow().setWindowAnimations(R.style.AlertDialogStyle);//设置窗口弹出动画
                mProgressDialog.get().setIndeterminate(true);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // Same guard as the other steps: not cancelled, context still reachable, and, if the
        // context is an Activity, Util.isActivityAvailable must accept it.
        if (!isCancelled() && mContext.get() != null
                && (!(mContext.get() instanceof Activity) || Util.isActivityAvailable((Activity) mContext.get()))) {
            if (mContext.get() instanceof AppCompatBaseActivity) {
                if (mProgressDialog != null && mProgressDialog.get() != null) {
                    mProgressDialog.get().show();
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Runs on a worker thread, so onLoginSuccess is called off the main thread. Without an
        // auth token nothing is queued and no callback fires at all.
        if (!isCancelled() && mContext.get() != null
                && (!(mContext.get() instanceof Activity) || Util.isActivityAvailable((Activity) mContext.get()))) {

            BbsAccountManager tBbsAccountManager = BbsAccountManager
                    .getInstance(mContext.get());
            Map<String, String> tCookies = tBbsAccountManager.getXiaomiAccountCookie();

            if (tBbsAccountManager.getAuthToken() != null) {
                if (mCallback.get() != null) {
                    mCallback.get().onLoginSuccess();
                }
                // The request runs asynchronously on the shared queue, so this method returns null
                // at once; the result comes later through onResponse or onErrorResponse on this
                // task.
                RequestQueue tQueue = ((BbsApplication) mContext.get().getApplicationContext()).getQueue();
                CookieRequest tCookieReq = new CookieRequest(UriUtil.buildUri(
                        ApiManager.getInstance().getPath(Path.KEY_USER)).toString()
                        , tCookies, this, this);
                tQueue.add(tCookieReq);
            }
        }
        return null;
    }

    @Override
    public void onResponse(String response) {
        // Outcomes: a parsed username updates the stored account and reports onResponseSuccess;
        // error "1" reports onLoginFailed with the server's desc; any other body reports
        // onNoAccountForForum; malformed JSON reports onLoginFailed(null).
        if (!isCancelled() && mContext.get() != null
                && (!(mContext.get() instanceof Activity) || Util.isActivityAvailable((Activity) mContext.get()))) {
            MyInfo tMyInfo;
            try {
                tMyInfo = new Gson().fromJson(response, MyInfo.class);

                if (tMyInfo != null && tMyInfo.getUsername() != null) {
                    BbsAccountManager tManager = BbsAccountManager
                            .getInstance(mContext.get());
                    Account tAccount = tManager.getXiaomiAccount();
                    // With no Xiaomi account on the device, the profile is dropped and no callback
                    // is called.
                    if (tAccount != null) {
                        // The account name is copied into MyInfo before it is saved, so the stored
                        // profile is tied to the device's Xiaomi account.
                        tMyInfo.setXiaomiAccount(tAccount.name);
                        tManager.updateAccountInfo(tMyInfo);
                        tManager.updateMyInfo(tMyInfo);
                        if (mCallback.get() != null) {
                            mCallback.get().onResponseSuccess();
                        }
                    }
                } else if (mCallback.get() != null) {
                    // A null MyInfo also lands in the onNoAccountForForum branch.
                    if (tMyInfo != null && "1".equals(tMyInfo.getError())) {
                        mCallback.get().onLoginFailed(tMyInfo.getDesc());
                    } else {
                        mCallback.get().onNoAccountForForum();
                    }
                }
            } catch (JsonParseException e) {
                // A parse failure is treated as a login failure with no description, so the
                // default callback shows its generic toast.
                e.printStackTrace();
                if (mCallback.get() != null) {
                    mCallback.get().onLoginFailed(null);
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Unlike onResponse, this does not check the context, so the callback can run after the
        // activity has gone.
        if (mCallback.get() != null && !isCancelled()) {
            mCallback.get().onLoginFailed(null);
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        // Posted to the main looper so the dismissal runs on the UI thread 1000 ms after
        // doInBackground returns. The guard inside runs at that later moment, so a task cancelled
        // in between leaves the dialog open.
        Handler tHandler = new Handler(Looper.getMainLooper());
        tHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled() && mContext.get() != null
                        && (!(mContext.get() instanceof Activity) || Util.isActivityAvailable((Activity) mContext.get()))) {
                    if (mProgressDialog != null && mProgressDialog.get() != null) {
                        mProgressDialog.get().dismiss();
                    }
                }
            }
        }, DELAY_MILLIS);
    }

    public Context getContext() {
        return mContext == null ? null : mContext.get();
    }

    /**
     * Results of the account check: onLoginSuccess when a token exists, onResponseSuccess after
     * the profile is saved, onLoginFailed on a server or parse error, and onNoAccountForForum when
     * the profile carries no username.
     */
    public interface MyInfoCallback {
        public static final int TYPE_LOGIN = 1;
        public static final int TYPE_CLICK_PREFERENCE = 2;

        /**
         * 0.get authtoken success
         */
        public void onLoginSuccess();

        /**
         * 1.get myInfo success
         */
        public void onResponseSuccess();

        /**
         * 2.get myInfo failed
         */
        public void onLoginFailed(String desc);

        /**
         * 3.get myInfo success, but no username
         */
        public void onNoAccountForForum();

    }

    /**
     * Default callback: success events do nothing. A failure clears the stored account info and
     * shows a toast. A missing forum account opens AccountSettingActivity for a result.
     */
    public static class SimpleMyInfoCallback implements MyInfoCallback {

        private SoftReference<Activity> mActivity;

        public SimpleMyInfoCallback(Activity activity) {
            mActivity = new SoftReference<Activity>(activity);
        }

        @Override
        public void onLoginSuccess() {

        }

        @Override
        public void onResponseSuccess() {

        }

        @Override
        public void onLoginFailed(String desc) {
            // Uses the application context rather than the activity, so the account info is
            // cleared even if the activity reference was collected.
            BbsAccountManager.getInstance(BbsApplication.getContext()).clearAccountInfo();
            // An empty or null desc falls back to the generic login_getinfo_fail string; otherwise
            // the server's text is shown.
            if (StringUtils.isEmpty(desc)) {
                UiUtil.showToast(R.string.login_getinfo_fail);
            } else {
                UiUtil.showToast(desc);
            }
        }

        @Override
        public void onNoAccountForForum() {
            // If the activity was collected, nothing opens; the result arrives in that activity's
            // onActivityResult under REQUEST_SETIING_ACCOUNT.
            if (mActivity.get() != null) {
                Intent intent = new Intent(mActivity.get(), AccountSettingActivity.class);
                mActivity.get().startActivityForResult(intent, IntentExtra.REQUEST_SETIING_ACCOUNT);
            }
        }

    }

}
