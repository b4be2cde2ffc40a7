/*
 * Runs the registration screen that takes a phone number, a region and an SMS code. The region
 * comes from an area-picker activity; it is shown and also written into the fragment arguments,
 * and it travels with both server requests. Sending the code runs in a RegisterRelatedTask and
 * checking the ticket runs in a VerifyRegisterPhoneTask, both on the shared passport executor. The
 * fields keep at most one task of each kind: a new request cancels the old one, and onDestroy
 * cancels both. If the check finds a number that may be recycled, the user confirms ownership in a
 * dialog and is sent either to set a password or to log in.
 */
package com.xiaomi.passport.v2.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.CheckRegPhoneParams;
import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.accountsdk.account.exception.InvalidPhoneOrTicketException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.SendVerifyCodeExceedLimitException;
import com.xiaomi.accountsdk.account.exception.UserRestrictedException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.R;
import com.xiaomi.passport.task.RegisterRelatedTask;
import com.xiaomi.passport.task.VerifyRegisterPhoneTask;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.InputRegisterPasswordFragment;
import com.xiaomi.passport.uicontroller.PhoneLoginController;
import com.xiaomi.passport.utils.PhoneNumUtil;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.v2.utils.InNetDateHelper;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;

import java.io.IOException;
import java.util.Locale;

public class PhoneTicketRegisterFragment extends PhoneTicketBaseFragment implements View.OnClickListener {

    private static final String TAG = "PhoneTicketRegisterFragment";

    /**
     * The register and continue buttons are null-checked everywhere, since each layout may lack
     * one of them.
     */
    private View mCountryAreaView;
    private TextView mUserRegionView;
    private TextView mContinueBtn;
    private Button mRegisterBtn;

    /**
     * Request code for the region picker, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_USER_REGION = 16;

    /**
     * Held so a repeated send or check can cancel the earlier task, and so onDestroy can cancel
     * whichever is still set.
     */
    private RegisterRelatedTask mGetVerifyCodeTask;
    private VerifyRegisterPhoneTask mVerifyTicketTask;

    /**
     * Copies the options into a new bundle, so later writes to the arguments (the region key) do
     * not touch the caller's bundle. Null options give an empty bundle.
     */
    public static PhoneTicketRegisterFragment newInstance(Bundle options,
            BaseFragment.OnLoginInterface onLoginInterface) {
        Bundle bundle = new Bundle();
        if (options != null) {
            bundle.putAll(options);
        }
        PhoneTicketRegisterFragment fragment = new PhoneTicketRegisterFragment();
        fragment.setArguments(bundle);
        fragment.setOnLoginInterface(onLoginInterface);
        return fragment;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.passport_title_reg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_phone_ticket_reg
                : R.layout.passport_phone_ticket_register, container, false);

        mCountryAreaView = v.findViewById(R.id.country_area);
        mCountryAreaView.setOnClickListener(this);

        mUserRegionView = (TextView) v.findViewById(R.id.country_region);
        // Shows the starting region from mLocaleRegion; an empty value falls back to China.
        refreshUserRegionByIso(mLocaleRegion);

        mRegisterBtn = (Button) v.findViewById(R.id.btn_register);
        if (mRegisterBtn != null) {
            mRegisterBtn.setOnClickListener(this);
        }
        mContinueBtn = (TextView) v.findViewById(R.id.btn_continue);
        if (mContinueBtn != null) {
            // The continue button is shown only in the setup guide. Both it and the register
            // button lead to startRegister.
            mContinueBtn.setVisibility(mOnSetupGuide ? View.VISIBLE : View.GONE);
            mContinueBtn.setOnClickListener(this);
        }

        CheckBox licenseCheckBox = (CheckBox) v.findViewById(R.id.license);
        // While the license box is unchecked, both buttons are disabled; each button is touched
        // only if the layout has it.
        new UserLicenseUtils()
                .initRegisterCheckBox(getActivity(), licenseCheckBox, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (mContinueBtn != null) {
                            mContinueBtn.setEnabled(isChecked);
                        }
                        if (mRegisterBtn != null) {
                            mRegisterBtn.setEnabled(isChecked);
                        }
                    }
                });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_USER_REGION:
                // Only an OK result changes the region. A cancelled picker leaves mLocaleRegion
                // and the label as they were.
                if (Activity.RESULT_OK == resultCode) {
                    mLocaleRegion = data.getStringExtra("country_iso");
                    refreshUserRegionByIso(mLocaleRegion);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Matches by view identity against the stored fields rather than by id.
        if (v == mRegisterBtn || v == mContinueBtn) {
            // clicking the check verify code button always starts register
            statPhoneRegisterCountEvent("click_check_verify_code_btn", false);
            startRegister();
        } else if (v == mCountryAreaView) {
            // The intent is tied to this app's own package, so only an activity inside this app
            // can answer it. It asks the picker to hide country codes and passes the setup-guide
            // flag for the skip-login option.
            Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_AREA_CODE");
            intent.putExtra("extra_show_skip_login", mOnSetupGuide);
            intent.putExtra("show_country_code", false);
            intent.setPackage(getActivity().getPackageName());
            startActivityForResult(intent, REQUEST_CODE_USER_REGION);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onReceivedSmsCode(String vCode) {
        startRegister();
    }

    @Override
    protected void sendPhoneVCode(String phone, String captchaCode, String ick) {
        // Unlike login, the captcha code and ick are passed through to the send request.
        startGetVerifyCodeTask(phone, captchaCode, ick);
    }

    @Override
    protected void downLoadCaptchaIck() {
        // Captcha images for registration come from the register captcha URL.
        downloadCaptchaCodeAndRefreshViews(XMPassport.URLs.URL_REG_GET_CAPTCHA_CODE);
    }

    @Override
    public void onDestroy() {
        // Cancels and clears both tasks before super.onDestroy, so none is left running for a
        // destroyed fragment.
        if (mGetVerifyCodeTask != null) {
            mGetVerifyCodeTask.cancel(true);
            mGetVerifyCodeTask = null;
        }

        if (mVerifyTicketTask != null) {
            mVerifyTicketTask.cancel(true);
            mVerifyTicketTask = null;
        }
        super.onDestroy();
    }

    /**
     * Returns quietly unless both the phone and the code are non-empty.
     */
    private void startRegister() {
        final String phone = getPhoneNumber();
        if (!TextUtils.isEmpty(phone)) {

            final String verifyCode = getPhoneVCode();
            if (!TextUtils.isEmpty(verifyCode)) {
                queryPhoneInfoByTicket(phone, verifyCode);
            }
        }
    }

    /**
     * An empty ISO becomes Locale.CHINA.getCountry(), which is "CN", before the lookup. The
     * country name is shown, and the ISO is stored under "extra_build_region_info" in the
     * arguments. Fragments built later from getArguments() therefore carry the chosen region.
     */
    private void refreshUserRegionByIso(String regionISO) {
        if (TextUtils.isEmpty(regionISO)) {
            regionISO = Locale.CHINA.getCountry();
        }

        PhoneNumUtil.CountryPhoneNumData userRegionData =
                PhoneNumUtil.getCounrtyPhoneDataFromIso(regionISO);

        mUserRegionView.setText(userRegionData.countryName);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putString("extra_build_region_info", regionISO);
        }
    }

    /**
     * The earlier send task is cancelled but not waited for; the new one replaces it in the field
     * at once.
     */
    public void startGetVerifyCodeTask(final String phoneNum, final String captchaCode, final String ick) {
        if (mGetVerifyCodeTask != null) {
            mGetVerifyCodeTask.cancel(true);
        }

        RegisterRelatedTask.Builder builder =
                new RegisterRelatedTask.Builder(getActivity());
        mGetVerifyCodeTask = builder.setRegRelatedRunnable(
                new RegisterRelatedTask.RegisterRelatedRunnable() {
                    @Override
                    public int run() {
                        // Stays 0 when the send succeeds. Each caught exception type sets its own
                        // nonzero code, and any exception not listed here escapes run.
                        int resultCode = 0;
                        try {
                            SendPhoneTicketParams sendPhoneTicketParams =
                                    new SendPhoneTicketParams.Builder().phone(phoneNum)
                                            .captchaCode(captchaCode, ick)
                                            .region(mLocaleRegion)
                                            .build();
                            XMPassport.sendPhoneRegTicket(sendPhoneTicketParams);
                        } catch (IOException e) {
                            resultCode = 1;
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                        } catch (AccessDeniedException e) {
                            resultCode = 11;
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                        } catch (AuthenticationFailureException e) {
                            resultCode = 12;
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                        } catch (InvalidResponseException e) {
                            resultCode = 2;
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                        } catch (NeedCaptchaException e) {
                            resultCode = 7;
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                        } catch (SendVerifyCodeExceedLimitException e) {
                            resultCode = 9;
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                        }
                        return resultCode;
                    }
                }).setRegSuccessRunnable(new Runnable() {
            @Override
            public void run() {
                onVCodeSentSuccess();
            }
        }).setNeedCaptchaRunnable(new Runnable() {
            @Override
            public void run() {
                downLoadCaptchaIck();
            }
        }).build();
        mGetVerifyCodeTask
                .executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    public void queryPhoneInfoByTicket(final String phoneNumber, String verifyCode) {
        // Cancels any ticket check still running so only the latest code is verified.
        if (mVerifyTicketTask != null) {
            mVerifyTicketTask.cancel(true);
        }

        VerifyRegisterPhoneTask.Builder builder =
                new VerifyRegisterPhoneTask.Builder(getActivity(), false, mOnSetupGuide,
                        mCallerPackageName);
        mVerifyTicketTask = builder.setRegPhoneNum(phoneNumber).setPhoneTicket(verifyCode)
                .setOnLoginInterface(mOnLoginInterface)
                .setRegion(mLocaleRegion)
                .setOnClickChangePhoneListenerIfPhoneRestricted(new DialogInterface.OnClickListener() {
                    // For a restricted phone, "change phone" records two stats and opens a fresh
                    // register fragment with the same arguments and login interface. It goes into
                    // the container that holds this fragment's view, with the flag true.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // go to register page
                        statPhoneRegisterCountEvent("visit_downLink_reg_page", false);
                        statAddAccountCountEvent("switch_to_reg");
                        PhoneTicketRegisterFragment fragment =
                                PhoneTicketRegisterFragment.newInstance(getArguments(), mOnLoginInterface);
                        SysHelper.replaceToFragment(getActivity(), fragment, true,
                                ((ViewGroup) getView().getParent()).getId());
                    }
                })
                .setPossiblyRecycledPhoneRunnable(new VerifyRegisterPhoneTask.onVerifySuccessRunnable() {
                    @Override
                    public void run(RegisterUserInfo userInfo) {
                        confirmIsYourAccount(phoneNumber, userInfo);
                    }
                })
                .build();
        // Wraps the phone check: the base helper's result passes through InNetDateHelper with the
        // app context and fragment manager. Whatever that returns is the user info the task goes
        // on with.
        mVerifyTicketTask.setPhoneUserInfoHelper(new PhoneLoginController.PhoneUserInfoHelper() {
            @Override
            public RegisterUserInfo checkRegisterPhone(CheckRegPhoneParams queryPhoneInfoParams)
                    throws IOException, AccessDeniedException,
                    InvalidPhoneOrTicketException,
                    AuthenticationFailureException,
                    InvalidResponseException,
                    UserRestrictedException {
                RegisterUserInfo userInfo = super.checkRegisterPhone(queryPhoneInfoParams);
                return InNetDateHelper.updateRegisterStatusIfNeed(getActivity().getApplicationContext(),
                        getActivity().getFragmentManager(),
                        userInfo);
            }
        });
        mVerifyTicketTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    /**
     * The buttons are in the opposite order to the login screen: the first, "no", goes to set a
     * register password, and the second, "yes", logs in. Both use the ticket token from userInfo.
     */
    private void confirmIsYourAccount(final String phoneNum, final RegisterUserInfo userInfo) {
        confirmIsYourAccount(phoneNum, userInfo, R.string.passport_reg_recycle_account_no,
                // not your account, go to set the register password
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        statPhoneRegisterCountEvent("recycled_page_click_reg_btn", false);
                        PhoneTokenRegisterParams phoneTokenRegisterParams = new PhoneTokenRegisterParams.Builder()
                                .phoneTicketToken(phoneNum, userInfo.ticketToken).build();
                        // The phone, the token-based register params, the arguments and the login
                        // interface go to the password screen, which replaces this one with the
                        // flag false.
                        InputRegisterPasswordFragment fragment = InputRegisterPasswordFragment.newInstance(phoneNum,
                                phoneTokenRegisterParams, getArguments(), mOnLoginInterface);
                        SysHelper.replaceToFragment(getActivity(), fragment, false);
                    }
                },
                R.string.passport_reg_recycle_account_yes,
                // will login by phone
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs in with the ticket token from the check rather than the SMS code.
                        statPhoneRegisterCountEvent("recycled_page_click_login_btn", false);
                        final PhoneTicketLoginParams params = new PhoneTicketLoginParams.Builder()
                                .phoneTicketToken(phoneNum, userInfo.ticketToken).build();
                        loginByPhone(params);
                    }
                });
    }
}
