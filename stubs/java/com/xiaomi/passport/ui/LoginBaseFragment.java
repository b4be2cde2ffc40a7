// Stand-in for the sign-in SDK's base of its first sign-in screens (account or phone number and
// password, with registration below). Shown by itself it is the sign-in by account name. Without
// SIM access there is no registration through the SIM card; registration by another phone goes on
// to the phone registration screen.
package com.xiaomi.passport.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.passport.PassportExternal;
import com.xiaomi.passport.R;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.v2.ui.PhoneTicketRegisterFragment;

public class LoginBaseFragment extends PasswordLoginBaseFragment {

    /** These screens style the captcha field as a group item. */
    protected PassportGroupEditText mCaptchaCodeView;
    protected int[] mSimIndices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.passport_password_login, container, false);
        mLoginPromptView = (TextView) root.findViewById(R.id.login_prompt);
        mAccountNameView = (PassportGroupEditText) root.findViewById(R.id.et_account_name);
        mAccountPwdView = (PassportGroupEditText) root.findViewById(R.id.et_account_password);
        mCaptchaCodeView = (PassportGroupEditText) root.findViewById(R.id.et_captcha_code);
        mCaptchaIckView = (ImageView) root.findViewById(R.id.et_captcha_image);
        mCaptchaLayoutView = root.findViewById(R.id.et_captcha_area);
        mShowPwdImageView = (ImageView) root.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        updateShowPasswordState(mShowPassword);
        mForgotPasswordView = (TextView) root.findViewById(R.id.forgot_pwd);
        mForgotPasswordView.setOnClickListener(this);
        mLoginButton = (Button) root.findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(this);
        return root;
    }

    protected boolean isBackStackLoginFragment() {
        return false;
    }

    /** The device has no find-device lock. */
    protected void checkFindDeviceStatusIfNecessary() {
    }

    /** Registration through a SIM card needs the device interface, which the app does not give. */
    protected boolean allowUplinkReg() {
        mSimIndices = null;
        return PassportExternal.getPassportInterface() != null
                && PassportExternal.getPassportInterface().useUplinkRegister();
    }

    protected void blockingLoginOrRegister(Runnable runnable) {
        blockingForCheckFindDevice(runnable);
    }

    protected void blockingSkipLoginDialogForFindDevice() {
        finishOnResult(android.app.Activity.RESULT_CANCELED);
    }

    protected void startActivateThenCreateAccount(int simIndex) {
        SimpleDialogFragment dialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
                .setTitle(getString(R.string.passport_reg_failed))
                .setMessage(getString(R.string.passport_error_sim_not_ready)).create();
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show(getFragmentManager(), "sim not ready");
    }

    protected void onDownLinkPhoneRegister() {
        SysHelper.replaceToFragment(getActivity(),
                PhoneTicketRegisterFragment.newInstance(getArguments(), mOnLoginInterface), true);
    }

    @Override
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
        blockingLoginOrRegister(new Runnable() {
            @Override
            public void run() {
                startLogin(name, password, null, mIck, mServiceId);
            }
        });
    }

    protected void startLogin(String userName, String password, String captchaCode, String ick, String serviceId) {
        loginByPassword(userName, password, captchaCode, ick, serviceId);
    }
}
