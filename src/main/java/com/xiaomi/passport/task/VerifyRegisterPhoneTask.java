/*
 * Checks a phone number against the account service on the background thread and routes the user
 * by the number's registration status. doInBackground builds CheckRegPhoneParams from the
 * builder's phone, ticket, SIM and device data and stores the returned RegisterUserInfo in
 * mRegUserInfo. It maps each caught exception to a result code and records a failure statistic. On
 * the UI thread, onPostExecute reads that shared field for a success, records statistics, then
 * runs the caller's runnable for the status or replaces the screen with a matching fragment. A
 * restricted number gets its own blocking dialog, and other errors fall through to
 * RegisterRelatedTask's dialog handling.
 */
package com.xiaomi.passport.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.accountsdk.account.data.CheckRegPhoneParams;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.exception.InvalidPhoneOrTicketException;
import com.xiaomi.accountsdk.account.exception.UserRestrictedException;
import com.xiaomi.accountsdk.hasheddeviceidlib.HashedDeviceIdUtil;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.InputRegisterPasswordFragment;
import com.xiaomi.passport.ui.RegisteredNotRecycledPhoneLoginFragment;
import com.xiaomi.passport.ui.SimpleDialogFragment;
import com.xiaomi.passport.uicontroller.PhoneLoginController;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.PassportStatHelper;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.v2.ui.ProbablyRecyclePhoneFragment;

import java.io.IOException;

public class VerifyRegisterPhoneTask extends RegisterRelatedTask {

    private static final String TAG = "VerifyRegisterPhoneTask";

    /**
     * Local result code beyond the parent's 0..12 range; onPostExecute intercepts it before the
     * parent's default branch could map it to the unknown-error message.
     */
    private static final int ERROR_RESTRICTED = 101;

    private final String mRegPhoneNum;
    private final String mTicket;
    private final String mHashedSimId;
    private final String mVKey2;
    private final String mVKey2Nonce;

    private final boolean mIsUpLinkReg;
    private final boolean mOnSetupGuide;
    private final String mCallerPackageName;

    /**
     * Positive-button handler of the restricted-number dialog; stays null when the builder never
     * sets it.
     */
    private final DialogInterface.OnClickListener mOnChangePhoneRegClickListener;

    private final BaseFragment.OnLoginInterface mOnLoginInterface;

    /**
     * Optional per-status overrides; when one is null, the matching on...Phone method opens its
     * default fragment instead.
     */
    private onVerifySuccessRunnable mNotRegisteredPhoneRunnable;
    private onVerifySuccessRunnable mRegisteredNotRecycledPhoneRunnable;
    private onVerifySuccessRunnable mPossiblyRecycledPhoneRunnable;
    private final String mRegion;

    /**
     * Written by doInBackground and read by onPostExecute; AsyncTask orders these two calls, so no
     * locking is used.
     */
    private RegisterUserInfo mRegUserInfo = null;
    /**
     * Performs the network check. It can be replaced through setPhoneUserInfoHelper, but only
     * before execute, since doInBackground reads it.
     */
    PhoneLoginController.PhoneUserInfoHelper mPhoneUserInfoHelper;

    /**
     * The parent builder gets only the activity, so the parent's progress message, runnables and
     * failure callback are all null. As a result the default progress text is used and errors go
     * to showErrorDialog.
     */
    private VerifyRegisterPhoneTask(Builder builder) {
        super(new RegisterRelatedTask.Builder(builder.mActivity));
        mRegPhoneNum=builder.mRegPhoneNum;
        mTicket=builder.mTicket;
        mHashedSimId=builder.mHashedSimId;
        mVKey2=builder.mVKey2;
        mVKey2Nonce = builder.mVKey2Nonce;
        mIsUpLinkReg=builder.mIsUpLinkReg;
        mOnSetupGuide=builder.mOnSetupGuide;
        mCallerPackageName=builder.mPackageName;
        mOnChangePhoneRegClickListener=builder.mOnChangePhoneRegClickListener;
        mOnLoginInterface=builder.mOnLoginInterface;
        mRegion=builder.mRegion;
        mPossiblyRecycledPhoneRunnable = builder.mPossiblyRecycledPhoneRunnable;
        mNotRegisteredPhoneRunnable=builder.mNotRegisteredPhoneRunnable;
        mRegisteredNotRecycledPhoneRunnable=builder.mRegisteredNotRecycledPhoneRunnable;
        mPhoneUserInfoHelper = new PhoneLoginController.PhoneUserInfoHelper();
    }

    public void setPhoneUserInfoHelper(PhoneLoginController.PhoneUserInfoHelper phoneUserInfoHelper) {
        mPhoneUserInfoHelper = phoneUserInfoHelper;
    }

    /**
     * Passing null to the parent dismisses the progress dialog while skipping the parent's
     * dispatch, so success and restricted results are handled here; any other code goes to the
     * parent unchanged.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (result == null) {
            super.onPostExecute(result);
            return;
        }
        switch (result) {
            case RegisterRelatedTask.RESULT_OK:
                super.onPostExecute(null);
                // A status that matches none of the three branches causes nothing beyond the
                // dialog dismissal.
                RegisterUserInfo.RegisterStatus status = mRegUserInfo.status;
                if (status == RegisterUserInfo.RegisterStatus.STATUS_NOT_REGISTERED) {
                    PassportStatHelper.statPhoneRegisterCountEvent("not_registered_phone", mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
                    // A not-registered number also counts a visit to the password page, keyed by
                    // up-link or down-link registration.
                    PassportStatHelper.statPhoneRegisterCountEvent((mIsUpLinkReg ? "upLink_visit_password_page" : "downLink_visit_password_page"), mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
                    onNotRegisterPhone();
                } else if (status == RegisterUserInfo.RegisterStatus.STATUS_USED_POSSIBLY_RECYCLED) {
                    PassportStatHelper.statPhoneRegisterCountEvent("registered_possibly_recycled_phone", mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
                    onPossiblyRecycledPhone();
                } else if (status == RegisterUserInfo.RegisterStatus.STATUS_REGISTERED_NOT_RECYCLED) {
                    PassportStatHelper.statPhoneRegisterCountEvent("registered_not_recycled_phone", mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
                    onRegisteredNotRecycledPhone();
                }
                break;
            case ERROR_RESTRICTED:
                super.onPostExecute(null);
                PassportStatHelper.statPhoneRegisterCountEvent("reg_restricted_phone", mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
                showRestrictedRegDialog();
                break;
            default:
                super.onPostExecute(result);
                break;
        }
    }

    /**
     * Not cancelable, so the change-number button, which runs mOnChangePhoneRegClickListener, is
     * the only way out. This dialog uses plain show, unlike the state-loss variant in the parent.
     */
    private void showRestrictedRegDialog() {
        // style 1: alert dialog
        SimpleDialogFragment fragment = new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
                .setTitle(mActivity.getString(R.string.passport_reg_failed))
                .setMessage(mActivity.getString(R.string.passport_register_restricted))
                .setCancelable(false)
                .create();
        fragment.setPositiveButton(R.string.passport_change_phone_number,
                mOnChangePhoneRegClickListener);
        fragment.show(mActivity.getFragmentManager(), "Register restricted");
    }

    /**
     * Without a runnable, it builds phone-plus-ticket-token register params from the verified info
     * and opens InputRegisterPasswordFragment in place of the current screen.
     */
    private void onNotRegisterPhone() {
        if (mNotRegisteredPhoneRunnable != null) {
            mNotRegisteredPhoneRunnable.run(mRegUserInfo);
        } else {
            PhoneTokenRegisterParams params = new PhoneTokenRegisterParams.Builder()
                    .phoneTicketToken(mRegPhoneNum, mRegUserInfo.ticketToken).build();

            // The activity intent's extras carry the region under extra_build_region_info into the
            // new fragment; each of the three status handlers repeats this step.
            Bundle extras = mActivity.getIntent().getExtras();
            extras.putString("extra_build_region_info", mRegion);
            InputRegisterPasswordFragment fragment = InputRegisterPasswordFragment.newInstance(mRegUserInfo.phone,
                    params, extras, mOnLoginInterface);
            SysHelper.replaceToFragment(mActivity, fragment, false);
        }

    }

    /**
     * Without a runnable, it opens RegisteredNotRecycledPhoneLoginFragment with the entered number
     * and the verified info.
     */
    private void onRegisteredNotRecycledPhone() {
        if (mRegisteredNotRecycledPhoneRunnable != null) {
            mRegisteredNotRecycledPhoneRunnable.run(mRegUserInfo);
        } else {
            Bundle extras = mActivity.getIntent().getExtras();
            extras.putString("extra_build_region_info", mRegion);
            RegisteredNotRecycledPhoneLoginFragment fragment = RegisteredNotRecycledPhoneLoginFragment.newInstance(mRegPhoneNum, mRegUserInfo,
                    true,extras, mOnLoginInterface);
            SysHelper.replaceToFragment(mActivity, fragment, false);
        }

    }

    /**
     * Without a runnable, it opens ProbablyRecyclePhoneFragment, which also receives the up-link
     * flag.
     */
    private void onPossiblyRecycledPhone() {
        if (mPossiblyRecycledPhoneRunnable != null) {
            mPossiblyRecycledPhoneRunnable.run(mRegUserInfo);
        } else {
            Bundle extras = mActivity.getIntent().getExtras();
            extras.putString("extra_build_region_info", mRegion);
            ProbablyRecyclePhoneFragment fragment = ProbablyRecyclePhoneFragment.newInstance(mRegUserInfo,
                    mRegPhoneNum,mIsUpLinkReg,extras, mOnLoginInterface);
            SysHelper.replaceToFragment(mActivity, fragment, false);
        }

    }

    /**
     * Protected so subclasses can change the success statistic; it is reached only after
     * checkRegisterPhone returns without throwing.
     */
    protected void statSucceedToVerifyPhone() {
        PassportStatHelper.statPhoneRegisterCountEvent(mIsUpLinkReg
                        ? "up_verify_phone_success" : "down_verify_phone_success",
                mIsUpLinkReg, mOnSetupGuide, mCallerPackageName);
    }

    /**
     * Returns RESULT_OK unless one of the listed exceptions is caught. Each catch sets both the
     * code and a statistics key, and the key is reported once after the try; other exceptions are
     * not caught here.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        String statKey = null;
        int result = RegisterRelatedTask.RESULT_OK;
        try {
            // Every builder value goes into the check as set, and unset ones are null. The device
            // ID is computed here, on the background thread, from the application context.
            CheckRegPhoneParams checkRegPhoneParams = new CheckRegPhoneParams.Builder()
                    .phoneTicket(mRegPhoneNum, mTicket)
                    .activatedPhone(mHashedSimId, mVKey2,mVKey2Nonce)
                    .deviceId(new HashedDeviceIdUtil(mActivity.getApplicationContext()).
                            getHashedDeviceIdNoThrow())
                    .region(mRegion)
                    .application(mActivity.getApplication())
                    .build();
            mRegUserInfo = mPhoneUserInfoHelper.checkRegisterPhone(checkRegPhoneParams);
            // The avatar is downloaded on this background thread, and only when the response
            // carries an address.
            if (mRegUserInfo.getAvartarAddress() != null) {
                AccountHelper.downloadAvatarImage(mActivity, mRegUserInfo.getUserId(), mRegUserInfo.getAvartarAddress());
            }

            statSucceedToVerifyPhone();
        }
        catch (IOException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            statKey = "network_error";
            result = ERROR_NETWORK;
        }
        catch (AccessDeniedException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            statKey = "access_denied";
            result = ERROR_UNKNOWN;
        }
        catch (AuthenticationFailureException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            statKey = "authentication_failure";
            result = ERROR_UNKNOWN;
        }
        catch (InvalidResponseException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            statKey = "server_error";
            result = ERROR_SERVER;
        }
        catch (InvalidPhoneOrTicketException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            if (TextUtils.isEmpty(mTicket)) {
                result = ERROR_PHONE_ERROR;
                statKey = "invalid_phone";
            } else {
                result = ERROR_VERIFY_CODE;
                statKey = "invalid_verify_code";
            }
        }
        catch (UserRestrictedException e) {
            Log.e(TAG, "VerifyCodeTask", e);
            statKey = "restricted";
            result = ERROR_RESTRICTED;
        }
        // The key is null only on success, so each failure records exactly one reason event.
        if (statKey != null) {
            PassportStatHelper.statVerifyPhoneFailureReasonCountEvent(statKey);
        }
        return result;
    }



    /**
     * The activity, up-link flag, setup-guide flag and caller package are fixed at construction
     * and feed every statistic. The remaining fields are optional and stay null when unset.
     */
    public static class Builder {
        private final Activity mActivity;

        private String mRegPhoneNum;
        private String mTicket;
        private String mHashedSimId;
        private String mVKey2;
        private String mVKey2Nonce;

        private final boolean mIsUpLinkReg;
        private final boolean mOnSetupGuide;
        private final String mPackageName;

        private onVerifySuccessRunnable mNotRegisteredPhoneRunnable;
        private onVerifySuccessRunnable mRegisteredNotRecycledPhoneRunnable;
        private onVerifySuccessRunnable mPossiblyRecycledPhoneRunnable;
        private DialogInterface.OnClickListener mOnChangePhoneRegClickListener;

        private BaseFragment.OnLoginInterface mOnLoginInterface;
        private String mRegion;

        public Builder(Activity activity, boolean isUpLinkReg,boolean onSetupGuide, String packageName) {
            mActivity=activity;
            mIsUpLinkReg=isUpLinkReg;
            mOnSetupGuide=onSetupGuide;
            mPackageName=packageName;
        }

        public Builder setRegPhoneNum(String regPhoneNum) {
            mRegPhoneNum = regPhoneNum;
            return this;
        }

        public Builder setPhoneTicket(String ticket) {
            mTicket = ticket;
            return this;
        }

        public Builder setHashedSimId(String hashedSimId) {
            mHashedSimId = hashedSimId;
            return this;
        }
        public Builder setVKey2(String vKey2) {
            mVKey2 = vKey2;
            return this;
        }

        public Builder setVKey2Nonce(String nonce) {
            mVKey2Nonce = nonce;
            return this;
        }

        public Builder setNotRegisteredPhoneRunnable(onVerifySuccessRunnable runnable) {
            mNotRegisteredPhoneRunnable = runnable;
            return this;
        }

        public Builder setRegisteredNotRecycledPhoneRunnable(onVerifySuccessRunnable runnable) {
            mRegisteredNotRecycledPhoneRunnable = runnable;
            return this;
        }

        public Builder setPossiblyRecycledPhoneRunnable(onVerifySuccessRunnable runnable) {
            mPossiblyRecycledPhoneRunnable = runnable;
            return this;
        }

        public Builder setOnClickChangePhoneListenerIfPhoneRestricted(DialogInterface.OnClickListener onChangePhoneRegClickListener) {
            mOnChangePhoneRegClickListener = onChangePhoneRegClickListener;
            return this;
        }

        public Builder setOnLoginInterface(BaseFragment.OnLoginInterface onLoginInterface) {
            mOnLoginInterface = onLoginInterface;
            return this;
        }

        public Builder setRegion(String region) {
            mRegion = region;
            return this;
        }

        public VerifyRegisterPhoneTask build() {
            return new VerifyRegisterPhoneTask(this);
        }
    }

    /**
     * Receives the verified user info on the UI thread after a successful check whose status
     * matched.
     */
    public interface onVerifySuccessRunnable {
        void run(RegisterUserInfo regUserInfo);
    }


}
