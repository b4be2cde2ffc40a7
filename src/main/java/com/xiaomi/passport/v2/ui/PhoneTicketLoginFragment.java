/*
 * Runs the sign-in screen where a phone number plus an SMS code logs the user in or leads to
 * registration. A tap on the login button or an arriving SMS code calls startLogin, which needs
 * both fields filled. It then runs the find-device check before asking mLoginUIController about
 * the phone's owner. The callback picks the next step: register an unknown or recycled number, log
 * in a registered one, or show a dialog when the number may be recycled. Sending the code uses
 * only the phone and mServiceId, with no captcha step.
 */
package com.xiaomi.passport.v2.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.R;
import com.xiaomi.passport.uicontroller.PhoneLoginController;
import com.xiaomi.passport.utils.PhoneNumUtil;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.v2.manager.ErrorInfo;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;

/**
 * PhoneTicketLoginFragment: Login by phone ticket
 */
public class PhoneTicketLoginFragment extends PhoneTicketBaseFragment implements View.OnClickListener {
    /**
     * Used both as the log tag and as the page name that getPageName returns.
     */
    private static final String TAG = "PhoneTicketLoginFragment";

    /**
     * Puts the caller's bundle straight in as the arguments, with no login interface set; the
     * register fragment's factory copies its options into a fresh bundle and sets one.
     */
    public static PhoneTicketLoginFragment newInstance(Bundle args) {
        PhoneTicketLoginFragment fragment = new PhoneTicketLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Country phone data is loaded here in onCreate, before onCreateView builds any view.
        super.onCreate(savedInstanceState);

        // init data
        PhoneNumUtil.initializeCountryPhoneData(getActivity().getApplicationContext());

        // stat
        statPhoneTicketEvent("visit_sms_login_page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // During the setup guide the provision layout is used, otherwise the normal one. Both must
        // contain the three entry views, because the lookups below are used without null checks.
        View rootView = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_phone_ticket_login
                : R.layout.passport_phone_ticket_login, container, false);

        final Button loginRegBtn = (Button) rootView.findViewById(R.id.btn_login_or_register);
        loginRegBtn.setOnClickListener(this);

        final Button passwordLoginBtn = (Button) rootView.findViewById(R.id.entry_to_password_login);
        passwordLoginBtn.setOnClickListener(this);

        final TextView quickRegisterView = (TextView) rootView.findViewById(R.id.entry_to_quick_register);
        quickRegisterView.setOnClickListener(this);

        CheckBox licenseCheckBox = (CheckBox) rootView.findViewById(R.id.license);
        // The license checkbox gates all three entries together: each change enables or disables
        // login, password login and quick register as a group.
        new UserLicenseUtils().initLoginCheckBox(getActivity(), licenseCheckBox, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loginRegBtn.setEnabled(isChecked);
                passwordLoginBtn.setEnabled(isChecked);
                quickRegisterView.setEnabled(isChecked);
            }
        });

        // Lets the base class set up the skip-login button that belongs to the setup guide.
        setupMiuiProvisionSkipLoginBtn(rootView);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Compares view ids; any id not matched here goes to the base class, which handles the
        // shared views.
        int viewId = view.getId();
        if (viewId == R.id.btn_login_or_register) {
            // A login tap records two separate stats events before the login starts.
            statAddAccountCountEvent("click_login_btn");
            statPhoneTicketEvent("click_login_btn");
            startLogin();
        } else if (viewId == R.id.entry_to_password_login) {
            statPhoneTicketEvent("click_go_password_login_btn");
            blockingSwitchToPasswordLoginFragment();
        } else if (viewId == R.id.entry_to_quick_register) {
            statPhoneTicketEvent("click_downLink_reg_btn");
            blockingSwitchToInputPhoneRegisterFragment();
        } else {
            super.onClick(view);
        }
    }

    /**
     * An SMS code that arrives on its own takes the same path as a login tap. startLogin still
     * checks both fields, so this does nothing if the phone field is empty.
     */
    @Override
    protected void onReceivedSmsCode(String vCode) {
        startLogin();
    }

    /**
     * Captcha code and ick are ignored because login sends only the phone and service id.
     */
    @Override
    protected void sendPhoneVCode(String phone, String captchaCode, String ick) {
        sendVerifyCode(phone);
    }

    @Override
    protected void downLoadCaptchaIck() {
        // no captcha is downloaded in the login flow
    }

    /**
     * Builds send params from the phone and mServiceId and passes null as the second argument. The
     * runnable calls onVCodeSentSuccess after a successful send.
     */
    private void sendVerifyCode(String phone) {
        SendPhoneTicketParams params = new SendPhoneTicketParams.Builder().phone(phone).serviceId(mServiceId).build();
        sendPhoneVerifyCode(params, null, new Runnable() {
            @Override
            public void run() {
                onVCodeSentSuccess();
            }
        });
    }

    /**
     * The switch to password login happens only if blockingForCheckFindDevice runs the runnable.
     */
    private void blockingSwitchToPasswordLoginFragment() {
        blockingForCheckFindDevice(new Runnable() {
            @Override
            public void run() {
                switchToPasswordLoginFragment();
            }
        });
    }

    /**
     * If the phone or the code is empty, it returns quietly with no message. For example, a filled
     * phone with an empty code field leaves the screen unchanged.
     */
    private void startLogin() {
        final String phone = getPhoneNumber();
        if (!TextUtils.isEmpty(phone)) {
            final String vCode = getPhoneVCode();
            if (!TextUtils.isEmpty(vCode)) {
                blockingQueryPhoneUserInfo(phone, vCode);
            }
        }
    }

    /**
     * The phone and code are captured as finals so the query can run later, once the find-device
     * check lets the runnable through.
     */
    private void blockingQueryPhoneUserInfo(final String phone, final String vCode) {
        blockingForCheckFindDevice(new Runnable() {
            @Override
            public void run() {
                queryPhoneUserInfo(phone, vCode);
            }
        });
    }

    /**
     * Builds query params from the phone and code, then hands them to the controller with a
     * callback and the flag true. Exactly one callback branch decides what happens next.
     */
    private void queryPhoneUserInfo(final String phone, String vCode) {
        AccountLog.d(TAG, "start to query phone user info");
        QueryPhoneInfoParams queryPhoneInfoParams = new QueryPhoneInfoParams.Builder().phoneTicket(phone, vCode).build();
        mLoginUIController.queryPhoneUserInfo(queryPhoneInfoParams, new PhoneLoginController.PhoneUserInfoCallback() {
            @Override
            public void onRecycledOrNotRegisteredPhone(RegisterUserInfo userInfo) {
                statPhoneTicketEvent("not_registered_phone");

                // recycled phone or not registered phone, go to register
                AccountLog.d(TAG, "recycled phone or not registered phone, go to register");
                // The register params pair the typed phone with the ticket token from the query
                // result. userInfo.phone, not the typed number, goes to
                // registerGivenNeedPwdConfigure as its first argument.
                PhoneTokenRegisterParams phoneTokenRegisterParams = new PhoneTokenRegisterParams.Builder()
                        .phoneTicketToken(phone, userInfo.ticketToken).build();
                registerGivenNeedPwdConfigure(userInfo.phone, phoneTokenRegisterParams);
            }

            @Override
            public void onNotRecycledRegisteredPhone(RegisterUserInfo userInfo) {
                statPhoneTicketEvent("registered_not_recycled_phone");

                // registered and not recycled phone, go to login
                AccountLog.d(TAG, "registered but recycled phone, go to login");
                // Login uses the ticket token returned by the query rather than the SMS code
                // itself.
                PhoneTicketLoginParams phoneTicketLoginParams = new PhoneTicketLoginParams.Builder()
                        .phoneTicketToken(phone, userInfo.ticketToken).build();
                loginByPhone(phoneTicketLoginParams);
            }

            @Override
            public void onProbablyRecycleRegisteredPhone(RegisterUserInfo userInfo) {
                statPhoneTicketEvent("registered_possibly_recycled_phone");

                // probably recycled but registered phone
                AccountLog.d(TAG, "probably recycled but registered phone");
                // When a number may have been recycled, the user decides in a dialog whether the
                // account is theirs.
                confirmIsYourAccount(phone, userInfo);
            }

            @Override
            public void onPhoneNumInvalid() {
                AccountLog.i(TAG, "queryPhoneUserInfo: phone invalid");
                // All three error branches show the same login-failed title, each with its own
                // message. onQueryFailed gets its message id from ErrorInfo based on the error
                // code.
                showDetailMsgDialog(R.string.passport_login_failed, ErrorInfo.ERROR_INVALID_PHONE_NUM.errorMessageId);
            }

            @Override
            public void onTicketOrTokenInvalid() {
                AccountLog.i(TAG, "queryPhoneUserInfo: ticket invalid");
                showDetailMsgDialog(R.string.passport_login_failed, ErrorInfo.ERROR_PHONE_TICKET.errorMessageId);
            }

            @Override
            public void onQueryFailed(PhoneLoginController.ErrorCode errorCode, String errorMsg) {
                AccountLog.i(TAG, "queryPhoneUserInfo:" + errorMsg);
                showDetailMsgDialog(R.string.passport_login_failed, ErrorInfo.getMsgIdGivenErrorCode(errorCode));
            }
        }, true);
    }

    @Override
    protected void statProvisionClickSkipLoginBtn() {
        // Each provision stat override calls the base version first, then adds the matching
        // phone-ticket event.
        super.statProvisionClickSkipLoginBtn();
        statPhoneTicketEvent("provision_click_skip_login_btn");
    }

    @Override
    protected void statProvisionClickConfirmSkipLoginBtn() {
        super.statProvisionClickConfirmSkipLoginBtn();
        statPhoneTicketEvent("provision_click_confirm_skip_login_btn");
    }

    /**
     * The first button, "yes", logs in with the same ticket token. The second, "no", replaces this
     * screen with an activator register fragment that carries the phone, userInfo, the arguments
     * and the login interface.
     */
    private void confirmIsYourAccount(final String phoneNum, final RegisterUserInfo userInfo) {
        confirmIsYourAccount(phoneNum, userInfo, R.string.passport_login_recycle_account_yes,
                // will login by phone
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        statPhoneTicketEvent("recycled_page_click_login_btn");
                        final PhoneTicketLoginParams params = new PhoneTicketLoginParams.Builder()
                                .phoneTicketToken(phoneNum, userInfo.ticketToken).build();
                        loginByPhone(params);
                    }
                },
                R.string.passport_login_recycle_account_no,
                // not your account, go to activate
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        statPhoneTicketEvent("recycled_page_click_reg_btn");
                        ActivatorPhoneRegisterFragment fragment = ActivatorPhoneRegisterFragment.newInputPhoneInstance(phoneNum, userInfo,
                                getArguments(), mOnLoginInterface);
                        SysHelper.replaceToFragment(getActivity(), fragment, false);
                    }
                });
    }
}
