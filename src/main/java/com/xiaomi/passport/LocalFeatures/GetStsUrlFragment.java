/*
 * Runs a password login, with an optional second step, and hands the resulting STS URL to a
 * response object passed in through the fragment arguments. The arguments prefill the password and
 * may open a notification page straight away. Each login attempt runs as a background task, and
 * its LoginResult is routed back through processLoginResult. That method ends in one of three
 * ways: success or a terminal error, both of which report and finish the activity, or a further
 * stage (captcha, verification code or notification) that keeps the screen open. The response
 * object receives at most one result or error, because it is cleared once handleResponseIfNeeded
 * has run.
 */
package com.xiaomi.passport.LocalFeatures;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.R;
import com.xiaomi.passport.data.LoginResult;
import com.xiaomi.passport.ui.LoginBaseTask;
import com.xiaomi.passport.ui.QuickLoginFragment;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

import java.io.IOException;

public class GetStsUrlFragment extends QuickLoginFragment {
    private static final String TAG = "GetStsUrlFragment";
    /**
     * Receives the single onResult or onError call; it is null when the arguments lacked it or
     * after a result has been delivered.
     */
    private LocalFeaturesManagerResponse mLocalFeaturesManagerResponse;
    /**
     * The last started login task, kept so that a second attempt cannot start while one is still
     * running.
     */
    private LoginBaseTask mLoginTask;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle arguments = getArguments();

        if (arguments == null) {
            Log.w(TAG, "fragment arguments should not be null");
        } else {
            mLocalFeaturesManagerResponse = arguments.getParcelable("local_feature_response");
            String password = arguments.getString("password");
            String notificationUrl = arguments.getString("notification_url");
            mForgetPwdView.setVisibility(View.GONE);
            mPasswordView.setText(password);
            // Places the cursor after the prefilled password; a null or empty password gives
            // position 0.
            mPasswordView.setSelection(TextUtils.isEmpty(password) ? 0 : password.length());
            if (!TextUtils.isEmpty(mCaptchaUrl)) {
                mTitle = getString(R.string.passport_input_captcha_hint);
            }
            if (!TextUtils.isEmpty(notificationUrl)) {
                // A notification URL in the arguments opens that page before the user logs in, and
                // its outcome returns through onActivityResult.
                startNotificationActivityForResult(notificationUrl);
            }
            switchStage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void loginByPassword(String userId, String password, String captchaCode, String ick, String serviceId) {
        // A new task starts only when none exists or the previous one has finished, so submits
        // made while a request is pending are ignored.
        if (mLoginTask == null || mLoginTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoginTask = new PasswordLoginTask(userId, password, captchaCode, ick, serviceId);
            mLoginTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        }
    }

    @Override
    protected void loginByStep2(String userId, String vcode, boolean trust, String serviceId) {
        if (mLoginTask == null || mLoginTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoginTask = new Step2LoginTask(userId, vcode, trust, serviceId);
            mLoginTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        }
    }

    /**
     * Turns a finished task's outcome into either a delivered URL or a UI reaction. Only error
     * codes 1 to 10 are handled, and any other code leaves the screen unchanged.
     */
    private void processLoginResult(LoginResult loginResult) {
        if (loginResult == null) {
            // A null result is reported through the same error path as a failed login, so the
            // caller is never left without an answer.
            finishOnError(5, "loginResult is null");
            return;
        }

        AccountInfo accountInfo = loginResult.getAccountInfo();
        if (accountInfo != null) {
            Bundle resultBundle = new Bundle();
            resultBundle.putString("sts_url", accountInfo.getAutoLoginUrl());
            resultBundle.putBoolean("booleanResult", true);
            handleResponseIfNeeded(resultBundle);
            getActivity().finish();
        } else {
            switch (loginResult.getError()) {
                case 1:
                    finishOnError(1, getString(R.string.passport_bad_authentication));
                    break;
                case 2:
                    finishOnError(2, getString(R.string.passport_error_network));
                    break;
                case 3:
                    finishOnError(3, getString(R.string.passport_error_server));
                    break;
                case 4:
                    finishOnError(5, getString(R.string.passport_access_denied));
                    break;
                case 5:
                    // Needing a captcha keeps the screen open and shows the image from the
                    // returned URL, so the user can retry.
                    applyCaptchaUrl(loginResult.getCaptchaUrl());
                    break;
                case 6:
                    // For the verification stage, a null step-1 token means the submitted code was
                    // wrong. Otherwise the token and the step-2 metadata are stored on the
                    // fragment, where Step2LoginTask later reads them, and the stage switches to
                    // code entry.
                    if (loginResult.getStep1Token() == null) {
                        mVCodeView.setError(getString(R.string.passport_wrong_vcode));
                    } else {
                        String token = loginResult.getStep1Token();
                        mStep1Token = token;
                        mMetaLoginDataStep2 = loginResult.getMetaLoginDataStep2();
                        switchStage();
                    }
                    break;
                case 7:
                    finishOnError(7, getString(R.string.passport_error_user_name));
                    break;
                case 8:
                    startNotificationActivityForResult(loginResult.getNotificationUrl());
                    break;
                case 9:
                    finishOnError(9, getString(R.string.passport_error_device_id));
                    break;
                case 10:
                    finishOnError(10, getString(R.string.passport_error_ssl_hand_shake));
                    break;
            }

        }
    }

    protected void startNotificationActivityForResult(String notificationUrl) {
        Intent intent = GetStsUrlNotificationActivity.makeNotificationIntent(getActivity(), notificationUrl, mServiceId);
        // Request code 2 is the one onActivityResult checks to pick up the STS URL from the
        // notification page.
        startActivityForResult(intent, 2);
    }

    private class PasswordLoginTask extends LoginBaseTask {

        private final String password;
        private final String captchaCode;
        private final String ick;

        private PasswordLoginTask(String userName, String password, String captchaCode, String ick, String serviceId) {
            super(GetStsUrlFragment.this.getActivity(), userName, serviceId);
            this.password = password;
            this.captchaCode = captchaCode;
            this.ick = ick;
        }

        @Override
        protected AccountInfo getAccountInfo() throws IOException,
                NeedCaptchaException, InvalidUserNameException,
                InvalidResponseException, AccessDeniedException,
                AuthenticationFailureException, InvalidCredentialException, NeedVerificationException,
                NeedNotificationException, IllegalDeviceException {
            // Runs on the background executor. Any of the declared exceptions is left to
            // LoginBaseTask, which converts it into a LoginResult error code.
            return AccountHelper.getStsUrlByPassword(mUserId, password, mServiceId, captchaCode, ick);
        }

        @Override
        protected void processLoginBaseResult(LoginResult result) {
            GetStsUrlFragment.this.processLoginResult(result);
        }

    }

    private class Step2LoginTask extends LoginBaseTask {

        private final String vcode;
        private final boolean trust;

        private Step2LoginTask(String userId, String vcode, boolean trust, String serviceId) {
            super(GetStsUrlFragment.this.getActivity(), userId, serviceId);
            this.vcode = vcode;
            this.trust = trust;
        }

        @Override
        protected AccountInfo getAccountInfo() throws IOException,
                NeedCaptchaException, InvalidUserNameException,
                InvalidResponseException, AccessDeniedException,
                AuthenticationFailureException, InvalidCredentialException, NeedVerificationException,
                NeedNotificationException, IllegalDeviceException {
            // Reads the step-1 token and metadata from the fragment when the task runs, so these
            // must already have been set by an earlier verification-stage result.
            return AccountHelper.getStsUrlByStep2(mUserId, vcode, GetStsUrlFragment.this.mMetaLoginDataStep2, trust,
                    GetStsUrlFragment.this.mStep1Token, mServiceId);
        }

        @Override
        protected void processLoginBaseResult(LoginResult result) {
            GetStsUrlFragment.this.processLoginResult(result);
        }

    }

    /**
     * Reports the error, if a response object is still present, and always finishes the hosting
     * activity.
     */
    private void finishOnError(int errorCode, String errorMessage) {
        if (mLocalFeaturesManagerResponse != null) {
            mLocalFeaturesManagerResponse.onError(errorCode, errorMessage);
        }
        getActivity().finish();
    }

    @Override
    protected void handleResponseIfNeeded(Bundle result) {
        // A null bundle counts as cancellation and is reported with error code 4, which also
        // finishes the activity.
        if (result == null) {
            finishOnError(4, "cancelled");
        } else {
            if (mLocalFeaturesManagerResponse != null) {
                mLocalFeaturesManagerResponse.onResult(result);
            }
        }

        // Clearing the response ensures that later successes or errors are never reported a second
        // time.
        mLocalFeaturesManagerResponse = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                // Only a successful return from the notification page is handled here, and it is
                // delivered in the same bundle shape as a direct login success. Any other result
                // code falls through to the parent class.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle resultBundle = new Bundle();
                    resultBundle.putString("sts_url", data.getStringExtra("sts_url"));
                    resultBundle.putBoolean("booleanResult", true);
                    handleResponseIfNeeded(resultBundle);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
