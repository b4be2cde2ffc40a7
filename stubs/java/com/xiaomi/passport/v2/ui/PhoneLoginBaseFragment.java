// Stand-in for the sign-in SDK's base of its phone sign-in and registration screens. The app gives
// the SDK no SIM access, and SMS codes, phone sign-in and phone registration need the vendor's
// servers, which the stand-in cannot reach: those steps end in the screens' own error dialogs.
// Moving between the screens works.
package com.xiaomi.passport.v2.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.ActivatorPhoneInfo;
import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.passport.R;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.InputRegisterPasswordFragment;
import com.xiaomi.passport.ui.PhonePasswordLoginFragment;
import com.xiaomi.passport.ui.SimpleDialogFragment;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.v2.utils.ActivatorPhoneController;
import com.xiaomi.passport.v2.utils.LoginUIController;

public class PhoneLoginBaseFragment extends BaseFragment {

    protected ActivatorPhoneController mActivatorPhoneController;
    protected LoginUIController mLoginUIController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivatorPhoneController = new ActivatorPhoneController(getActivity());
        mLoginUIController = new LoginUIController(getActivity());
    }

    protected void registerByPhone(String maskedPhone, PhoneTokenRegisterParams params) {
        showDetailMsgDialog(R.string.passport_reg_failed, R.string.passport_error_network);
    }

    /** Asks for a password first when the app configuration wants one. */
    protected void registerGivenNeedPwdConfigure(String maskedPhone, PhoneTokenRegisterParams params) {
        if (getConfigureDisplay(AppConfigure.ConfigureId.NEED_PWD_WHEN_PHONE_REGISTER, true)) {
            SysHelper.replaceToFragment(getActivity(), InputRegisterPasswordFragment.newInstance(maskedPhone,
                    params, getArguments(), mOnLoginInterface), false);
        } else {
            registerByPhone(maskedPhone, params);
        }
    }

    protected void blockingRegisterGivenNeedPwdConfigure(ActivatorPhoneInfo activatorPhoneInfo) {
        showDetailMsgDialog(R.string.passport_reg_failed, R.string.passport_error_sim_not_ready);
    }

    protected void blockingLoginByActivatorPhone(ActivatorPhoneInfo activatorPhoneInfo) {
        showDetailMsgDialog(R.string.passport_login_failed, R.string.passport_error_sim_not_ready);
    }

    protected void loginByPhone(PhoneTicketLoginParams params) {
        showDetailMsgDialog(R.string.passport_login_failed, R.string.passport_error_network);
    }

    protected void sendPhoneVerifyCode(SendPhoneTicketParams params, TextView sendView) {
        sendPhoneVerifyCode(params, sendView, null);
    }

    protected void sendPhoneVerifyCode(SendPhoneTicketParams params, TextView sendView, Runnable onSent) {
        showDetailMsgDialog(R.string.passport_login_failed, R.string.passport_error_network);
    }

    /** Lets the send view be pressed again after a minute. */
    protected void countDownGetVerifyCodeTime(final TextView sendView) {
        sendView.setEnabled(false);
        new CountDownTimer(60 * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendView.setText(getString(R.string.passport_getting_verify_code) + " (" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                sendView.setText(R.string.passport_re_get_verify_code);
                sendView.setEnabled(true);
            }
        }.start();
    }

    protected void blockingSwitchToPhoneLoginFragment() {
        switchToPhoneTicketLoginFragment(true);
    }

    protected void blockingSwitchToInputPhoneRegisterFragment() {
        SysHelper.replaceToFragment(getActivity(),
                PhoneTicketRegisterFragment.newInstance(getArguments(), mOnLoginInterface), true);
    }

    protected void switchToPhoneTicketLoginFragment(boolean addToBackStack) {
        PhoneTicketLoginFragment fragment = PhoneTicketLoginFragment.newInstance(getArguments());
        fragment.setOnLoginInterface(mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, addToBackStack);
    }

    protected void switchToPasswordLoginFragment() {
        PhonePasswordLoginFragment fragment = new PhonePasswordLoginFragment();
        fragment.setArguments(getArguments());
        fragment.setOnLoginInterface(mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, true);
    }

    /** Avatars are kept on the vendor's servers; the placeholder stays. */
    protected void downloadUserAvatarAndRefresh(ImageView avatarView, String avatarUrl, Resources resources) {
    }

    protected boolean autoVerifyActivatorPhone() {
        return false;
    }

    protected boolean checkAttachedActivityAlive() {
        Activity activity = getActivity();
        return activity != null && !activity.isFinishing();
    }

    protected void showDetailMsgDialog(int titleId, int messageId) {
        SimpleDialogFragment dialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
                .setTitle(getString(titleId)).setMessage(getString(messageId)).create();
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.showAllowingStateLoss(getFragmentManager(), getPageName() + " message");
    }

    protected void statActivatorPhoneEvent(String key, int phoneCount) {
        stat("activator_phone", key);
    }

    protected void statActivatorPhoneEvent(String key, String page) {
        stat("activator_phone_" + page, key);
    }

    protected void statActivatorPhoneEvent(String key, int phoneCount, int userIndex) {
        stat("activator_phone", key);
    }

    protected void statPhoneTicketEvent(String key) {
        stat("phone_ticket", key);
    }

    protected void statProvisionClickSkipLoginBtn() {
        stat("provision", "click_skip_login_btn");
    }

    protected void statProvisionClickConfirmSkipLoginBtn() {
        stat("provision", "click_confirm_skip_login_btn");
    }
}
