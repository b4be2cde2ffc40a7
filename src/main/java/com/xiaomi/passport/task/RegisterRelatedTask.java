/*
 * Runs one registration-related step off the UI thread behind a progress dialog, then turns its
 * integer result code into a callback or an error dialog. The Builder collects the activity, an
 * optional progress message and the callbacks, and the constructor copies them into final fields.
 * onPreExecute shows the dialog and doInBackground runs the supplied RegisterRelatedRunnable.
 * onPostExecute or onCancelled then dismisses the dialog, and after onPostExecute,
 * handleOnPostExecute dispatches on the code. Subclasses may override doInBackground and
 * onPostExecute while reusing handleOnPostExecute and showErrorDialog for the shared code table.
 */
package com.xiaomi.passport.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.SimpleDialogFragment;

/**
 * Basic class to show progress dialog and call {@link RegisterFailedRunnable}
 * or {@link Runnable} according to result.
 */
public class RegisterRelatedTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Result codes returned by doInBackground and dispatched in handleOnPostExecute; any code
     * outside 0..12 lands in the default branch and shows the unknown-error message.
     */
    public static final int RESULT_OK = 0;
    public static final int ERROR_NETWORK = 1;//network error
    public static final int ERROR_SERVER = 2;//InvalidResponseException
    public static final int ERROR_SIM_NOT_READY = 3;
    public static final int ERROR_INVALID_DEV_ID = 4;
    public static final int ERROR_VERIFY_CODE = 5;
    public static final int ERROR_PHONE_ERROR = 6;
    public static final int ERROR_NEED_CAPTCHA = 7;//need captcha
    public static final int ERROR_TOKEN_EXPIRED = 8;//token expired
    public static final int ERROR_SEND_CODE_EXCEED_LIMIT = 9;
    public static final int ERROR_EMAIL_REGISTERED_BEFORE = 10;

    public static final int ERROR_ACCESS_DENIED = 11;
    public static final int ERROR_UNKNOWN = 12;

    /**
     * Protected so subclasses can build dialogs and fragments against the same activity; it is
     * read again in onPostExecute, when it may already be finishing.
     */
    protected final Activity mActivity;

    private final String mProgressDialogMessage;

    private final RegisterRelatedRunnable mRegRelatedRunnable;
    private final Runnable mRegSuccessRunnable;
    private final Runnable mNeedCaptchaRunnable;
    private final RegisterFailedRunnable mRegisterFailedRunnable;
    private final Runnable mEmailRegisteredBeforeRunnable;

    /**
     * Assigned in onPreExecute and read in dismissProgressDialog; null until the task starts.
     */
    private SimpleDialogFragment mProgressDialog;

    protected RegisterRelatedTask(Builder builder) {
        mActivity = builder.mActivity;

        mProgressDialogMessage = builder.mProgressDialogMessage;

        mRegRelatedRunnable = builder.mRegRelatedRunnable;
        mRegSuccessRunnable = builder.mRegSuccessRunnable;
        mNeedCaptchaRunnable = builder.mNeedCaptchaRunnable;
        mRegisterFailedRunnable = builder.mRegisterFailedRunnable;
        mEmailRegisteredBeforeRunnable=builder.mEmailRegisteredBeforeRunnable;
    }

    @Override
    protected void onPreExecute() {
        // A null or empty progress message falls back to the default checking-account string.
        super.onPreExecute();
        // style 2: progress dialog
        mProgressDialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(2)
                .setMessage(
                        !TextUtils.isEmpty(mProgressDialogMessage) ?
                                mProgressDialogMessage :
                                mActivity.getString(R.string.passport_checking_account))
                .create();
        // Any dismissal of the dialog, including one by the user, cancels the task with
        // interruption. When the dismissal comes from onPostExecute the task has already finished,
        // so the cancel request has no effect.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancel(true);
            }
        });
        mProgressDialog.showAllowingStateLoss(mActivity.getFragmentManager(), "RegRelatedProgress");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Without a runnable the result is null, and onPostExecute then only dismisses the dialog
        // and dispatches nothing.
        return mRegRelatedRunnable == null ? null : mRegRelatedRunnable.run();
    }

    @Override
    protected void onCancelled(Integer result) {
        super.onCancelled(result);
        dismissProgressDialog();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        dismissProgressDialog();
        // A null result means there is nothing to dispatch; subclasses pass null here to get only
        // the dialog dismissal.
        if (result != null) {
            handleOnPostExecute(mActivity, result);
        }
    }

    /**
     * Picks one outcome: a success or special-case runnable, the failure callback with a localized
     * message, or an error dialog. It is skipped for a null or finishing activity, because the
     * string lookups and dialogs need a live activity.
     */
    protected void handleOnPostExecute(Activity activity, int result) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String errorMessage;
        switch (result) {
            case RESULT_OK:
                Runnable runnable = mRegSuccessRunnable;
                if (runnable != null) {
                    runnable.run();
                }
                return;
            // With a captcha handler it runs that and returns. Without one the case falls through
            // into the network branch, so code 7 then reports the network-error message.
            case ERROR_NEED_CAPTCHA:
                Runnable needCaptchaRunnable = mNeedCaptchaRunnable;
                if (needCaptchaRunnable != null) {
                    needCaptchaRunnable.run();
                    return;
                }
            case ERROR_NETWORK:
                errorMessage = activity.getString(R.string.passport_error_network);
                break;
            case ERROR_SERVER:
                errorMessage = activity.getString(R.string.passport_error_server);
                break;
            case ERROR_SIM_NOT_READY:
                errorMessage = activity.getString(R.string.passport_error_sim_not_ready);
                break;
            case ERROR_INVALID_DEV_ID:
                errorMessage = activity.getString(R.string.passport_error_invalid_dev_id);
                break;
            case ERROR_VERIFY_CODE:
                errorMessage = activity.getString(R.string.passport_wrong_vcode);
                break;
            case ERROR_PHONE_ERROR:
                errorMessage = activity.getString(R.string.passport_error_phone_error);
                break;
            case ERROR_ACCESS_DENIED:
                errorMessage = activity.getString(R.string.passport_access_denied);
                break;
            case ERROR_SEND_CODE_EXCEED_LIMIT:
                errorMessage = activity.getString(R.string.passport_send_too_many_code);
                break;
            // A duplicate email goes to its own runnable when one is set; otherwise it is reported
            // like any other error, using the duplicate-email message.
            case ERROR_EMAIL_REGISTERED_BEFORE:
                if (mEmailRegisteredBeforeRunnable != null) {
                    mEmailRegisteredBeforeRunnable.run();
                    return;
                }
                else {
                    errorMessage = activity.getString(R.string.passport_error_dup_email);
                    break;
                }
            case ERROR_UNKNOWN:
            default:
                errorMessage = activity.getString(R.string.passport_error_unknown);
                break;
        }
        // When the failure callback is set, it replaces the built-in error dialog entirely.
        if (mRegisterFailedRunnable != null) {
            mRegisterFailedRunnable.run(errorMessage);
        } else {
            showErrorDialog(activity, errorMessage);
        }
    }

    /**
     * Shows a titled alert whose single button has no listener; nothing is shown for a null
     * activity or message. It uses the same state-loss variant of show as the progress dialog.
     */
    protected void showErrorDialog(Activity activity, String errorMessage) {
        if (activity == null || errorMessage == null) {
            return;
        }
        // style 1: alert dialog
        SimpleDialogFragment.AlertDialogFragmentBuilder builder =
                new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
                        .setTitle(activity.getString(R.string.passport_reg_failed))
                        .setMessage(errorMessage);
        SimpleDialogFragment fragment = builder.create();
        fragment.setPositiveButton(android.R.string.cancel, null);
        fragment.showAllowingStateLoss(activity.getFragmentManager(), "register_fail_dialog");
    }

    /**
     * Dismisses only while the fragment is attached to an activity that is not finishing. A task
     * that never ran onPreExecute leaves the field null and is skipped.
     */
    private void dismissProgressDialog() {
        if(mProgressDialog!=null && mProgressDialog.getActivity()!=null  && !mProgressDialog.getActivity().isFinishing()) {
            mProgressDialog.dismissAllowingStateLoss();
        }
    }

    public interface RegisterFailedRunnable {
        void run(String errorMessage);
    }

    /**
     * Runs on the background thread; its int return is expected to be one of the result codes
     * above.
     */
    public interface RegisterRelatedRunnable {
        int run();
    }

    /**
     * Only the activity is required. Unset callbacks stay null, and the task then falls back to
     * its default handling for them.
     */
    public static class Builder {

        private Activity mActivity;

        private String mProgressDialogMessage;

        private Runnable mNeedCaptchaRunnable;
        private RegisterFailedRunnable mRegisterFailedRunnable;
        private Runnable mEmailRegisteredBeforeRunnable;

        private RegisterRelatedRunnable mRegRelatedRunnable;
        private Runnable mRegSuccessRunnable;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setProgressDialogMessage(String progressDialogMessage) {
            mProgressDialogMessage = progressDialogMessage;
            return this;
        }

        public Builder setRegRelatedRunnable(RegisterRelatedRunnable registerRelateRunnable) {
            mRegRelatedRunnable = registerRelateRunnable;
            return this;
        }

        public Builder setRegSuccessRunnable(Runnable regSuccessRunnable) {
            mRegSuccessRunnable = regSuccessRunnable;
            return this;
        }

        public Builder setNeedCaptchaRunnable(Runnable needCaptchaRunnable) {
            mNeedCaptchaRunnable = needCaptchaRunnable;
            return this;
        }

        public Builder setRegisterFailedRunnable(RegisterFailedRunnable registerFailedRunnable) {
            mRegisterFailedRunnable = registerFailedRunnable;
            return this;
        }
        public Builder setEmailRegisteredBeforeRunnable(Runnable emailRegisteredBeforeRunnable) {
            mEmailRegisteredBeforeRunnable = emailRegisteredBeforeRunnable;
            return this;
        }

        /**
         * Each call creates a new task, since an AsyncTask instance can be executed only once.
         */
        public RegisterRelatedTask build() {
            return new RegisterRelatedTask(this);
        }
    }

}
