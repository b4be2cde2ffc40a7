/*
 * Base for phone-number login screens that take a number with a country code, request an SMS
 * verification code and, when asked, a captcha; subclasses do the requests through
 * downLoadCaptchaIck, sendPhoneVCode and onReceivedSmsCode. A click on the send notice validates
 * the number, and the captcha when its area is visible, then calls sendPhoneVCode. The subclass
 * reports success through onVCodeSentSuccess, which starts a short auto-read dialog, a doubling
 * resend cooldown and an SMS receiver. A received SMS fills an empty code field and is handed to
 * onReceivedSmsCode. onPause unregisters the receiver and ends both timers, and onDestroy cancels
 * any captcha download.
 */
package com.xiaomi.passport.v2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.R;
import com.xiaomi.passport.task.DownloadCaptchaTask;
import com.xiaomi.passport.ui.SimpleDialogFragment;
import com.xiaomi.passport.utils.AccountSmsVerifyCodeReceiver;
import com.xiaomi.passport.utils.PhoneNumUtil;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

import java.util.Locale;

public abstract class PhoneTicketBaseFragment extends PhoneLoginBaseFragment implements View.OnClickListener {
    /**
     * Request code for the area-code picker, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_PHONE_REGION_ISO = 0;
    private TextView mPhoneIsoView;
    private EditText mInputPhoneView;
    private EditText mInputVCodeView;
    private TextView mSendVCodeNoticeView;

    private View mCaptchaLayoutView;
    private EditText mInputCaptchaCodeView;
    private ImageView mCaptchaIckView;
    /**
     * Region data used both for the displayed "+code" prefix and by PhoneNumUtil.checkNumber;
     * replaced by refreshPhoneISOView and initLine1PhoneNum.
     */
    private PhoneNumUtil.CountryPhoneNumData mCountryPhoneNumData;
    /**
     * Non-null exactly while a receiver is registered by onVCodeSentSuccess; it is nulled after
     * unregistering so it is never unregistered twice.
     */
    private AccountSmsVerifyCodeReceiver mSmsReceiver;
    private CountDownTimer mSendVCodeCountDownTimer;
    private CountDownTimer mAutoReadSmsCountDownTimer;
    /**
     * Doubled before each use, so the first resend cooldown is 60 s, then 120 s, then 240 s; it is
     * never reset for the life of this fragment.
     */
    private long millisCountDownGetVerifyCode = 30 * 1000L;
    private DownloadCaptchaTask mDownloadCaptchaTask;
    /**
     * Captcha identifier from the last successful download, sent along with the next code request;
     * stays null until one arrives.
     */
    private String mCaptchaIck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Country data is loaded before the view lookups below resolve any region.
        PhoneNumUtil.initializeCountryPhoneData(getActivity().getApplicationContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPhoneIsoView = (TextView) view.findViewById(R.id.phone_region_iso);
        if (mPhoneIsoView != null) {
            mPhoneIsoView.setOnClickListener(this);
            // A null ISO selects the default region.
            refreshPhoneISOView(null);
        }

        mInputPhoneView = (EditText) view.findViewById(R.id.input_phone_num);
        if (mInputVCodeView != null) {
            mInputPhoneView.requestFocus();
        }
        mInputVCodeView = (EditText) view.findViewById(R.id.ev_verify_code);
        mSendVCodeNoticeView = (TextView) view.findViewById(R.id.send_vcode_notice);
        mSendVCodeNoticeView.setOnClickListener(this);

        mCaptchaLayoutView = view.findViewById(R.id.et_captcha_area);
        mInputCaptchaCodeView = (EditText) view.findViewById(R.id.et_captcha_code);
        mCaptchaIckView = (ImageView) view.findViewById(R.id.et_captcha_image);
        if (mCaptchaIckView != null) {
            mCaptchaIckView.setOnClickListener(this);
        }
        // Can override the default region and prefill the number from the device's own line
        // number.
        initLine1PhoneNum();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick changes the region; a cancelled picker keeps the current one.
        if (requestCode == REQUEST_CODE_PHONE_REGION_ISO && Activity.RESULT_OK == resultCode) {
            String countryISO = data.getStringExtra("country_iso");
            refreshPhoneISOView(countryISO);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.phone_region_iso) {
            // Opens the area-code picker inside this app's package and forwards the setup-guide
            // flag as extra_show_skip_login.
            Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_AREA_CODE");
            intent.putExtra("extra_show_skip_login", mOnSetupGuide);
            intent.setPackage(getActivity().getPackageName());
            startActivityForResult(intent, REQUEST_CODE_PHONE_REGION_ISO);
        } else if (id == R.id.send_vcode_notice) {
            onSendVCodeViewClicked();
        } else if (id == R.id.et_captcha_image) {
            downLoadCaptchaIck();
        }
    }

    protected abstract void downLoadCaptchaIck();

    /**
     * getPhoneNumber already shows an error and returns null for an empty or invalid number, so
     * nothing is sent then. While the captcha area is visible, an empty captcha also stops the
     * send; otherwise captcha stays null.
     */
    private void onSendVCodeViewClicked() {
        String phone = getPhoneNumber();
        if (!TextUtils.isEmpty(phone)) {
            String captcha = null;
            if (mCaptchaLayoutView.getVisibility() == View.VISIBLE) {
                captcha = mInputCaptchaCodeView.getText().toString();
                if (TextUtils.isEmpty(captcha)) {
                    mInputCaptchaCodeView.requestFocus();
                    mInputCaptchaCodeView.setError(getString(R.string.passport_error_empty_captcha_code));
                    return;
                }
            }
            // clear input vcode
            mInputVCodeView.setText(null);
            mInputVCodeView.requestFocus();
            // mCaptchaIck is null unless a captcha has been downloaded.
            sendPhoneVCode(phone, captcha, mCaptchaIck);
        }
    }

    protected abstract void sendPhoneVCode(String phone, String captcha, String captchaIck);

    @Override
    public void onResume() {
        super.onResume();

        SysHelper.displaySoftInputIfNeed(getActivity(), mInputPhoneView, true);
    }

    @Override
    public void onPause() {
        // Drops the receiver registered by onVCodeSentSuccess so SMS are not read while the screen
        // is paused.
        if (mSmsReceiver != null) {
            getActivity().unregisterReceiver(mSmsReceiver);
            mSmsReceiver = null;
        }

        // Both cancel helpers also run onFinish, so the auto-read dialog is dismissed and the send
        // notice is re-enabled with its re-get text instead of staying mid-count.
        cancelCountDownAutoReadSmsTimer();
        cancelCountDownSendVCodeTimer();

        SysHelper.displaySoftInputIfNeed(getActivity(), mInputPhoneView, false);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mDownloadCaptchaTask != null) {
            // Stops a captcha download still in flight once the fragment is destroyed.
            mDownloadCaptchaTask.cancel(true);
            mDownloadCaptchaTask = null;
        }

        super.onDestroy();
    }

    /**
     * An empty or null ISO falls back to Locale.CHINA.getCountry(), i.e. "CN"; the label shows "+"
     * followed by that region's country code.
     */
    private void refreshPhoneISOView(String countryISO) {
        mCountryPhoneNumData = PhoneNumUtil.getCounrtyPhoneDataFromIso(
                TextUtils.isEmpty(countryISO) ? Locale.CHINA.getCountry() : countryISO);
        mPhoneIsoView.setText("+" + mCountryPhoneNumData.countryCode);
    }

    /**
     * Reads the SIM's line-1 number; a SecurityException is logged and treated like no number.
     */
    private void initLine1PhoneNum() {
        TelephonyManager tm = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
        String line1Num = null;

        try {
            line1Num = tm.getLine1Number();
        } catch (SecurityException e) {
            AccountLog.w(getPageName(), e);
        }

        if (!TextUtils.isEmpty(line1Num)) {
            String countryISO = PhoneNumUtil.getCountryISOFromPhoneNum(line1Num);
            mCountryPhoneNumData = PhoneNumUtil.getCounrtyPhoneDataFromIso(countryISO);
            // The field is prefilled only when a region was found for the number.
            if (mCountryPhoneNumData != null) {
                String phoneNumSuffix = line1Num;
                // For international form the "+" and the country code digits are cut off: with a
                // two-digit code, substring(3) keeps the local part. Numbers without "+" are used
                // unchanged.
                if (line1Num.startsWith("+")) {
                    phoneNumSuffix = line1Num.substring(1 + mCountryPhoneNumData.countryCode.length());
                }
                refreshPhoneISOView(countryISO);
                mInputPhoneView.setText(phoneNumSuffix);
                // Puts the cursor after the prefilled digits.
                mInputPhoneView.setSelection(phoneNumSuffix.length());
            }
        }
    }

    /**
     * Returns the number normalized by checkNumber, or null after focusing the field and setting
     * an error, so callers only check for null. The SMS listener calls it too, so an invalid
     * number shows its error there as well.
     */
    protected String getPhoneNumber() {
        String phoneNum = mInputPhoneView.getText().toString();

        if (TextUtils.isEmpty(phoneNum)) {
            mInputPhoneView.requestFocus();
            mInputPhoneView.setError(getString(R.string.passport_error_empty_phone_num));

            phoneNum = null;
        } else {
            phoneNum = PhoneNumUtil.checkNumber(phoneNum, mCountryPhoneNumData);
            if (TextUtils.isEmpty(phoneNum)) {
                mInputPhoneView.requestFocus();
                mInputPhoneView.setError(getString(R.string.passport_error_invalid_phone_num));

                phoneNum = null;
            }
        }
        return phoneNum;
    }

    /**
     * Returns the typed code, or null after showing an error on the field when it is empty.
     */
    protected String getPhoneVCode() {
        String phoneVCode = mInputVCodeView.getText().toString();

        if (TextUtils.isEmpty(phoneVCode)) {
            int paddingTop = mInputVCodeView.getPaddingTop();
            int paddingBottom = mInputVCodeView.getPaddingBottom();
            // Reserves the send notice's current width at the field's end before the error is
            // shown.
            int paddingRight = mSendVCodeNoticeView.getWidth();
            mInputVCodeView.requestFocus();
            // Relative padding exists only from API 17; older releases get absolute left/right
            // padding instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mInputVCodeView.setPaddingRelative(mInputVCodeView.getPaddingStart(),
                        paddingTop, paddingRight, paddingBottom);
            } else {
                mInputVCodeView.setPadding(mInputVCodeView.getPaddingLeft(), paddingTop, paddingRight, paddingBottom);
            }
            mInputVCodeView.setError(getString(R.string.passport_error_empty_vcode));

            phoneVCode = null;
        }
        return phoneVCode;
    }

    private void countDownAutoReadSmsTimer() {
        // Shows a non-cancelable progress dialog for 4 s while waiting for the SMS; onTick does
        // nothing and only onFinish matters.
        final SimpleDialogFragment countDownProgressDialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(2)
                .setMessage(getString(R.string.passport_trying_read_verify_code_sms))
                .setCancelable(false).create();
        countDownProgressDialog.show(getFragmentManager(), "autoReadSmsProgress");
        mAutoReadSmsCountDownTimer = new CountDownTimer(4 * 1000L, 1 * 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Dismisses only while the dialog's activity exists and is not finishing, using
                // the state-loss variant since the timer can fire after state is saved.
                if (countDownProgressDialog != null &&
                        countDownProgressDialog.getActivity() != null && !countDownProgressDialog.getActivity().isFinishing()) {
                    countDownProgressDialog.dismissAllowingStateLoss();
                }
                mAutoReadSmsCountDownTimer = null;
            }
        };
        mAutoReadSmsCountDownTimer.start();
    }

    private void cancelCountDownAutoReadSmsTimer() {
        if (mAutoReadSmsCountDownTimer != null) {
            mAutoReadSmsCountDownTimer.cancel();
            // CountDownTimer.cancel does not call onFinish, so it is called here to dismiss the
            // dialog or restore the send notice.
            mAutoReadSmsCountDownTimer.onFinish();
            mAutoReadSmsCountDownTimer = null;
        }
    }

    protected void countDownGetVerifyCodeTime() {
        // The notice stays disabled for the whole cooldown; e.g. at 60000 ms it shows "(60)" and
        // counts down once per second until onFinish re-enables it.
        mSendVCodeNoticeView.setEnabled(false);
        millisCountDownGetVerifyCode *= 2;
        mSendVCodeCountDownTimer = new CountDownTimer(millisCountDownGetVerifyCode, 1 * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                mSendVCodeNoticeView.setText(getString(R.string.passport_getting_verify_code)
                        + " (" + (millisUntilFinished / 1000) + ")");
            }

            @Override
            public void onFinish() {
                mSendVCodeNoticeView.setText(getString(R.string.passport_re_get_verify_code));
                mSendVCodeNoticeView.setEnabled(true);
                mSendVCodeCountDownTimer = null;
            }
        };
        mSendVCodeCountDownTimer.start();
    }

    private void cancelCountDownSendVCodeTimer() {
        if (mSendVCodeCountDownTimer != null) {
            mSendVCodeCountDownTimer.cancel();
            mSendVCodeCountDownTimer.onFinish();
            mSendVCodeCountDownTimer = null;
        }
    }

    /**
     * Receives codes parsed by AccountSmsVerifyCodeReceiver after onVCodeSentSuccess registers it.
     */
    private class SmsVerifyCodeListener implements AccountSmsVerifyCodeReceiver.SmsVerifyCodeMessageListener {

        @Override
        public void onReceived(String smsBodyText, String verifyCode) {
            String currentVCode = mInputVCodeView.getText().toString();
            String phoneNum = getPhoneNumber();
            // Fills the code only if the user has not typed one and the number is still valid;
            // either way the auto-read dialog is closed below.
            if (TextUtils.isEmpty(currentVCode) && !TextUtils.isEmpty(phoneNum)) {
                mInputVCodeView.setText(verifyCode);
                onReceivedSmsCode(verifyCode);
            }
            cancelCountDownAutoReadSmsTimer();
        }
    }

    protected abstract void onReceivedSmsCode(String verifyCode);

    /**
     * To be called once the code request succeeds: starts the auto-read dialog, then the resend
     * cooldown, then listens for incoming SMS.
     */
    protected void onVCodeSentSuccess() {
        countDownAutoReadSmsTimer();
        countDownGetVerifyCodeTime();
        IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Any earlier receiver is unregistered first, so at most one is registered at a time.
        if (mSmsReceiver != null) {
            getActivity().unregisterReceiver(mSmsReceiver);
        }
        mSmsReceiver = new AccountSmsVerifyCodeReceiver(new SmsVerifyCodeListener());
        getActivity().registerReceiver(mSmsReceiver, smsFilter);
    }

    protected void downloadCaptchaCodeAndRefreshViews(String uri) {
        // With the captcha area visible, every later send requires a captcha (see
        // onSendVCodeViewClicked); the typed code is also cleared.
        mCaptchaLayoutView.setVisibility(View.VISIBLE);
        // clear vcode text
        mInputVCodeView.setText(null);

        DownloadCaptchaTask.Builder builder = new DownloadCaptchaTask.Builder();
        mDownloadCaptchaTask = builder.setCaptchaUrl(uri)
                .setOnPostExecuteRunnable(new DownloadCaptchaTask.OnPostExecuteRunnable() {
                    @Override
                    public void run(Pair<Bitmap, String> result) {
                        // A null result leaves the previous image and mCaptchaIck in place.
                        if (result != null) {
                            mCaptchaIckView.setImageBitmap(result.first);
                            mCaptchaIck = result.second;
                        }

                    }
                }).build();
        mDownloadCaptchaTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    /**
     * Shows a dialog with the account's name, number and avatar, a message built from an HTML
     * string containing the phone, and caller-chosen button labels and listeners.
     */
    protected void confirmIsYourAccount(String phone, RegisterUserInfo registerUserInfo,
                                        int positiveButtonId, DialogInterface.OnClickListener yesListener,
                                        int negativeButtonId, DialogInterface.OnClickListener noListener) {
        Activity activity = getActivity();
        View view = LayoutInflater.from(activity).inflate(R.layout.passport_account_title, null);

        initUserInfo(view, registerUserInfo);

        new AlertDialog.Builder(activity).setTitle(R.string.passport_recycle_account_prompt)
                .setView(view)
                .setMessage(Html.fromHtml(getString(R.string.passport_confirm_recycle_account_msg, phone)))
                .setPositiveButton(positiveButtonId, yesListener)
                .setNegativeButton(negativeButtonId, noListener).create().show();
    }

    private void initUserInfo(View contentView, RegisterUserInfo registerUserInfo) {
        // With no view or no user info the layout stays unfilled.
        if (contentView == null || registerUserInfo == null) {
            return;
        }

        ImageView avatar = (ImageView) contentView.findViewById(R.id.phone_icon);
        TextView phoneAccount = (TextView) contentView.findViewById(R.id.phone_title);
        TextView phoneNumber = (TextView) contentView.findViewById(R.id.phone_summary);
        // Falls back to the masked user id when no user name is set.
        String userName = TextUtils.isEmpty(registerUserInfo.userName) ? registerUserInfo.maskedUserId : registerUserInfo.userName;
        phoneAccount.setText(getString(R.string.passport_registered_phone_user_name, userName));
        phoneNumber.setText(getString(R.string.passport_registered_phone_num, registerUserInfo.phone));
        downloadUserAvatarAndRefresh(avatar, registerUserInfo.avatarAddress, getResources());
    }
}
