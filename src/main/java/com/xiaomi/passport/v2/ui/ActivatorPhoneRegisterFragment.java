/*
 * Shows a screen for registering a new account with one or two phone numbers, each described by a
 * RegisterUserInfo and optionally an ActivatorPhoneInfo, or with a typed phone number. The two
 * factory methods pack these objects into the arguments bundle. onCreate moves them into fields
 * and removes them from the arguments, and onSaveInstanceState writes them back out, so a
 * recreated fragment restores them from saved state. onCreateView picks a layout by whether a
 * second phone pair exists and by setup-guide mode, then routes every clickable entry to onClick.
 * onClick either calls register, which chooses activator-based or ticket-token registration, or
 * switches to phone login.
 */
package com.xiaomi.passport.v2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.ActivatorPhoneInfo;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.passport.PassportExternal;
import com.xiaomi.passport.R;
import com.xiaomi.passport.interfaces.PassportInterface;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.LicenseActivity;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;

public class ActivatorPhoneRegisterFragment extends PhoneLoginBaseFragment implements View.OnClickListener {
    private static final String TAG = "ActivatorRegisterFragment";

    /**
     * Each key is used both in the arguments bundle and in saved instance state; the keys ending
     * in 2 hold the second phone's pair.
     */
    private static final String KEY_REGISTER_USER_INFO = "register_user_info";
    private static final String KEY_REGISTER_USER_INFO2 = "register_user_info2";
    private static final String KEY_ACTIVATOR_PHONE_INFO = "activator_phone_info";
    private static final String KEY_ACTIVATOR_PHONE_INFO2 = "activator_phone_info2";

    private RegisterUserInfo mRegisterUserInfo;
    /**
     * The second pair stays null unless the dual-phone factory supplied it; a null in either field
     * selects the single-phone layout.
     */
    private RegisterUserInfo mRegisterUserInfo2;
    private ActivatorPhoneInfo mActivatorPhoneInfo;
    private ActivatorPhoneInfo mActivatorPhoneInfo2;
    private String mPhoneNum;

    /**
     * Options are copied in first, so the four info entries put afterwards replace any same-named
     * entries in options. The login listener is set on the instance rather than stored in the
     * bundle.
     */
    public static final ActivatorPhoneRegisterFragment newDualPhoneInstance(
            RegisterUserInfo registerUserInfo1,
            ActivatorPhoneInfo activatorPhoneInfo1,
            RegisterUserInfo registerUserInfo2,
            ActivatorPhoneInfo activatorPhoneInfo2,
            Bundle options,
            BaseFragment.OnLoginInterface onLoginInterface) {

        ActivatorPhoneRegisterFragment fragment = new ActivatorPhoneRegisterFragment();

        Bundle bundle = new Bundle();
        if (options != null) {
            bundle.putAll(options);
        }
        bundle.putParcelable(KEY_REGISTER_USER_INFO, registerUserInfo1);
        bundle.putParcelable(KEY_ACTIVATOR_PHONE_INFO, activatorPhoneInfo1);
        bundle.putParcelable(KEY_REGISTER_USER_INFO2, registerUserInfo2);
        bundle.putParcelable(KEY_ACTIVATOR_PHONE_INFO2, activatorPhoneInfo2);
        fragment.setArguments(bundle);

        fragment.setOnLoginInterface(onLoginInterface);
        return fragment;
    }

    /**
     * Only one RegisterUserInfo and the typed number are stored. Unless options brings activator
     * info, mActivatorPhoneInfo stays null and register takes the ticket-token branch.
     */
    public static final ActivatorPhoneRegisterFragment newInputPhoneInstance(
            String phoneNum,
            RegisterUserInfo registerUserInfo,
            Bundle options,
            BaseFragment.OnLoginInterface onLoginInterface) {

        Bundle bundle = new Bundle();
        if (options != null) {
            bundle.putAll(options);
        }
        bundle.putParcelable(KEY_REGISTER_USER_INFO, registerUserInfo);
        bundle.putString("extra_phone", phoneNum);

        ActivatorPhoneRegisterFragment fragment = new ActivatorPhoneRegisterFragment();

        fragment.setArguments(bundle);
        fragment.setOnLoginInterface(onLoginInterface);
        return fragment;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // On first creation the arguments are read. On recreation the saved state is read instead,
        // because the arguments have had these keys removed. Absent keys read as null, so a
        // single-phone instance leaves the second pair null.
        Bundle infoSource = savedInstanceState != null ? savedInstanceState : bundle;
        mRegisterUserInfo = infoSource.getParcelable(KEY_REGISTER_USER_INFO);
        mActivatorPhoneInfo = infoSource.getParcelable(KEY_ACTIVATOR_PHONE_INFO);
        // Keys are removed after reading, so the arguments bundle no longer carries them. A
        // recreated fragment reads them back from its saved instance state.
        bundle.remove(KEY_REGISTER_USER_INFO);
        bundle.remove(KEY_ACTIVATOR_PHONE_INFO);

        mRegisterUserInfo2 = infoSource.getParcelable(KEY_REGISTER_USER_INFO2);
        mActivatorPhoneInfo2 = infoSource.getParcelable(KEY_ACTIVATOR_PHONE_INFO2);
        bundle.remove(KEY_REGISTER_USER_INFO2);
        bundle.remove(KEY_ACTIVATOR_PHONE_INFO2);

        // Null for dual-phone instances, which store no "extra_phone" entry.
        mPhoneNum = infoSource.getString("extra_phone");
        bundle.remove("extra_phone");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fields must be written here, because the arguments bundle no longer holds them after
        // onCreate.
        outState.putParcelable(KEY_REGISTER_USER_INFO, mRegisterUserInfo);
        outState.putParcelable(KEY_ACTIVATOR_PHONE_INFO, mActivatorPhoneInfo);
        outState.putParcelable(KEY_REGISTER_USER_INFO2, mRegisterUserInfo2);
        outState.putParcelable(KEY_ACTIVATOR_PHONE_INFO2, mActivatorPhoneInfo2);
        outState.putString("extra_phone", mPhoneNum);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For example, a dual-phone instance built with registerUserInfo2 null still gets the
        // single-phone layout, since one missing half of the pair is enough.
        final boolean onePhone = mRegisterUserInfo2 == null || mActivatorPhoneInfo2 == null;
        // Four layouts result from two choices: one or two phones, and setup-guide mode or not.
        View view = inflater.inflate(onePhone ? mOnSetupGuide ? R.layout.passport_miui_provision_activator_phone_register : R.layout.passport_activator_phone_register :
                mOnSetupGuide ? R.layout.passport_miui_provision_activator_phones_layout : R.layout.passport_activator_phones_layout, container, false);

        final Button registerBtn = (Button) view.findViewById(R.id.btn_register);
        final TextView loginOtherAccount = (TextView) view.findViewById(R.id.login_other_account);
        final View phoneView1 = view.findViewById(R.id.phone_user1);
        final View phoneView2 = view.findViewById(R.id.phone_user2);
        final View otherAccountView = view.findViewById(R.id.other_account_layout);
        // top_prompt, reg_new_account, login_other_account and other_account_layout are each
        // null-checked before use.
        TextView topPrompt = (TextView) view.findViewById(R.id.top_prompt);
        if (topPrompt != null) {
            topPrompt.setText(R.string.passport_select_the_register_phone);
        }
        TextView createNewAccount = (TextView) view.findViewById(R.id.reg_new_account);
        if (createNewAccount != null) {
            createNewAccount.setVisibility(View.GONE);
        }

        // The single-phone layout reacts only to the register button, and the prompt shows
        // mRegisterUserInfo.phone, so mRegisterUserInfo must be non-null here.
        if (onePhone) {
            registerBtn.setOnClickListener(this);
            TextView userPhone = (TextView) view.findViewById(R.id.user_phone);
            userPhone.setText(getString(R.string.passport_registered_phone_num, mRegisterUserInfo.phone));
        } else {
            // Both rows use the same child ids, so each lookup is scoped to its own row view
            // rather than to the whole layout.
            phoneView1.setOnClickListener(this);
            phoneView2.setOnClickListener(this);
            View arrowRight = phoneView1.findViewById(R.id.arrow_right);
            arrowRight.setVisibility(View.VISIBLE);
            arrowRight = phoneView2.findViewById(R.id.arrow_right);
            arrowRight.setVisibility(View.VISIBLE);

            ImageView phoneIconView = (ImageView) phoneView1.findViewById(R.id.phone_icon);
            phoneIconView.setImageResource(mOnSetupGuide ? R.drawable.passport_miui_provision_sim_dual : R.drawable.passport_sim_dual);
            TextView phoneTitleView = (TextView) phoneView1.findViewById(R.id.phone_title);
            phoneTitleView.setText(mRegisterUserInfo.phone);
            TextView phoneSummaryView1 = (TextView) phoneView1.findViewById(R.id.phone_summary);

            phoneIconView = (ImageView) phoneView2.findViewById(R.id.phone_icon);
            phoneIconView.setImageResource(mOnSetupGuide ? R.drawable.passport_miui_provision_sim_dual : R.drawable.passport_sim_dual);
            phoneTitleView = (TextView) phoneView2.findViewById(R.id.phone_title);
            phoneTitleView.setText(mRegisterUserInfo2.phone);
            TextView phoneSummaryView2 = (TextView) phoneView2.findViewById(R.id.phone_summary);

            // The summary under each number is the SIM operator name for that phone's slotId.
            // Without a passport interface, both summaries are hidden instead of left empty.
            PassportInterface passportInterface = PassportExternal.getPassportInterface();
            if (passportInterface != null) {
                String operatorName = passportInterface.getSimOperatorName(mActivatorPhoneInfo.slotId);
                phoneSummaryView1.setText(operatorName);
                operatorName = passportInterface.getSimOperatorName(mActivatorPhoneInfo2.slotId);
                phoneSummaryView2.setText(operatorName);
            } else {
                phoneSummaryView1.setVisibility(View.GONE);
                phoneSummaryView2.setVisibility(View.GONE);
            }

            // The "other account" row gets the same row treatment: it shows a fixed title, has no
            // summary, and shows a visible arrow.
            if (otherAccountView != null) {
                otherAccountView.setOnClickListener(this);
                TextView otherTextView = (TextView) otherAccountView.findViewById(R.id.phone_title);
                otherTextView.setText(R.string.passport_login_other_account);
                View summaryView = otherAccountView.findViewById(R.id.phone_summary);
                summaryView.setVisibility(View.GONE);
                arrowRight = otherAccountView.findViewById(R.id.arrow_right);
                arrowRight.setVisibility(View.VISIBLE);
            }
        }

        if (loginOtherAccount != null) {
            loginOtherAccount.setOnClickListener(this);
        }

        CheckBox agreementCheckBox = (CheckBox) view.findViewById(R.id.license);
        // The listener enables or disables every clickable entry together with the agreement box,
        // so no registration or account switch can be tapped while it is unchecked. Entries a
        // layout lacks are null and are skipped.
        new UserLicenseUtils().initRegisterCheckBox(getActivity(), agreementCheckBox, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (registerBtn != null) {
                    registerBtn.setEnabled(isChecked);
                }
                if (phoneView1 != null) {
                    phoneView1.setEnabled(isChecked);
                }
                if (phoneView2 != null) {
                    phoneView2.setEnabled(isChecked);
                }
                if (loginOtherAccount != null) {
                    loginOtherAccount.setEnabled(isChecked);
                }
                if (otherAccountView != null) {
                    otherAccountView.setEnabled(isChecked);
                }
            }
        });

        // The extra license line appears only with activator info present. Its text comes from
        // copyWriter, and tapping it opens LicenseActivity with that info's operatorLink.
        TextView licenseTextView = (TextView) view.findViewById(R.id.extra_license);
        if (licenseTextView != null) {
            if (mActivatorPhoneInfo != null) {
                licenseTextView.setVisibility(View.VISIBLE);
                licenseTextView.setText(mActivatorPhoneInfo.copyWriter);
                licenseTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = LicenseActivity.newCustomLicenseInstance(getActivity(), mActivatorPhoneInfo.operatorLink);
                        startActivity(intent);
                    }
                });
            }
        }

        setupMiuiProvisionSkipLoginBtn(view);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The last two arguments passed to register are only statistics values: type is 1 for the
        // single button and 2 for a dual row, and result is 0, 1 or 2 by which entry was tapped.
        // mPhoneNum is passed in every case.
        int id = view.getId();

        if (id == R.id.btn_register) {
            register(mRegisterUserInfo, mActivatorPhoneInfo, mPhoneNum, 1, 0);
        } else if (id == R.id.phone_user1) {
            register(mRegisterUserInfo, mActivatorPhoneInfo, mPhoneNum, 2, 1);
        } else if (id == R.id.phone_user2) {
            // The second row is the only path that registers with the second pair.
            register(mRegisterUserInfo2, mActivatorPhoneInfo2, mPhoneNum, 2, 2);
        } else if (id == R.id.login_other_account) {
            // Both the text link and the dual-layout row log the same event and lead to the same
            // phone-login switch.
            statActivatorPhoneEvent("login_other_account", "register");
            blockingSwitchToPhoneLoginFragment();
        } else if (id == R.id.other_account_layout) {
            statActivatorPhoneEvent("login_other_account", "register");
            blockingSwitchToPhoneLoginFragment();
        }
    }

    /**
     * Records an activator event with value 0 after the superclass handling.
     */
    @Override
    protected void statProvisionClickSkipLoginBtn() {
        super.statProvisionClickSkipLoginBtn();
        statActivatorPhoneEvent("provision_click_skip_login_btn", 0);
    }

    @Override
    protected void statProvisionClickConfirmSkipLoginBtn() {
        super.statProvisionClickConfirmSkipLoginBtn();
        statActivatorPhoneEvent("provision_click_confirm_skip_login_btn", 0);
    }

    private void register(RegisterUserInfo registerUserInfo, ActivatorPhoneInfo activatorPhoneInfo, String phoneNum, int type, int result) {
        // Activator registration runs only when activator info exists and the number is null or
        // empty. A dual-phone instance has a null number, so it takes this path. A typed-number
        // instance usually has no activator info, so it falls through to the ticket branch. A
        // non-empty number also forces the ticket branch even when activator info is present.
        boolean needActivatorPhone = (activatorPhoneInfo != null && TextUtils.isEmpty(phoneNum));

        if (needActivatorPhone) {
            // The statistics event is sent before the registration call starts.
            statActivatorPhoneEvent("click_reg_btn", type, result);
            blockingRegisterGivenNeedPwdConfigure(activatorPhoneInfo);
        } else {
            statPhoneTicketEvent("click_reg_btn");
            // The token pairs the typed number with the ticket token from registerUserInfo, while
            // registerUserInfo.phone is passed as the number being registered.
            PhoneTokenRegisterParams phoneTokenRegisterParams = new PhoneTokenRegisterParams.Builder()
                    .phoneTicketToken(phoneNum, registerUserInfo.ticketToken)
                    .build();
            registerGivenNeedPwdConfigure(registerUserInfo.phone, phoneTokenRegisterParams);
        }
    }
}
