/*
 * Builds the password login screen, which also offers phone-number registration, from a
 * setup-guide or a regular layout. updateAppConfig picks one of two registration modes with
 * allowUplinkReg: SIM-based up-link buttons, sized to the number of entries in mSimIndices, or a
 * single down-link button. Texts for these views come from app configuration through
 * setupTextViewByAppConfig. Clicks on the registration and skip views go through blocking
 * wrappers, and every other view falls through to the base class handler. When the layout has a
 * license check box, toggling it enables or disables the login and registration buttons together.
 */
package com.xiaomi.passport.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.passport.R;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.utils.SysHelper;

public class AccountLoginFragment extends LoginBaseFragment {
    private TextView mRegPromptView;
    private View mDoubleSimRegView;
    private TextView mRegSmsAlertView;
    private Button mUpLinkRegButton; // only visible in single SIM card
    private Button mSlot1RegButton; // only visible in double SIM card
    private Button mSlot2RegButton; // only visible in double SIM card
    private Button mDownLinkRegButton;
    private TextView mRegByOtherPhoneView;
    private TextView mSkipLoginButton;
    private View mHasSimCardRegView;

    @Override
    protected boolean isBackStackLoginFragment() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout depends on mOnSetupGuide, so the skip button, the license box and the
        // other-phone link are null-checked below, because findViewById returns null when the
        // inflated layout lacks an id; the other views are used unchecked and must exist in both
        // layouts.
        View root = inflater.inflate(mOnSetupGuide
                ? R.layout.passport_miui_provision_account_login
                : R.layout.passport_account_login, container, false);
        mLoginPromptView = (TextView) root.findViewById(R.id.login_prompt);
        mSkipLoginButton = (TextView) root.findViewById(R.id.btn_skip_login);
        if (mSkipLoginButton != null) {
            // Skipping login is offered only inside the setup guide; in the regular flow the
            // button is hidden but still gets a listener.
            mSkipLoginButton.setVisibility(mOnSetupGuide ? View.VISIBLE : View.GONE);
            mSkipLoginButton.setOnClickListener(this);
        }
        CheckBox checkBox = (CheckBox) root.findViewById(R.id.license);
        initLicenseCheckBox(checkBox);
        mAccountNameView = (PassportGroupEditText) root.findViewById(R.id.et_account_name);
        mAccountNameView.setStyle(PassportGroupEditText.Style.FirstItem);
        mAccountPwdView = (PassportGroupEditText) root.findViewById(R.id.et_account_password);
        mAccountPwdView.setStyle(PassportGroupEditText.Style.LastItem);
        mCaptchaCodeView = (PassportGroupEditText) root.findViewById(R.id.et_captcha_code);
        mCaptchaIckView = (ImageView) root.findViewById(R.id.et_captcha_image);
        mCaptchaIckView.setOnClickListener(this);
        mCaptchaLayoutView = root.findViewById(R.id.et_captcha_area);

        mShowPwdImageView = (ImageView) root.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        // Applies the current mShowPassword value to the toggle icon, so that a recreated view
        // shows the same state the field already holds.
        updateShowPasswordState(mShowPassword);
        mLoginButton = (Button) root.findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(this);

        mRegPromptView = (TextView) root.findViewById(R.id.reg_prompt);
        mDoubleSimRegView = root.findViewById(R.id.double_slot_view);
        mRegSmsAlertView = (TextView) root.findViewById(R.id.reg_via_sms_alert);
        mUpLinkRegButton = (Button) root.findViewById(R.id.btn_uplink_reg);
        mUpLinkRegButton.setOnClickListener(this);
        mSlot1RegButton = (Button) root.findViewById(R.id.btn_slot1_reg);
        mSlot1RegButton.setOnClickListener(this);
        mSlot2RegButton = (Button) root.findViewById(R.id.btn_slot2_reg);
        mSlot2RegButton.setOnClickListener(this);
        mDownLinkRegButton = (Button) root.findViewById(R.id.btn_downlink_reg);
        mDownLinkRegButton.setOnClickListener(this);
        mRegByOtherPhoneView = (TextView) root.findViewById(R.id.reg_by_other_phone);
        if (mRegByOtherPhoneView != null) {
            mRegByOtherPhoneView.setOnClickListener(this);
        }
        mForgotPasswordView = (TextView) root.findViewById(R.id.forgot_pwd);
        mForgotPasswordView.setOnClickListener(this);
        mHasSimCardRegView = root.findViewById(R.id.has_sim_card_reg_area);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkFindDeviceStatusIfNecessary();
    }

    @Override
    protected void updateAppConfig() {
        super.updateAppConfig();
        // Exactly one registration entry is visible: the SIM area for up-link or the down-link
        // button, never both.
        boolean isUpLinkReg = allowUplinkReg();
        updateRegViewsVisibility(isUpLinkReg);
        if (isUpLinkReg) {
            updateUpLinkRegViewsState(mSimIndices);
        } else {
            setupTextViewByAppConfig(mDownLinkRegButton,
                    AppConfigure.ConfigureId.DOWN_LINK_REGISTER_BUTTON, true);
        }
    }

    private void updateUpLinkRegViewsState(int[] simIndices) {
        setupTextViewByAppConfig(mRegPromptView, AppConfigure.ConfigureId.REGISTER_PROMPT, false);
        setupTextViewByAppConfig(mRegSmsAlertView, AppConfigure.ConfigureId.REGISTER_SMS_ALERT, true);
        setupTextViewByAppConfig(mRegByOtherPhoneView, AppConfigure.ConfigureId.ALTERNATE_PHONE_REGISTER, true);

        // The result arrives through a callback; INVISIBLE rather than GONE hides the SMS alert
        // for an activated phone while keeping its space in the layout.
        mOnLoginInterface.onCheckPhoneIsActivated(new PhoneActivatedResultRunnable() {
            @Override
            public void run(boolean isActivate) {
                mRegSmsAlertView.setVisibility(isActivate ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // a single SIM card uses one up-link button, two SIM cards use one button per slot
        boolean isSingleSimCard = (simIndices.length == 1);
        // For example, simIndices {0} shows only the up-link button, while {0, 1} shows the two
        // slot buttons; an empty array also takes the two-slot branch because its length is not 1.
        mDoubleSimRegView.setVisibility(isSingleSimCard ? View.GONE : View.VISIBLE);
        mUpLinkRegButton.setVisibility(isSingleSimCard ? View.VISIBLE : View.GONE);
        if (isSingleSimCard) {
            setupTextViewByAppConfig(mUpLinkRegButton, AppConfigure.ConfigureId.UP_LINK_REGISTER_BUTTON, true);
        } else {
            setupTextViewByAppConfig(mSlot1RegButton,
                    AppConfigure.ConfigureId.UP_LINK_SLOT1_REGISTER_BUTTON, true);
            setupTextViewByAppConfig(mSlot2RegButton,
                    AppConfigure.ConfigureId.UP_LINK_SLOT2_REGISTER_BUTTON, true);
        }
    }

    private void updateRegViewsVisibility(boolean isUpLinkReg) {
        mHasSimCardRegView.setVisibility(isUpLinkReg ? View.VISIBLE : View.GONE);
        mDownLinkRegButton.setVisibility(isUpLinkReg ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // The argument is a position in mSimIndices, not a slot number: the single up-link button
        // and slot 1 both use position 0, and slot 2 uses position 1.
        if (view == mUpLinkRegButton) {
            blockingUpLinkRegisterForFindDevice(0);
        } else if (view == mSlot1RegButton) {
            blockingUpLinkRegisterForFindDevice(0);
        } else if (view == mSlot2RegButton) {
            blockingUpLinkRegisterForFindDevice(1);
        } else if (view == mRegByOtherPhoneView) {
            // Both down-link entry points record the same event with the up-link flag false, then
            // start the same registration.
            statPhoneRegisterCountEvent("click_downLink_reg_btn", false);
            blockingDownLinkRegisterForFindDevice();
        } else if (view == mDownLinkRegButton) {
            statPhoneRegisterCountEvent("click_downLink_reg_btn", false);
            blockingDownLinkRegisterForFindDevice();
        } else if (view == mSkipLoginButton) {
            blockingSkipLoginDialogForFindDevice();
        } else {
            // process commonly view actions.
            super.onClick(view);
        }
    }

    /**
     * mSimIndices[index] is read when the runnable runs, not when the button is clicked, so it
     * uses the array as it stands at that moment.
     */
    private void blockingUpLinkRegisterForFindDevice(final int index) {
        blockingLoginOrRegister(new Runnable() {
            @Override
            public void run() {
                startActivateThenCreateAccount(mSimIndices[index]);
            }
        });
    }

    private void blockingDownLinkRegisterForFindDevice() {
        blockingLoginOrRegister(new Runnable() {
            @Override
            public void run() {
                onDownLinkPhoneRegister();
            }
        });
    }

    /**
     * Only changes of the check state are handled here; the buttons' initial enabled state is not
     * set in this method. The other-phone link is checked for null because it may be missing from
     * the layout.
     */
    private void initLicenseCheckBox(CheckBox checkBox) {
        if (checkBox != null) {
            SysHelper.setLicense(getActivity(), checkBox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    mLoginButton.setEnabled(isChecked);
                    mUpLinkRegButton.setEnabled(isChecked);
                    mSlot1RegButton.setEnabled(isChecked);
                    mSlot2RegButton.setEnabled(isChecked);
                    mDownLinkRegButton.setEnabled(isChecked);
                    if (mRegByOtherPhoneView != null) {
                        mRegByOtherPhoneView.setEnabled(isChecked);
                    }
                }
            });
        }
    }
}
