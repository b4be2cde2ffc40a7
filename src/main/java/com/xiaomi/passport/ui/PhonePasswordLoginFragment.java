/*
 * Lets the user sign in with a phone number and password, or branch to other sign-in and
 * registration flows. onViewCreated restores the last region and number and sets the country code,
 * and the login button leads to checkLoginParamsAndStartLogin, which validates the fields before
 * calling loginByPassword. The register button opens a dialog offering SIM-based (uplink)
 * registration, registration with another phone (downlink), or email. The uplink path runs a
 * RegisterRelatedTask that activates the chosen SIM and stores the phone, hashed SIM id, vKey2 and
 * nonce in fields. A VerifyRegisterPhoneTask then routes to one of three follow-up fragments by
 * phone status, and every task started here is tracked so onDestroy can cancel it.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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

import com.xiaomi.accountsdk.account.data.MiuiActivatorInfo;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.passport.PassportExternal;
import com.xiaomi.passport.R;
import com.xiaomi.passport.RegisterType;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.task.RegisterRelatedTask;
import com.xiaomi.passport.task.VerifyRegisterPhoneTask;
import com.xiaomi.passport.utils.PhoneNumUtil;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.v2.ui.PasswordLoginFragment;
import com.xiaomi.passport.v2.ui.PhoneTicketRegisterFragment;
import com.xiaomi.passport.v2.ui.ProbablyRecyclePhoneFragment;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;
import com.xiaomi.passport.widget.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhonePasswordLoginFragment extends PasswordLoginBaseFragment {

    private static final String TAG = "PhonePasswordLoginFragment";
    /**
     * Prompt and register views filled from the app configuration in updateAppConfig;
     * mRegSmsAlertView is shown only while uplink registration is allowed and the phone is not yet
     * activated.
     */
    private TextView mRegPromptView;
    private TextView mRegSmsAlertView;
    private Button mRegButton;
    private TextView mLoginByOtherWaysView;
    /**
     * Country dialling data for the selected region; checkLoginParamsAndStartLogin uses it to
     * normalise the number, and refreshViewStateByISO keeps it set once the view exists.
     */
    private PhoneNumUtil.CountryPhoneNumData mCountryPhoneNumData;
    /**
     * Tracks every activation and verification task started here, so clearRegisterPhoneRelatedTask
     * can cancel those still running when the fragment is destroyed.
     */
    private final List<RegisterRelatedTask> mRegPhoneRelatedTasks = new ArrayList<RegisterRelatedTask>();


    /**
     * Filled by the activation runnable and later read by the success runnable, which hands all
     * four values to verifyPhoneStatus.
     */
    private String mActivatePhoneNum;
    private String mActivateHashedSimId;
    private String mActivateVKey2;
    private String mActivateVKey2Nonce;
    /**
     * Slot indices of inserted SIMs, rebuilt by each allowUplinkReg call; the uplink buttons index
     * into it directly, so its length must match the buttons shown.
     */
    private int[] mSimIndices;

    @Override
    protected String getPageName() {
        return TAG;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The setup-guide flag picks the layout. Both layouts must provide every id looked up
        // below, or the casts and listener calls fail.
        View contentView = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_phone_password_login
                : R.layout.passport_phone_password_login, container, false);

        mLoginPromptView = (TextView) contentView.findViewById(R.id.login_prompt);
        mAccountNameView = (PassportGroupEditText) contentView.findViewById(R.id.et_account_name);
        // The generic account-name field is hidden and the phone area shown, so the only account
        // input read later is mPhoneAccountNameView.
        mAccountNameView.setVisibility(View.GONE);
        mPhoneAccountNameAreaView = contentView.findViewById(R.id.phone_account_name_area);
        mPhoneAccountNameAreaView.setVisibility(View.VISIBLE);
        mRegionIsoView = (TextView) contentView.findViewById(R.id.phone_region_iso);
        mRegionIsoView.setOnClickListener(this);

        mPhoneAccountNameView = (EditText) contentView.findViewById(R.id.input_phone_num);

        mAccountPwdView = (PassportGroupEditText) contentView.findViewById(R.id.et_account_password);
        mCaptchaCodeView = (EditText) contentView.findViewById(R.id.et_captcha_code);
        if (!mOnSetupGuide) {
            // The LastItem style is applied only outside the setup guide, because in the provision
            // layout the password field is not styled as the final item of the group.
            mAccountPwdView.setStyle(PassportGroupEditText.Style.LastItem);
        }

        mCaptchaIckView = (ImageView) contentView.findViewById(R.id.et_captcha_image);
        mCaptchaIckView.setOnClickListener(this);
        mCaptchaLayoutView = contentView.findViewById(R.id.et_captcha_area);

        mShowPwdImageView = (ImageView) contentView.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        // Applies the inherited show-password flag at creation so the field's visibility and icon
        // agree before any tap.
        updateShowPasswordState(mShowPassword);

        mLoginButton = (Button) contentView.findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(this);
        mLoginByOtherWaysView = (TextView) contentView.findViewById(R.id.login_by_other_ways);
        mLoginByOtherWaysView.setOnClickListener(this);
        mForgotPasswordView = (TextView) contentView.findViewById(R.id.forgot_pwd);
        mForgotPasswordView.setOnClickListener(this);

        mRegPromptView = (TextView) contentView.findViewById(R.id.reg_prompt);
        mRegSmsAlertView = (TextView) contentView.findViewById(R.id.reg_via_sms_alert);
        mRegButton = (Button) contentView.findViewById(R.id.btn_reg);
        mRegButton.setOnClickListener(this);

        CheckBox licenseCheckBox = (CheckBox) contentView.findViewById(R.id.license);
        // Unchecking the license disables login, other-ways and register together; checking it
        // enables all three again.
        new UserLicenseUtils().initLoginCheckBox(getActivity(), licenseCheckBox, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mLoginButton.setEnabled(isChecked);
                mLoginByOtherWaysView.setEnabled(isChecked);
                mRegButton.setEnabled(isChecked);
            }
        });

        //miui配置向导时，添加“暂不登录”按钮。
        setupMiuiProvisionSkipLoginBtn(contentView);

        return contentView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Country data must be loaded before getLastLoginCountryISO's region is resolved in
        // refreshViewStateByISO.
        PhoneNumUtil.initializeCountryPhoneData(getActivity().getApplicationContext());
        String localeRegionIso = getLastLoginCountryISO();
        String phoneNum = getLastLoginPhoneNum();
        // Region and number are restored only as a pair; if either is empty, mLocaleRegion keeps
        // its current value and the number field stays untouched.
        if (!TextUtils.isEmpty(localeRegionIso) && !TextUtils.isEmpty(phoneNum)) {
            mLocaleRegion = localeRegionIso;
            mPhoneAccountNameView.setText(phoneNum);
            // Places the cursor after the restored number so typing continues at its end.
            mPhoneAccountNameView.setSelection(phoneNum.length());
        }
        refreshViewStateByISO(mLocaleRegion);
    }

    @Override
    protected void updateAppConfig() {
        super.updateAppConfig();
        setupTextViewByAppConfig(mRegPromptView, AppConfigure.ConfigureId.REGISTER_PROMPT, false);
        //上行注册
        if (allowUplinkReg()) {
            setupTextViewByAppConfig(mRegSmsAlertView, AppConfigure.ConfigureId.REGISTER_SMS_ALERT, true);
            mOnLoginInterface.onCheckPhoneIsActivated(new PhoneActivatedResultRunnable() {
                @Override
                public void run(boolean isActivated) {
                    // Hides the SMS alert for a phone that is already activated, since that alert
                    // only matters for uplink registration of an unactivated SIM.
                    mRegSmsAlertView.setVisibility(isActivated ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            mRegSmsAlertView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4096 matches the request code used when opening the area-code picker in onClick. A
        // missing or empty country_iso still works, because refreshViewStateByISO falls back to
        // the CN data.
        if (requestCode == 4096 && Activity.RESULT_OK == resultCode) {
            String regionIso = data.getStringExtra("country_iso");
            mLocaleRegion = regionIso;
            refreshViewStateByISO(mLocaleRegion);
        }
    }

    @Override
    public void onClick(View view) {
        // Both the other-ways and register actions are wrapped in blockingForCheckFindDevice
        // rather than run directly. Other views go to the base class.
        if (view == mLoginByOtherWaysView) {
            statPasswordLoginCountEvent("phone_login_click_use_other_ways_btn");
            blockingForCheckFindDevice(new Runnable() {
                @Override
                public void run() {
                    loginByOtherWays();
                }
            });
        } else if (view == mRegButton) {
            statAddAccountCountEvent("switch_to_reg");
            blockingForCheckFindDevice(new Runnable() {
                @Override
                public void run() {
                    selectRegisterWays();
                }
            });

        } else if (view == mRegionIsoView) {
            // Opens the area-code picker inside this app's own package; extra_show_skip_login
            // mirrors the setup-guide flag, and the chosen ISO returns through onActivityResult.
            Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_AREA_CODE");
            intent.putExtra("extra_show_skip_login", mOnSetupGuide);
            intent.setPackage(getActivity().getPackageName());
            startActivityForResult(intent, 4096);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onDestroy() {
        // Running tasks are cancelled before the base teardown, so no task callback creates
        // dialogs or fragments for a destroyed host.
        clearRegisterPhoneRelatedTask();
        super.onDestroy();
    }

    /**
     * Swaps to the general password login, passing on the same arguments and login interface so
     * the caller's context is kept.
     */
    private void loginByOtherWays() {
        PasswordLoginBaseFragment fragment = new PasswordLoginFragment();
        Bundle args = getArguments();
        fragment.setArguments(args);
        fragment.setOnLoginInterface(mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, false);

    }

    @Override
    protected void checkLoginParamsAndStartLogin() {
        final String pwd;

        String accountName = mPhoneAccountNameView.getText().toString();
        if (TextUtils.isEmpty(accountName)) {
            mPhoneAccountNameView.setError(getString(R.string.passport_error_empty_username));
            return;
        }

        String correctPhoneNum = accountName;
        // With country data, checkNumber normalises the typed number; an empty result means it did
        // not fit the selected country and the login is rejected. Without data, the raw text is
        // used.
        if (mCountryPhoneNumData != null) {
            correctPhoneNum = PhoneNumUtil.checkNumber(accountName, mCountryPhoneNumData);
            if (TextUtils.isEmpty(correctPhoneNum)) {
                mPhoneAccountNameView.setError(getString(R.string.passport_error_invalid_phone_num));
                return;
            }
        }

        final String finalAccountName = correctPhoneNum;

        pwd = mAccountPwdView.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            mAccountPwdView.setError(getString(R.string.passport_error_empty_pwd));
            return;
        }

        String captchaCode = null;
        // A captcha is required only while its area is visible; otherwise finalCaptchaCode stays
        // null and is passed as such.
        if (mCaptchaLayoutView.getVisibility() == View.VISIBLE) {
            captchaCode = mCaptchaCodeView.getText().toString();
            if (TextUtils.isEmpty(captchaCode)) {
                mCaptchaCodeView.setError(getString(R.string.passport_error_empty_captcha_code));
                return;
            }
        }
        final String finalCaptchaCode = captchaCode;

        blockingForCheckFindDevice(new Runnable() {
            @Override
            public void run() {
                // Uses the captcha image token mIck and the service id from the base class
                // together with the checked values.
                loginByPassword(finalAccountName, pwd, finalCaptchaCode, mIck, mServiceId);
            }
        });
    }

    private void refreshViewStateByISO(String localeRegionISO) {
        // Empty input resolves to Locale.CHINA's code "CN", and an ISO with no known data also
        // falls back to CN, so mCountryPhoneNumData is set whenever the CN lookup succeeds. A
        // countryCode of 86 renders as "+86".
        mCountryPhoneNumData = PhoneNumUtil.getCounrtyPhoneDataFromIso(TextUtils.isEmpty(localeRegionISO) ? Locale.CHINA.getCountry() : localeRegionISO);
        if (mCountryPhoneNumData == null) {
            mCountryPhoneNumData = PhoneNumUtil.getCounrtyPhoneDataFromIso(Locale.CHINA.getCountry());
        }
        mRegionIsoView.setText("+" + mCountryPhoneNumData.countryCode);
    }

    /**
     * Builds the registration-choice dialog. Calling allowUplinkReg here refreshes mSimIndices
     * before the slot buttons are configured and wired.
     */
    private void selectRegisterWays() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.passport_reg_by_other_ways_dialog, null);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.passport_select_reg_ways_title)
                .setView(view).create();

        Button uplinkPhone1RegButton = (Button) view.findViewById(R.id.reg_by_slot1);
        Button uplinkPhone2RegButton = (Button) view.findViewById(R.id.reg_by_slot2);
        Button downlinkRegButton = (Button) view.findViewById(R.id.reg_by_other_phone);
        if (allowUplinkReg()) {
            // One inserted SIM shows a single uplink button bound to mSimIndices[0], and two SIMs
            // show one button per slot. Any other length throws IllegalStateException while uplink
            // is allowed.
            if (mSimIndices != null && mSimIndices.length == 1) {
                uplinkPhone1RegButton.setText(R.string.passport_uplink_reg);
                uplinkPhone2RegButton.setVisibility(View.GONE);
                setupTextViewByAppConfig(uplinkPhone1RegButton, AppConfigure.ConfigureId.UP_LINK_REGISTER_BUTTON, true);
            } else if (mSimIndices != null && mSimIndices.length == 2) {
                setupTextViewByAppConfig(uplinkPhone1RegButton, AppConfigure.ConfigureId.UP_LINK_SLOT1_REGISTER_BUTTON, true);
                setupTextViewByAppConfig(uplinkPhone2RegButton, AppConfigure.ConfigureId.UP_LINK_SLOT2_REGISTER_BUTTON, true);
            } else {
                throw new IllegalStateException("this should not happen!");
            }
        } else {
            // Without uplink, both slot buttons are hidden, so their click handlers can never
            // index into mSimIndices.
            uplinkPhone1RegButton.setVisibility(View.GONE);
            uplinkPhone2RegButton.setVisibility(View.GONE);
            downlinkRegButton.setText(R.string.passport_downlink_reg);
        }

        uplinkPhone1RegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivateThenCreateAccount(mSimIndices[0]);
                dialog.dismiss();
            }
        });
        uplinkPhone2RegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivateThenCreateAccount(mSimIndices[1]);
                dialog.dismiss();
            }
        });
        setupTextViewByAppConfig(downlinkRegButton, AppConfigure.ConfigureId.DOWN_LINK_REGISTER_BUTTON, true);
        downlinkRegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statPhoneRegisterCountEvent("click_downLink_reg_btn", false);
                onDownLinkPhoneRegister();
                dialog.dismiss();
            }
        });

        // Email registration is always offered, whatever the uplink state.
        View emailRegButton = view.findViewById(R.id.reg_by_email);
        emailRegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmailRegister();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void onEmailRegister() {
        statEmailRegisterCountEvent("visit_email_reg_page");
        // Forwards all fragment arguments plus the EMAIL_REG ordinal as register_type_index,
        // scoped to this package, with request code 16.
        Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_REG");
        intent.putExtras(getArguments());
        intent.putExtra("register_type_index", RegisterType.EMAIL_REG.ordinal());
        intent.setPackage(getActivity().getPackageName());
        startActivityForResult(intent, 16);
    }

    /**
     * Used from the choice dialog, the activation-failure dialog and the restricted-phone case; it
     * replaces this fragment with the ticket-based phone registration, sharing the same arguments
     * and interface.
     */
    private void onDownLinkPhoneRegister() {
        statPhoneRegisterCountEvent("visit_downLink_reg_page", false);
        PhoneTicketRegisterFragment fragment = PhoneTicketRegisterFragment.newInstance(getArguments(), mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, false);
    }

    private boolean useUpLinkRegister() {
        // False when no passport interface is registered. The stat event records has_sim_card or
        // no_sim_card on every call.
        boolean useUplinkRegister = PassportExternal.getPassportInterface() != null && PassportExternal.getPassportInterface().useUplinkRegister();
        statPhoneRegisterCountEvent(useUplinkRegister ? "has_sim_card" : "no_sim_card", useUplinkRegister);
        return useUplinkRegister;
    }

    private boolean allowUplinkReg() {
        mSimIndices = initSimIndices();
        // The && chain evaluates left to right, so the stat event in useUpLinkRegister fires only
        // when the uplink button is configured to display. mSimIndices is refreshed before the
        // check, even when the result is false.
        return getConfigureDisplay(AppConfigure.ConfigureId.UP_LINK_REGISTER_BUTTON, true) && useUpLinkRegister() && mOnLoginInterface != null &&
                mSimIndices != null;
    }

    /**
     * Returns null when no passport interface exists. Otherwise the array is sized by getSimCount
     * and filled with slot numbers in ascending order: simCount 1, slotCount 2 and a SIM only in
     * slot 1 give [1], and SIMs in both slots with simCount 2 give [0, 1].
     */
    private int[] initSimIndices() {
        int[] insertedSimIndices = null;

        if (PassportExternal.getPassportInterface() != null) {
            int simCount = PassportExternal.getPassportInterface().getSimCount();
            int slotCount = PassportExternal.getPassportInterface().getSlotCount();
            insertedSimIndices = new int[simCount];

            int insertedSimPos = 0;
            for (int i = 0; i < slotCount; i++) {
                if (PassportExternal.getPassportInterface().isSimInserted(i)) {
                    insertedSimIndices[insertedSimPos] = i;
                    insertedSimPos++;
                }
            }
        }
        return insertedSimIndices;
    }

    /**
     * simIndex is a slot number taken from mSimIndices, not a position in that array.
     */
    private void startActivateThenCreateAccount(final int simIndex) {
        //启动上行注册流程
        statPhoneRegisterCountEvent("click_upLink_reg_btn", true);
        getActivity().getApplicationContext();

        RegisterRelatedTask task = new RegisterRelatedTask.Builder(getActivity())
                .setProgressDialogMessage(getString(R.string.passport_activing_account))
                .setRegRelatedRunnable(new RegisterRelatedTask.RegisterRelatedRunnable() {
                    @Override
                    public int run() {
                        // Returns 3, leaving the activation fields untouched, when there is no
                        // interface or activation yields nothing. Otherwise it copies the four
                        // values and returns 0.
                        MiuiActivatorInfo miuiInfo = null;
                        if (PassportExternal.getPassportInterface() != null) {
                            miuiInfo = PassportExternal.getPassportInterface().blockingActivateSimForReg(simIndex);
                        }
                        if (miuiInfo == null) {
                            return 3;
                        }

                        statPhoneRegisterCountEvent("upLink_activate_success", true);
                        mActivatePhoneNum = miuiInfo.phone;
                        mActivateHashedSimId = miuiInfo.simId;
                        mActivateVKey2 = miuiInfo.vKey2;
                        mActivateVKey2Nonce = miuiInfo.vKey2Nonce;
                        return 0;
                    }
                })
                .setRegSuccessRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the fields written by the activation runnable; their values come
                        // from the most recent successful activation.
                        verifyPhoneStatus(mActivatePhoneNum, mActivateHashedSimId, mActivateVKey2, mActivateVKey2Nonce);
                    }
                })
                .setRegisterFailedRunnable(new RegisterRelatedTask.RegisterFailedRunnable() {
                    @Override
                    public void run(String message) {
                        // On failure, shows the message with a single neutral button that switches
                        // to registration with another phone.
                        AlertDialog downlinkPhoneRegDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.passport_reg_failed)
                                .setMessage(message)
                                .setNeutralButton(R.string.passport_reg_btn_using_other_phone, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onDownLinkPhoneRegister();
                                    }
                                })
                                .create();
                        downlinkPhoneRegDialog.show();

                    }
                })
                .build();

        // All register tasks share the passport executor and are added to the list right after
        // starting, so onDestroy can cancel them.
        task.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        addRegisterPhoneRelatedTask(task);
    }

    private void verifyPhoneStatus(final String regPhone, final String hashedSimId,
                                   final String vKey2, final String vKey2Nonce) {
        // Each verification outcome replaces this fragment with a follow-up screen built from the
        // same arguments and login interface; the restricted-phone dialog instead offers downlink
        // registration.
        final VerifyRegisterPhoneTask verifyPhoneTask = new VerifyRegisterPhoneTask.Builder(getActivity(), true, mOnSetupGuide, mCallerPackageName)
                .setRegPhoneNum(regPhone)
                .setHashedSimId(hashedSimId)
                .setVKey2(vKey2)
                .setVKey2Nonce(vKey2Nonce)
                .setOnLoginInterface(mOnLoginInterface)
                .setOnClickChangePhoneListenerIfPhoneRestricted(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onDownLinkPhoneRegister();
                    }
                }).setNotRegisteredPhoneRunnable(new VerifyRegisterPhoneTask.onVerifySuccessRunnable() {
                    @Override
                    public void run(RegisterUserInfo registerUserInfo) {
                        // An unregistered phone is paired with the returned ticketToken to build
                        // the token register params for the password-setting screen.
                        PhoneTokenRegisterParams params = new PhoneTokenRegisterParams.Builder().phoneTicketToken(regPhone, registerUserInfo.ticketToken).build();
                        InputRegisterPasswordFragment fragment = InputRegisterPasswordFragment.newInstance(registerUserInfo.phone, params, getArguments(), mOnLoginInterface);
                        SysHelper.replaceToFragment(getActivity(), fragment, false);
                    }
                }).setPossiblyRecycledPhoneRunnable(new VerifyRegisterPhoneTask.onVerifySuccessRunnable() {
                    @Override
                    public void run(RegisterUserInfo registerUserInfo) {
                        // For a possibly recycled number, the user info and the original regPhone
                        // go to a screen that handles that case.
                        ProbablyRecyclePhoneFragment recycledPhoneFragment =
                                ProbablyRecyclePhoneFragment.newInstance(registerUserInfo, regPhone, true, getArguments(), mOnLoginInterface);
                        SysHelper.replaceToFragment(getActivity(), recycledPhoneFragment, false);
                    }
                }).setRegisteredNotRecycledPhoneRunnable(new VerifyRegisterPhoneTask.onVerifySuccessRunnable() {
                    @Override
                    public void run(RegisterUserInfo registerUserInfo) {
                        // A number registered and not recycled goes to the login screen built for
                        // that case, again with regPhone and the returned user info.
                        RegisteredNotRecycledPhoneLoginFragment fragment = RegisteredNotRecycledPhoneLoginFragment.newInstance(regPhone, registerUserInfo, true, getArguments(), mOnLoginInterface);
                        SysHelper.replaceToFragment(getActivity(), fragment, false);
                    }
                }).build();


        verifyPhoneTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        addRegisterPhoneRelatedTask(verifyPhoneTask);
    }

    private void addRegisterPhoneRelatedTask(RegisterRelatedTask task) {
        // Null tasks are ignored, so the list holds only real tasks.
        if (task != null)
            mRegPhoneRelatedTasks.add(task);
    }

    private void clearRegisterPhoneRelatedTask() {
        for (RegisterRelatedTask task : mRegPhoneRelatedTasks) {
            // Only unfinished tasks are cancelled, and cancel(true) may interrupt one that is
            // already running. The list is then cleared so it holds no finished or cancelled
            // tasks.
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        mRegPhoneRelatedTasks.clear();
    }
}
