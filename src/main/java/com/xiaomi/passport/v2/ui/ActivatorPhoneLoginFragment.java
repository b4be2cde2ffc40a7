/*
 * Shows a login screen for one or two phone numbers, each described by a RegisterUserInfo and
 * ActivatorPhoneInfo pair, so the user can sign in to the matching account with one tap.
 * newInstance packs the pairs into the fragment arguments. onCreate moves them into fields and
 * removes them from the arguments. onSaveInstanceState writes them back so they survive
 * recreation. onCreateView chooses a single-account or two-account layout from those fields and
 * routes every click to onClick, which starts a login or switches to another fragment through
 * base-class helpers. A license checkbox enables or disables every clickable view.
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
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.LicenseActivity;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;

public class ActivatorPhoneLoginFragment extends PhoneLoginBaseFragment implements View.OnClickListener {
    private static final String TAG = "ActivatorPhoneLoginFragment";
    /**
     * The keys ending in 2 hold the second phone's pair; they are written only when at least one
     * object of that pair was supplied.
     */
    private static final String KEY_REGISTER_USER_INFO = "register_user_info";
    private static final String KEY_ACTIVATOR_PHONE_INFO = "activator_phone_info";
    private static final String KEY_REGISTER_USER_INFO2 = "register_user_info2";
    private static final String KEY_ACTIVATOR_PHONE_INFO2 = "activator_phone_info2";
    /**
     * The first pair is always read; a null in either field of the second pair makes onCreateView
     * treat the screen as single-phone.
     */
    private RegisterUserInfo mRegisterUserInfo;
    private ActivatorPhoneInfo mActivatorPhoneInfo;
    private RegisterUserInfo mRegisterUserInfo2;
    private ActivatorPhoneInfo mActivatorPhoneInfo2;

    @Override
    protected String getPageName() {
        return "ActivatorPhoneLoginFragment";
    }

    public static final ActivatorPhoneLoginFragment newInstance(RegisterUserInfo registerUserInfo, ActivatorPhoneInfo activatorPhoneInfo,
                                                                RegisterUserInfo registerUserInfo2, ActivatorPhoneInfo activatorPhoneInfo2,
                                                                Bundle extras, BaseFragment.OnLoginInterface onLoginInterface) {
        ActivatorPhoneLoginFragment activatorPhoneLoginFragment = new ActivatorPhoneLoginFragment();
        Bundle arguments = new Bundle();
        if (extras != null) {
            arguments.putAll(extras);
        }
        arguments.putParcelable(KEY_REGISTER_USER_INFO, registerUserInfo);
        arguments.putParcelable(KEY_ACTIVATOR_PHONE_INFO, activatorPhoneInfo);
        // If only one object of the second pair is non-null, both keys are still written, one with
        // null; onCreateView treats that as a single phone.
        if (registerUserInfo2 != null || activatorPhoneInfo2 != null) {
            arguments.putParcelable(KEY_REGISTER_USER_INFO2, registerUserInfo2);
            arguments.putParcelable(KEY_ACTIVATOR_PHONE_INFO2, activatorPhoneInfo2);
        }

        activatorPhoneLoginFragment.setArguments(arguments);
        activatorPhoneLoginFragment.setOnLoginInterface(onLoginInterface);
        return activatorPhoneLoginFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // After recreation the arguments no longer hold the info objects, because they were
        // removed below, so saved state must take priority here.
        Bundle infoSource = savedInstanceState != null ? savedInstanceState : bundle;
        mRegisterUserInfo = infoSource.getParcelable(KEY_REGISTER_USER_INFO);
        mActivatorPhoneInfo = infoSource.getParcelable(KEY_ACTIVATOR_PHONE_INFO);
        // After these removals the arguments hold only the caller's extras. From here on the four
        // info objects live in the fields and the saved instance state.
        bundle.remove(KEY_REGISTER_USER_INFO);
        bundle.remove(KEY_ACTIVATOR_PHONE_INFO);
        mRegisterUserInfo2 = infoSource.getParcelable(KEY_REGISTER_USER_INFO2);
        mActivatorPhoneInfo2 = infoSource.getParcelable(KEY_ACTIVATOR_PHONE_INFO2);
        bundle.remove(KEY_REGISTER_USER_INFO2);
        bundle.remove(KEY_ACTIVATOR_PHONE_INFO2);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All four keys are written, including nulls, so a recreated fragment comes back in the
        // same single-phone or two-phone mode.
        outState.putParcelable(KEY_REGISTER_USER_INFO, mRegisterUserInfo);
        outState.putParcelable(KEY_ACTIVATOR_PHONE_INFO, mActivatorPhoneInfo);
        outState.putParcelable(KEY_REGISTER_USER_INFO2, mRegisterUserInfo2);
        outState.putParcelable(KEY_ACTIVATOR_PHONE_INFO2, mActivatorPhoneInfo2);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen is single-phone unless both objects of the second pair are present.
        boolean singlePhone = (mRegisterUserInfo2 == null || mActivatorPhoneInfo2 == null);
        /**
         * 是否是两个手机对应一个账号
         */
        boolean twoPhoneOneUser = !singlePhone
                && TextUtils.equals(mRegisterUserInfo.maskedUserId, mRegisterUserInfo2.maskedUserId);
        /**
         * 对应一个账号的话，显示一个登陆按钮界面
         */
        boolean singleUser = twoPhoneOneUser || singlePhone;

        View rootView;
        if (singleUser) {
            // mOnSetupGuide comes from the base class and picks the provisioning variant of each
            // layout.
            rootView = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_activator_phone_login :
                    R.layout.passport_activator_phone_login, container, false);
        } else {
            rootView = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_activator_phones_layout :
                            R.layout.passport_activator_phones_layout,
                    container, false);
        }
        // Which of these views exist depends on the inflated layout; the optional ones are
        // null-checked before use further down.
        final View phone1View = rootView.findViewById(R.id.phone_user1);
        final View phone2View = rootView.findViewById(R.id.phone_user2);
        final Button loginView = (Button) rootView.findViewById(R.id.btn_login_account);
        final View otherAccountView = rootView.findViewById(R.id.other_account_layout);

        TextView topPrompt = (TextView) rootView.findViewById(R.id.top_prompt);
        if (topPrompt != null) {
            topPrompt.setText(R.string.passport_select_the_login_account);
        }

        if (singleUser) {
            if (twoPhoneOneUser) {
                // With two phones on one account, a single card lists both numbers. Example:
                // phones A and B under the same masked id give a summary of "A" and "B" on two
                // lines.
                initUserInfo(rootView, mRegisterUserInfo, mRegisterUserInfo2.phone);
            } else {
                initUserInfo(rootView, mRegisterUserInfo, null);
            }
            // Single-account layouts start login from this button, while two-account layouts start
            // it from the phone rows.
            loginView.setOnClickListener(this);
        } else {
            phone1View.setOnClickListener(this);
            phone2View.setOnClickListener(this);
            initUserInfo(phone1View, mRegisterUserInfo, null);
            initUserInfo(phone2View, mRegisterUserInfo2, null);
            View arrow1 = phone1View.findViewById(R.id.arrow_right);
            arrow1.setVisibility(View.VISIBLE);
            View arrow2 = phone2View.findViewById(R.id.arrow_right);
            arrow2.setVisibility(View.VISIBLE);

            // The other-account row reuses the phone row layout. Its title is replaced, its
            // summary is hidden and its arrow is shown.
            if (otherAccountView != null) {
                otherAccountView.setOnClickListener(this);
                TextView accountTitle = (TextView) otherAccountView.findViewById(R.id.phone_title);
                accountTitle.setText(R.string.passport_login_other_account);
                View summary = otherAccountView.findViewById(R.id.phone_summary);
                summary.setVisibility(View.GONE);
                View arrow3 = otherAccountView.findViewById(R.id.arrow_right);
                arrow3.setVisibility(View.VISIBLE);
            }
        }

        final TextView loginOtherAccount = (TextView) rootView.findViewById(R.id.login_other_account);
        if (loginOtherAccount != null) {
            loginOtherAccount.setOnClickListener(this);
        }

        final TextView regNewAccount = (TextView) rootView.findViewById(R.id.reg_new_account);
        if (regNewAccount != null) {
            regNewAccount.setVisibility(View.VISIBLE);
            regNewAccount.setOnClickListener(this);
        }

        CheckBox licenseCheckBox = (CheckBox) rootView.findViewById(R.id.license);
        // Every clickable view follows the checkbox state, so no login, switch or registration can
        // start until the license is accepted. The null checks allow for views that the chosen
        // layout does not contain.
        new UserLicenseUtils().initLoginCheckBox(getActivity(), licenseCheckBox, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (loginView != null) {
                    loginView.setEnabled(isChecked);
                }
                if (phone1View != null) {
                    phone1View.setEnabled(isChecked);
                }
                if (phone2View != null) {
                    phone2View.setEnabled(isChecked);
                }
                if (otherAccountView != null) {
                    otherAccountView.setEnabled(isChecked);
                }
                if (regNewAccount != null) {
                    regNewAccount.setEnabled(isChecked);
                }
                if(loginOtherAccount != null){
                    loginOtherAccount.setEnabled(isChecked);
                }
            }
        });

        TextView extraLicense = (TextView) rootView.findViewById(R.id.extra_license);
        // The operator's copy text comes from the first phone's info. Tapping it opens that info's
        // operatorLink in LicenseActivity.
        if (extraLicense != null && mActivatorPhoneInfo != null) {
            extraLicense.setVisibility(View.VISIBLE);
            extraLicense.setText(mActivatorPhoneInfo.copyWriter);
            extraLicense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = LicenseActivity.newCustomLicenseInstance(getActivity(), mActivatorPhoneInfo.operatorLink);
                    startActivity(intent);
                }
            });
        }

        // Base-class helper for the provisioning skip button; its clicks are reported through the
        // two stat overrides at the end.
        setupMiuiProvisionSkipLoginBtn(rootView);

        return rootView;
    }

    /**
     * Fills one card's icon, title and summary from a RegisterUserInfo. It does nothing when the
     * view or the info is null. The title falls back to maskedUserId when userName is empty. A
     * non-empty otherPhone is joined to the card's own phone with a newline.
     */
    private void initUserInfo(View phoneUserView, RegisterUserInfo registerUserInfo, String otherPhone) {
        if (phoneUserView != null && registerUserInfo != null) {
            ImageView icon = (ImageView) phoneUserView.findViewById(R.id.phone_icon);

            TextView title = (TextView) phoneUserView.findViewById(R.id.phone_title);
            TextView summary = (TextView) phoneUserView.findViewById(R.id.phone_summary);
            String userName = !TextUtils.isEmpty(registerUserInfo.userName) ? registerUserInfo.userName : registerUserInfo.maskedUserId;  //小米ID
            title.setText(getString(R.string.passport_registered_phone_user_name, userName));
            String phone = registerUserInfo.phone;
            String phones = TextUtils.isEmpty(otherPhone) ? phone :
                    String.format("%s\n%s", phone, otherPhone);
            summary.setText(getString(R.string.passport_registered_phone_num, phones));
            // The avatar is loaded by the base class into the icon from the info's avatarAddress.
            downloadUserAvatarAndRefresh(icon, registerUserInfo.avatarAddress, getResources());
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id. The single login button passes phone count 1 and index 0. The two
        // rows pass count 2 and index 1 or 2, each with its own ActivatorPhoneInfo. The two
        // other-account ids log the same event and open the same phone login fragment.
        int id = v.getId();
        if (id == R.id.btn_login_account) {
            login(mActivatorPhoneInfo, 1, 0);
        } else if (id == R.id.phone_user1) {
            login(mActivatorPhoneInfo, 2, 1);
        } else if (id == R.id.phone_user2) {
            login(mActivatorPhoneInfo2, 2, 2);
        } else if (id == R.id.login_other_account) {
            statActivatorPhoneEvent("login_other_account", "login");
            blockingSwitchToPhoneLoginFragment();
        } else if (id == R.id.reg_new_account) {
            statActivatorPhoneEvent("click_downLink_reg_btn", "login");
            blockingSwitchToInputPhoneRegisterFragment();
        } else if (id == R.id.other_account_layout) {
            statActivatorPhoneEvent("login_other_account", "login");
            blockingSwitchToPhoneLoginFragment();
        }
    }

    /**
     * Logs the click with the number of phones shown and the chosen row, then starts the
     * base-class login with the given activator info. For example, tapping the second row records
     * 2 and 2 and logs in with mActivatorPhoneInfo2.
     */
    private void login(ActivatorPhoneInfo activatorPhoneInfo, int phoneNum, int userIdx) {
        statActivatorPhoneEvent("click_login_btn", phoneNum, userIdx);
        blockingLoginByActivatorPhone(activatorPhoneInfo);
    }

    @Override
    protected void statProvisionClickSkipLoginBtn() {
        // Keeps the base-class statistics and adds this screen's activator-phone event for the
        // same skip click.
        super.statProvisionClickSkipLoginBtn();
        statActivatorPhoneEvent("provision_click_skip_login_btn", 0);
    }

    @Override
    protected void statProvisionClickConfirmSkipLoginBtn() {
        // The confirm step of skipping is reported the same way, first by the base class and then
        // as an activator-phone event.
        super.statProvisionClickConfirmSkipLoginBtn();
        statActivatorPhoneEvent("provision_click_confirm_skip_login_btn", 0);
    }
}
