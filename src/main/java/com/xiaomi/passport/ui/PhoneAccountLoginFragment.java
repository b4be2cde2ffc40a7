/*
 * Builds and drives a phone-number login screen: the user picks a country calling code, types a
 * number and password, and optionally a captcha, and the input is checked before login starts.
 * Country data from PhoneNumUtil is loaded in onViewCreated and kept in mCountryPhoneNumData,
 * which both the region label and the number check in checkLoginParamsAndStartLogin read. Clicks
 * route through onClick to the login, register, region-picker and skip paths, and register,
 * other-ways and login actions are passed as Runnables to blockingLoginOrRegister. Registration
 * opens a dialog offering SIM-slot, other-phone and email routes, and the country picker reports
 * back through onActivityResult.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.passport.R;
import com.xiaomi.passport.RegisterType;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.utils.PhoneNumUtil;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.widget.AlertDialog;

import java.util.Locale;

public class PhoneAccountLoginFragment extends LoginBaseFragment {
    /**
     * Request code for the country picker; onActivityResult only acts on a result carrying this
     * code and RESULT_OK.
     */
    private static final int REQUEST_CODE_COUNTRY_SELECTION = 0x1000;
    private TextView mLoginByOtherWaysView;
    private TextView mRegPromptView;
    private TextView mRegSmsAlertView;
    private Button mRegButton;
    /**
     * Calling-code and number-format data for the selected region; set by refreshViewStateByISO
     * and read at login, where a null value skips number validation.
     */
    private PhoneNumUtil.CountryPhoneNumData mCountryPhoneNumData;
    private TextView mSkipLoginButton;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // During setup guide a separate layout is inflated, and that layout decides whether views
        // such as the skip button exist.
        View rootView = inflater.inflate(mOnSetupGuide
                ? R.layout.passport_miui_provision_phone_account_login
                : R.layout.passport_phone_account_login, container, false);
        mLoginPromptView = (TextView) rootView.findViewById(R.id.login_prompt);

        mSkipLoginButton = (TextView) rootView.findViewById(R.id.btn_skip_login);
        // The skip button may be absent from the inflated layout, so it is only wired when found,
        // and it is shown only during setup guide.
        if (mSkipLoginButton != null) {
            mSkipLoginButton.setVisibility(mOnSetupGuide ? View.VISIBLE : View.GONE);
            mSkipLoginButton.setOnClickListener(this);
        }

        CheckBox licenseCheckBox = (CheckBox) rootView.findViewById(R.id.license);
        initLicenseCheckBox(licenseCheckBox);

        // The generic account name field is hidden and the phone area shown instead, so
        // checkLoginParamsAndStartLogin reads the number from mPhoneAccountNameView.
        mAccountNameView = (PassportGroupEditText) rootView.findViewById(R.id.et_account_name);
        mAccountNameView.setVisibility(View.GONE);

        mPhoneAccountNameAreaView = rootView.findViewById(R.id.phone_account_name_area);
        mPhoneAccountNameAreaView.setVisibility(View.VISIBLE);

        mRegionIsoView = (TextView) rootView.findViewById(R.id.phone_region_iso);
        mRegionIsoView.setOnClickListener(this);

        mPhoneAccountNameView = (EditText) rootView.findViewById(R.id.phone_account_name);

        mAccountPwdView = (PassportGroupEditText) rootView.findViewById(R.id.et_account_password);
        mAccountPwdView.setStyle(PassportGroupEditText.Style.LastItem);

        mCaptchaCodeView = (PassportGroupEditText) rootView.findViewById(R.id.et_captcha_code);
        mCaptchaCodeView.setStyle(PassportGroupEditText.Style.SingleItem);
        mCaptchaIckView = (ImageView) rootView.findViewById(R.id.et_captcha_image);
        mCaptchaIckView.setOnClickListener(this);
        mCaptchaLayoutView = rootView.findViewById(R.id.et_captcha_area);
        mShowPwdImageView = (ImageView) rootView.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        // Applies the current mShowPassword flag so a recreated view starts in the same show or
        // hide state.
        updateShowPasswordState(mShowPassword);

        mLoginButton = (Button) rootView.findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(this);

        mLoginByOtherWaysView = (TextView) rootView.findViewById(R.id.login_by_other_ways);
        mLoginByOtherWaysView.setOnClickListener(this);
        
        mForgotPasswordView = (TextView) rootView.findViewById(R.id.forgot_pwd);
        mForgotPasswordView.setOnClickListener(this);

        mRegPromptView = (TextView) rootView.findViewById(R.id.reg_prompt);
        mRegSmsAlertView = (TextView) rootView.findViewById(R.id.reg_via_sms_alert);
        mRegButton = (Button) rootView.findViewById(R.id.btn_reg);
        mRegButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkFindDeviceStatusIfNecessary();

        // Country data is initialized before refreshViewStateByISO below looks a region up in it.
        PhoneNumUtil.initializeCountryPhoneData(getActivity().getApplicationContext());

        String lastLoginCountryISO = getLastLoginCountryISO();
        String lastPhoneNum = getLastLoginPhoneNum();

        // The last login is restored only when both the region and the number are non-empty;
        // otherwise mLocaleRegion keeps the value it already had.
        if (!TextUtils.isEmpty(lastLoginCountryISO) && !TextUtils.isEmpty(lastPhoneNum)) {
            mLocaleRegion = lastLoginCountryISO;
            mPhoneAccountNameView.setText(lastPhoneNum);
            // Puts the cursor after the restored number so typing appends to it.
            mPhoneAccountNameView.setSelection(lastPhoneNum.length());
        }
        refreshViewStateByISO(mLocaleRegion);
    }

    @Override
    protected boolean isBackStackLoginFragment() {
        return true;
    }

    @Override
    protected void updateAppConfig() {
        super.updateAppConfig();
        setupTextViewByAppConfig(mRegPromptView, AppConfigure.ConfigureId.REGISTER_PROMPT, false);

        // The SMS alert is only relevant when uplink registration is allowed; once the async check
        // reports the phone already activated, the alert is hidden again.
        if (allowUplinkReg()) {
            setupTextViewByAppConfig(mRegSmsAlertView, AppConfigure.ConfigureId.REGISTER_SMS_ALERT, true);
            mOnLoginInterface.onCheckPhoneIsActivated(new PhoneActivatedResultRunnable() {

                @Override
                public void run(boolean isPhoneActivated) {
                    mRegSmsAlertView.setVisibility(isPhoneActivated ? View.GONE : View.VISIBLE);
                }

            });
        } else {
            mRegSmsAlertView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_COUNTRY_SELECTION && Activity.RESULT_OK == resultCode) {
            String regionISO = data.getStringExtra("country_iso");
            // The chosen region is saved in mLocaleRegion as well as used for display, so later
            // refreshes keep it.
            mLocaleRegion = regionISO;
            refreshViewStateByISO(regionISO);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mLoginByOtherWaysView) {
            statLoginCountEvent("phone_login_click_use_other_ways_btn");
            // Only the login-by-other-ways and register actions go through
            // blockingLoginOrRegister; the region picker and skip paths do not.
            blockingLoginOrRegister(new Runnable() {

                @Override
                public void run() {
                    loginByOtherWays();
                }

            });
        } else if (view == mRegButton) {
            blockingLoginOrRegister(new Runnable() {

                @Override
                public void run() {
                    selectRegisterWays();
                }

            });
        } else if (view == mRegionIsoView) {
            // setPackage limits the implicit action to this app's own package, so no other app can
            // answer the picker request.
            Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_AREA_CODE");
            // Tells the picker whether it was opened during setup guide.
            intent.putExtra("extra_show_skip_login", mOnSetupGuide);
            intent.setPackage(getActivity().getPackageName());
            startActivityForResult(intent, REQUEST_CODE_COUNTRY_SELECTION);    
        } else if (view == mSkipLoginButton) {
            blockingSkipLoginDialogForFindDevice();
        } else {
            super.onClick(view);
        }
    }

    private void loginByOtherWays() {
        // Replaces this screen with a plain LoginBaseFragment; the same arguments Bundle object is
        // reused, so the login_except_phone flag is also written into this fragment's own
        // arguments.
        LoginBaseFragment fragment = new LoginBaseFragment();
        Bundle arguments = getArguments();
        arguments.putBoolean("login_except_phone", true);
        fragment.setArguments(arguments);
        fragment.setOnLoginInterface(mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, false);
    }

    @Override
    protected void checkLoginParamsAndStartLogin() {
        // Fields are checked in order: number, password, then captcha, and the first failure sets
        // an error on its field and returns, so only one error shows per attempt.
        String loginName = null;
        String phoneNum = mPhoneAccountNameView.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            mPhoneAccountNameView.setError(getString(R.string.passport_error_empty_username));
            return;
        }

        // With country data, checkNumber turns the typed number into the login name and an empty
        // result marks it invalid; without data the raw text is used as is.
        if (null != mCountryPhoneNumData) {
            loginName = PhoneNumUtil.checkNumber(phoneNum, mCountryPhoneNumData);
            if (TextUtils.isEmpty(loginName)) { 
                mPhoneAccountNameView.setError(getString(R.string.passport_error_invalid_phone_num));
                return;
            } 
        } else {
            loginName = phoneNum;
        }
        final String pwd = mAccountPwdView.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            mAccountPwdView.setError(getString(R.string.passport_error_empty_pwd));
            return;
        }
        String captchaCode = null;
        // A captcha is required only while the captcha area is visible; otherwise finalCaptchaCode
        // stays null.
        if (mCaptchaLayoutView.getVisibility() == View.VISIBLE) {
            captchaCode = mCaptchaCodeView.getText().toString();
            if (TextUtils.isEmpty(captchaCode)) {
                mCaptchaCodeView.setError(getString(R.string.passport_error_empty_captcha_code));
                return;
            }
        }
        // Final copies are needed because the anonymous Runnable can only capture final locals;
        // mIck and mServiceId are read when the Runnable runs, not here.
        final String finalLoginName = loginName;
        final String finalCaptchaCode = captchaCode;
        blockingLoginOrRegister(new Runnable() {

            @Override
            public void run() {
                startLogin(finalLoginName, pwd, finalCaptchaCode, mIck, mServiceId);
            }

        });
    }

    /**
     * The checkbox ties the login, other-ways and register buttons to the license acceptance:
     * unchecking disables all three.
     */
    private void initLicenseCheckBox(CheckBox licenseCheckBox) {
        if (null != licenseCheckBox) {
            SysHelper.setLicense(getActivity(), licenseCheckBox);
            // The listener is added after setLicense, so any checked change made inside setLicense
            // does not reach it.
            licenseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mLoginButton.setEnabled(isChecked);
                    mLoginByOtherWaysView.setEnabled(isChecked);
                    mRegButton.setEnabled(isChecked);
                }

            });
        }
    }

    private void refreshViewStateByISO(String regionISO) {
        // An empty region falls back to Locale.CHINA.getCountry(), which is "CN", and a region
        // with no data also falls back to CN below.
        mCountryPhoneNumData = PhoneNumUtil.getCounrtyPhoneDataFromIso(TextUtils.isEmpty(regionISO)
                ? Locale.CHINA.getCountry() : regionISO);

        if (null == mCountryPhoneNumData) {
            // Fall back to China's phone data
            mCountryPhoneNumData = PhoneNumUtil.getCounrtyPhoneDataFromIso(Locale.CHINA.getCountry());
        }
        
        // Text direction and alignment APIs need SDK 17, and forcing left-to-right keeps the plus
        // sign before the digits in right-to-left locales.
        if (Build.VERSION.SDK_INT >= 17) {
            mRegionIsoView.setTextDirection(View.TEXT_DIRECTION_LTR);
            mRegionIsoView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        // A countryCode of 86 shows as "+86".
        mRegionIsoView.setText("+" + mCountryPhoneNumData.countryCode);
    }

    private void selectRegisterWays() {
        View dialogCustomView = LayoutInflater.from(getActivity()).inflate(
                R.layout.passport_reg_by_other_ways_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.passport_select_reg_ways_title)
                .setView(dialogCustomView).create();

        Button slot1RegButton = (Button) dialogCustomView.findViewById(R.id.reg_by_slot1);
        Button slot2RegButton = (Button) dialogCustomView.findViewById(R.id.reg_by_slot2);
        // Uplink registration supports exactly one or two SIM indices; one SIM shows a single
        // relabelled button and hides slot 2, while any other count, null included, throws.
        if (allowUplinkReg()) {
            if (null != mSimIndices && 1 == mSimIndices.length) {
                slot1RegButton.setText(R.string.passport_uplink_reg);
                slot2RegButton.setVisibility(View.GONE);
                setupTextViewByAppConfig(slot1RegButton, AppConfigure.ConfigureId.UP_LINK_REGISTER_BUTTON, true);
            } else if (null != mSimIndices && 2 == mSimIndices.length) {
                setupTextViewByAppConfig(slot1RegButton, AppConfigure.ConfigureId.UP_LINK_SLOT1_REGISTER_BUTTON, true);
                setupTextViewByAppConfig(slot2RegButton, AppConfigure.ConfigureId.UP_LINK_SLOT2_REGISTER_BUTTON, true);
            } else {
                throw new IllegalStateException("this should not happen!");
            }
        } else {
            // Without uplink registration both slot buttons are hidden, so their listeners below,
            // which read mSimIndices, are never reached.
            slot1RegButton.setVisibility(View.GONE);
            slot2RegButton.setVisibility(View.GONE);
        }

        slot1RegButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each slot button registers through its own SIM index, slot 1 through
                // mSimIndices[0] and slot 2 through mSimIndices[1], then closes the dialog.
                startActivateThenCreateAccount(mSimIndices[0]);
                dialog.dismiss();
            }

        });

        slot2RegButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivateThenCreateAccount(mSimIndices[1]);
                dialog.dismiss();
            }

        });
        
        // The other-phone and email routes are offered whether or not uplink registration is
        // allowed.
        Button downLinkRegView = (Button) dialogCustomView.findViewById(R.id.reg_by_other_phone);
        setupTextViewByAppConfig(downLinkRegView, AppConfigure.ConfigureId.DOWN_LINK_REGISTER_BUTTON, true);
        
        downLinkRegView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                statPhoneRegisterCountEvent("click_downLink_reg_btn", false);
                onDownLinkPhoneRegister();
                dialog.dismiss();
            }

        });

        dialogCustomView.findViewById(R.id.reg_by_email).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onEmailRegister();
                dialog.dismiss();
            }

        });

        dialog.show();
    }

    private void onEmailRegister() {
        statEmailRegisterCountEvent("visit_email_reg_page");
        statAddAccountCountEvent("click_reg_btn");
        Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_REG");
        // The fragment's arguments are forwarded so the registration screen gets the same extras,
        // with the register type given as the EMAIL_REG ordinal.
        intent.putExtras(getArguments());
        intent.putExtra("register_type_index", RegisterType.EMAIL_REG.ordinal());
        intent.setPackage(getActivity().getPackageName());
        // This class's onActivityResult acts only on REQUEST_CODE_COUNTRY_SELECTION, so a result
        // for request code 16 is handled only by the superclass call.
        startActivityForResult(intent, 16);
    }
}
