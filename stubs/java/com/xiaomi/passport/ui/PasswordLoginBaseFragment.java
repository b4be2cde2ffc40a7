// Stand-in for the sign-in SDK's base of its password sign-in screens. The sign-in goes to the
// stand-in sign-in service (AccountHelper); a signed-in account is added to the account manager
// stand-in, which answers the app's pending "add account", and the screen's activity finishes with
// RESULT_OK. A wrong password and an unknown account are shown on the fields, other failures in a
// dialog.
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.R;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.data.LoginResult;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

import java.io.IOException;

public class PasswordLoginBaseFragment extends BaseFragment implements View.OnClickListener {

    protected TextView mLoginPromptView;
    protected PassportGroupEditText mAccountNameView;
    protected PassportGroupEditText mAccountPwdView;
    protected EditText mCaptchaCodeView;
    protected ImageView mCaptchaIckView;
    protected View mCaptchaLayoutView;
    protected ImageView mShowPwdImageView;
    protected boolean mShowPassword;
    protected Button mLoginButton;
    protected TextView mForgotPasswordView;
    protected View mPhoneAccountNameAreaView;
    protected TextView mRegionIsoView;
    protected EditText mPhoneAccountNameView;
    protected String mIck;
    protected String mTicketToken;

    private LoginBaseTask mLoginTask;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No captcha is asked for until the service wants one.
        if (mCaptchaLayoutView != null) {
            mCaptchaLayoutView.setVisibility(View.GONE);
        }
        updateAppConfig();
    }

    @Override
    public void onDestroy() {
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
        }
        super.onDestroy();
    }

    protected void updateAppConfig() {
        setupTextViewByAppConfig(mLoginPromptView, AppConfigure.ConfigureId.LOGIN_PROMPT, false);
        setupTextViewByAppConfig(mForgotPasswordView, AppConfigure.ConfigureId.FORGOT_PASSWORD, true);
        setupTextViewByAppConfig(mLoginButton, AppConfigure.ConfigureId.LOGIN_BUTTON, false);
    }

    protected void updateShowPasswordState(boolean show) {
        mShowPassword = show;
        SysHelper.updateShowPasswordState(mAccountPwdView, mShowPwdImageView, show, getResources());
    }

    @Override
    public void onClick(View view) {
        if (view == mLoginButton) {
            statClickLoginBtnCount();
            checkLoginParamsAndStartLogin();
        } else if (view == mShowPwdImageView) {
            updateShowPasswordState(!mShowPassword);
        } else if (view == mForgotPasswordView) {
            GetBackPasswordExecutor.execute(getActivity());
        }
    }

    /** Account name and password must be filled; the captcha too while it is shown. */
    protected void checkLoginParamsAndStartLogin() {
        final String name = mAccountNameView.getText().toString();
        if (TextUtils.isEmpty(name)) {
            mAccountNameView.setError(getString(R.string.passport_error_empty_username));
            return;
        }
        final String password = mAccountPwdView.getText().toString();
        if (TextUtils.isEmpty(password)) {
            mAccountPwdView.setError(getString(R.string.passport_error_empty_pwd));
            return;
        }
        String captcha = null;
        if (mCaptchaLayoutView.getVisibility() == View.VISIBLE) {
            captcha = mCaptchaCodeView.getText().toString();
            if (TextUtils.isEmpty(captcha)) {
                mCaptchaCodeView.setError(getString(R.string.passport_error_empty_captcha_code));
                return;
            }
        }
        final String finalCaptcha = captcha;
        blockingForCheckFindDevice(new Runnable() {
            @Override
            public void run() {
                loginByPassword(name, password, finalCaptcha, mIck, mServiceId);
            }
        });
    }

    /** A sign-in already running is not started again. */
    protected void loginByPassword(String userName, final String password, final String captchaCode,
            final String ick, String serviceId) {
        if (mLoginTask != null && mLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        mLoginTask = new LoginBaseTask(getActivity(), userName, serviceId) {
            @Override
            protected AccountInfo getAccountInfo() throws IOException, NeedCaptchaException,
                    InvalidUserNameException, InvalidResponseException, AccessDeniedException,
                    AuthenticationFailureException, InvalidCredentialException, NeedVerificationException,
                    IllegalDeviceException {
                return AccountHelper.getServiceTokenByPassword(mUserId, password, captchaCode, ick, mServiceId);
            }

            @Override
            protected void processLoginBaseResult(LoginResult result) {
                onLoginResult(result);
            }
        };
        mLoginTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    private void onLoginResult(LoginResult result) {
        if (result.getAccountInfo() != null) {
            statPasswordLoginSuccessCount();
            MiAccountManager.get(getActivity()).addSignedInAccount(result.getAccountInfo());
            finishOnResult(Activity.RESULT_OK);
            return;
        }
        EditText nameView = mPhoneAccountNameAreaView != null
                && mPhoneAccountNameAreaView.getVisibility() == View.VISIBLE ? mPhoneAccountNameView : mAccountNameView;
        if (result.getError() == 1) {
            mAccountPwdView.setError(getString(R.string.passport_bad_authentication));
        } else if (result.getError() == 7 && nameView != null) {
            nameView.setError(getString(R.string.passport_error_user_name));
        } else {
            SimpleDialogFragment dialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
                    .setTitle(getString(R.string.passport_login_failed))
                    .setMessage(getString(errorMessage(result.getError()))).create();
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show(getFragmentManager(), "login failed");
        }
    }

    private static int errorMessage(int error) {
        switch (error) {
            case 1:
                return R.string.passport_bad_authentication;
            case 2:
                return R.string.passport_error_network;
            case 3:
                return R.string.passport_error_server;
            case 4:
                return R.string.passport_access_denied;
            case 7:
                return R.string.passport_error_user_name;
            case 9:
                return R.string.passport_error_device_id;
            case 10:
                return R.string.passport_error_ssl_hand_shake;
            default:
                return R.string.passport_error_unknown;
        }
    }

    protected void statClickLoginBtnCount() {
        statPasswordLoginCountEvent("click_login_btn");
    }

    protected void statPasswordLoginSuccessCount() {
        statPasswordLoginCountEvent("login_success");
    }

    /** The stand-in keeps no last sign-in to offer again. */
    protected String getLastLoginCountryISO() {
        return null;
    }

    protected String getLastLoginPhoneNum() {
        return null;
    }
}
