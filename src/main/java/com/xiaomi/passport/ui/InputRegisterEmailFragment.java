/*
 * Screen for registering an account by email: it gathers an email, a password and a user region,
 * checks them locally, then runs the server registration on a background task. Confirm and
 * continue clicks both lead through onEmailRegister and checkEmailPassword to asyncRegByEmail,
 * which either asks the CaptchaDialogController for a new captcha or builds a RegisterRelatedTask
 * whose callbacks react to the outcome. The region is kept in mLocaleRegion and copied into the
 * fragment arguments, so it travels with those arguments to the unactivated-account screen. At
 * most one registration task is referenced at a time; a new submit cancels the previous one, and
 * onDestroy cancels any that is left.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.EmailRegisterParams;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.UsedEmailAddressException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.R;
import com.xiaomi.passport.data.RegAccountInfo;
import com.xiaomi.passport.data.SetupData;
import com.xiaomi.passport.task.RegisterRelatedTask;
import com.xiaomi.passport.utils.PassportStatHelper;
import com.xiaomi.passport.utils.PhoneNumUtil;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;
import com.xiaomi.passport.widget.AlertDialog;

import java.io.IOException;
import java.util.Locale;

public class InputRegisterEmailFragment extends BaseFragment implements View.OnClickListener, CaptchaDialogController.CaptchaInterface {
    private static final String TAG = "InputRegisterEmailFragm";

    /**
     * Request code that ties the area picker started in onClick to its result in onActivityResult.
     */
    private static final int REQUEST_CODE_USER_REGION = 16;

    private CaptchaDialogController mCaptchaDialogController;

    private PassportGroupEditText mEmailView;
    private PassportGroupEditText mPasswordView;
    private View mCountryAreaView;
    private TextView mUserRegionView;
    private Button mConfirmBtn;
    private TextView mContinueBtn;
    /**
     * The registration task in flight, if any; replaced on every submit and cancelled in
     * onDestroy.
     */
    private RegisterRelatedTask mRegByEmailTask;

    /**
     * Whether the password is shown as plain text; it starts false on each view creation and flips
     * on each tap of mShowPwdImageView.
     */
    private boolean mShowPassword;
    private ImageView mShowPwdImageView;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();

        mCaptchaDialogController = new CaptchaDialogController(activity, this);

        // Loads the country data here, because onCreate runs before onCreateView, which looks up
        // the region name from that data.
        PhoneNumUtil.initializeCountryPhoneData(activity.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The provisioning layout is used while the fragment runs inside the setup guide, and the
        // regular layout otherwise.
        View v = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_input_reg_email
                : R.layout.passport_input_reg_email,
                container, false);

        mEmailView = v.findViewById(R.id.email);
        mEmailView.requestFocus();

        mPasswordView = v.findViewById(R.id.et_account_password);

        // Grouped first and last styles are applied to the two fields only outside the setup
        // guide.
        if (!mOnSetupGuide) {
            mEmailView.setStyle(PassportGroupEditText.Style.FirstItem);
            mPasswordView.setStyle(PassportGroupEditText.Style.LastItem);
        }

        mShowPwdImageView = (ImageView) v.findViewById(R.id.show_password_img);

        mCountryAreaView = v.findViewById(R.id.country_area);
        mCountryAreaView.setOnClickListener(this);
        mUserRegionView = v.findViewById(R.id.country_region);
        // When no region is set, the country code of Locale.CHINA ("CN") is used, so an empty
        // mLocaleRegion still shows a country name.
        PhoneNumUtil.CountryPhoneNumData userRegionData =
                PhoneNumUtil.getCounrtyPhoneDataFromIso(TextUtils.isEmpty(mLocaleRegion) ? Locale.CHINA.getCountry() : mLocaleRegion);
        mUserRegionView.setText(userRegionData.countryName);

        mShowPwdImageView.setOnClickListener(this);

        mConfirmBtn = v.findViewById(R.id.btn_password_confirm);
        if (mConfirmBtn != null) {
            mConfirmBtn.setOnClickListener(this);
        }
        mContinueBtn = v.findViewById(R.id.btn_continue);
        if (mContinueBtn != null) {
            // The continue button is shown only in the setup guide, but both it and the confirm
            // button start the same registration.
            mContinueBtn.setVisibility(mOnSetupGuide ? View.VISIBLE : View.GONE);
            mContinueBtn.setOnClickListener(this);
        }

        CheckBox licenseCheckBox = v.findViewById(R.id.license);
        (new UserLicenseUtils()).initRegisterCheckBox(getActivity(), licenseCheckBox, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mContinueBtn != null) {
                    mContinueBtn.setEnabled(isChecked);
                }

                if (mConfirmBtn != null) {
                    mConfirmBtn.setEnabled(isChecked);
                }
            }
        });

        // Resets to hidden on each view creation, then applies that state to the password field
        // and its icon.
        mShowPassword = false;
        updateShowPasswordState();

        return v;
    }

    @Override
    public void onClick(View v) {
        if (v == mShowPwdImageView) {
            mShowPassword = !mShowPassword;
            updateShowPasswordState();
        } else if (v == mConfirmBtn || v == mContinueBtn) {
            statEmailRegisterCountEvent("click_email_reg_btn");
            onEmailRegister();
        } else if (v == mCountryAreaView) {
            // Opens the area picker in this app's own package with country codes hidden; the
            // chosen ISO code comes back in onActivityResult.
            final Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_AREA_CODE");
            intent.putExtra("extra_show_skip_login", mOnSetupGuide);
            intent.putExtra("show_country_code", false);
            intent.setPackage(getActivity().getPackageName());
            startActivityForResult(intent, REQUEST_CODE_USER_REGION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_USER_REGION:
                if (Activity.RESULT_OK == resultCode) {
                    // Saving the region in the arguments as well as the field means the extras
                    // forwarded on success carry the user's choice.
                    mLocaleRegion = data.getStringExtra("country_iso");
                    getArguments().putString("extra_build_region_info", mLocaleRegion);
                    PhoneNumUtil.CountryPhoneNumData userRegionData = PhoneNumUtil.getCounrtyPhoneDataFromIso(mLocaleRegion);
                    mUserRegionView.setText(userRegionData.countryName);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus and the soft keyboard go to the email field while it is empty, and to the password
        // field once an email has been typed.
        if (TextUtils.isEmpty(mEmailView.getText())) {
            SysHelper.displaySoftInputIfNeed(getActivity(), mEmailView, true);
            mEmailView.requestFocus();
        } else {
            SysHelper.displaySoftInputIfNeed(getActivity(), mPasswordView, true);
            mPasswordView.requestFocus();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the running registration with interruption allowed, and drops the reference so
        // it is not cancelled a second time.
        if (mRegByEmailTask != null) {
            mRegByEmailTask.cancel(true);
            mRegByEmailTask = null;
        }
        super.onDestroy();
    }

    private void setErrorMsgOnUi(final EditText view, final String errMsg) {
        // Errors may be set from any thread; runOnUiThread posts to the UI thread, or runs at once
        // if already on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setError(errMsg);
            }
        });
    }

    private void updateShowPasswordState() {
        SysHelper.updateShowPasswordState(mPasswordView,
                mShowPwdImageView, mShowPassword, getResources());
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error is shown; for
     * example, an empty email with an empty password shows only the empty-email error.
     */
    private boolean checkEmailPassword(final String email, final String password) {
        boolean valid = true;
        if (TextUtils.isEmpty(email)) {
            setErrorMsgOnUi(mEmailView, getString(R.string.passport_error_empty_email));
            valid = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            setErrorMsgOnUi(mEmailView, getString(R.string.passport_error_email));
            valid = false;
        } else if (TextUtils.isEmpty(password)) {
            setErrorMsgOnUi(mPasswordView, getString(R.string.passport_error_empty_pwd));
            valid = false;
        } else if (!SysHelper.checkPasswordPattern(password)) {
            setErrorMsgOnUi(mPasswordView, getString(R.string.passport_error_illegal_pwd));
            valid = false;
        }
        return valid;
    }

    @Override
    public void onCaptchaFinished() {
        mCaptchaDialogController.dismiss();
    }

    @Override
    public void onCaptchaRequired() {
        // Asks the controller for a new captcha; this is called when the task reports that a
        // captcha is needed.
        mCaptchaDialogController.triggerNewCaptchaTask();
    }

    /**
     * Reads the current field text each time, so a retry after a captcha also picks up any edits
     * to the email or password.
     */
    public void onEmailRegister() {
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        if (checkEmailPassword(email, password)) {
            asyncRegByEmail(email, password, mCaptchaDialogController);
        }
    }

    @Override
    public void tryCaptcha(String captcha, String ick) {
        onEmailRegister();
    }

    private void asyncRegByEmail(final String email, final String password, final CaptchaDialogController captchaDialogController) {
        // Cancelling the previous task keeps a double tap or a captcha retry from leaving two
        // registrations running at once.
        if (mRegByEmailTask != null) {
            mRegByEmailTask.cancel(true);
        }

        // If the controller demands a fresh captcha, no request is sent; the user must solve it
        // first, and tryCaptcha then submits again.
        if (captchaDialogController.shouldForceNewCaptcha()) {
            captchaDialogController.triggerNewCaptchaTask();
        } else {
            // The captcha and ick are captured when the task is built, so later changes in the
            // controller do not affect this request.
            final String ick = captchaDialogController.getIck(), captcha = captchaDialogController.getCaptchaCode();
            mRegByEmailTask = new RegisterRelatedTask.Builder(getActivity()).setRegSuccessRunnable(new Runnable() {
                @Override
                public void run() {
                    // On success the account still needs activation; the arguments, region
                    // included, are forwarded to the unactivated screen, and the hosting activity
                    // then finishes.
                    statEmailRegisterCountEvent("email_reg_success_but_unactivated");
                    Intent intent = new Intent();
                    intent.setAction("com.xiaomi.account.action.XIAOMI_ACCOUNT_UNACTIVATED");
                    intent.putExtras(getArguments());
                    intent.setPackage(getActivity().getPackageName());
                    startActivity(intent);
                    onCaptchaFinished();
                    getActivity().finish();
                }
            }).setRegRelatedRunnable(new RegisterRelatedTask.RegisterRelatedRunnable() {

                @Override
                public int run() {
                    // Runs on the executor and turns each expected exception into an integer code
                    // returned to the task; 0 means the server accepted the registration.
                    int errCode = 0;
                    String statKey = null;
                    try {
                        EmailRegisterParams emailRegisterParams = new EmailRegisterParams.Builder()
                                .email(email)
                                .password(password)
                                .captchaCode(captcha, ick)
                                .application(getActivity().getApplication())
                                .region(mLocaleRegion)
                                .build();

                        String unActivateUserId = XMPassport.regByEmail(emailRegisterParams);
                        // Keeps the new unactivated user id with the password and email in
                        // SetupData for the later activation steps.
                        SetupData.setRegAccount(new RegAccountInfo(unActivateUserId, password, "reg_email", email));
                        errCode = 0;
                    } catch (IOException e) {
                        errCode = 1;
                        AccountLog.e(TAG, "RegByEmailTask error", e);
                        statKey = "network_error";
                    } catch (InvalidResponseException e) {
                        errCode = 2;
                        AccountLog.e(TAG, "RegByEmailTask error", e);
                        statKey = "server_error";
                    } catch (NeedCaptchaException e) {
                        errCode = 7;
                        AccountLog.e(TAG, "RegByEmailTask error", e);
                        statKey = "captcha_error";
                    } catch (UsedEmailAddressException e) {
                        // No failure-reason stat key is set for a used email, so the finally block
                        // records nothing for this case.
                        errCode = 10;
                        AccountLog.e(TAG, "RegByEmailTask error", e);
                    } finally {
                        // Only failures that set a stat key are counted, so a success records no
                        // failure event.
                        if (statKey != null) {
                            PassportStatHelper.statEmailRegFailureReasonCountEvent(statKey);
                        }
                    }
                    return errCode;
                }
            }).setNeedCaptchaRunnable(new Runnable() {
                @Override
                public void run() {
                    PassportStatHelper.statEmailRegFailureReasonCountEvent("email_reg_need_captcha");
                    onCaptchaRequired();
                }
            }).setEmailRegisteredBeforeRunnable(new Runnable() {
                @Override
                public void run() {
                    // Closes any captcha dialog before offering to log in or recover the password
                    // for the email already in use.
                    onCaptchaFinished();
                    statEmailRegisterCountEvent("email_registered");
                    showRegisteredEmailDialog();
                }
            }).build();
            // Runs on the shared passport executor rather than on the UI thread.
            mRegByEmailTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        }
    }

    private boolean findPasswordOnPc() {
        // Returns false when the fragment has no arguments or the flag is missing.
        return getArguments() != null ? getArguments().getBoolean("extra_find_pwd_on_pc",
                false) : false;
    }

    private void showRegisteredEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.passport_reg_failed_used_email_dialog, null);

        final AlertDialog dialog = builder.setTitle(R.string.passport_reg_failed)
                .setMessage(R.string.passport_error_dup_email).setView(view).create();

        // Starts login with request code 256 from the activity, forwarding the activity's own
        // intent extras; the dialog is left open.
        view.findViewById(R.id.passport_login_instead_reg).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN");
                        intent.setPackage(getActivity().getPackageName());
                        intent.putExtras(getActivity().getIntent());
                        getActivity().startActivityForResult(intent, 256);
                    }
                });
        view.findViewById(R.id.passport_get_back_pwd).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Depending on the argument flag, this either shows a notice about
                        // recovering the password on the web or starts the in-app password
                        // recovery.
                        if (findPasswordOnPc()) {
                            showFindPasswordOnWebDialog();
                        } else {
                            GetBackPasswordExecutor.execute(getActivity());
                        }
                    }
                });
        // Only this cancel button dismisses the dialog explicitly; the other two buttons leave it
        // open.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showFindPasswordOnWebDialog() {
        SimpleDialogFragment.AlertDialogFragmentBuilder builder = new SimpleDialogFragment.AlertDialogFragmentBuilder(1);
        SimpleDialogFragment dialog = builder.setTitle(
                getActivity().getString(R.string.passport_forget_password)).setMessage(
                getActivity().getString(R.string.passport_find_password_on_web_msg)).create();
        // The re-register button gets no listener, so it only closes the dialog and leaves the
        // user on this screen.
        dialog.setNegativeButton(R.string.passport_re_register, null);
        dialog.setPositiveButton(R.string.passport_skip_register,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skipping registration ends this flow with RESULT_OK through
                        // finishOnResult.
                        finishOnResult(Activity.RESULT_OK);
                    }
                });

        dialog.show(getActivity().getFragmentManager(), "FindPassword");
    }
}
