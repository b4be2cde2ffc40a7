/*
 * Shows a password login screen for an existing account found for an entered phone number, with a
 * link to reset that account's password. newInstance packs the user id, user name, ticket token,
 * phone and uplink flag into the arguments, onCreate reads them back, and onCreateView binds the
 * inherited login, password, captcha and forgot-password views. A login tap is validated in
 * checkLoginParamsAndStartLogin, then handed to loginByPassword with the user id as the account.
 * Forgot password writes user id and ticket token cookies, opens an identity check under request
 * code 256, and on success onActivityResult starts the reset-password registration activity.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.NotificationAuthResult;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.passport.R;
import com.xiaomi.passport.utils.AuthenticatorUtil;
import com.xiaomi.passport.utils.SysHelper;

public class RegisteredNotRecycledPhoneLoginFragment extends PasswordLoginBaseFragment {
    private static final String TAG = "RegisteredNotRecycledPhoneLoginFragment";

    private String mUserId;
    private String mUserName;
    private String mPhoneNum;
    private boolean mShowPassword = false;
    private boolean mIsUpLinkReg;

    @Override
    protected String getPageName() {
        return "RegisteredNotRecycledPhoneLoginFragment";
    }

    /**
     * Entries from b are copied first, so the keys put below replace any same-named keys that b
     * carries; userInfo must be non-null.
     */
    public static RegisteredNotRecycledPhoneLoginFragment newInstance(String inputPhoneNum,
            RegisterUserInfo userInfo, boolean isUpLinkReg, Bundle b, OnLoginInterface onLoginInterface) {
        Bundle extras = new Bundle();
        if (b != null) {
            extras.putAll(b);
        }
        extras.putString("extra_user_id", userInfo.userId);
        extras.putString("extra_username", userInfo.userName);
        extras.putString("extra_ticket_token", userInfo.ticketToken);
        extras.putString("extra_phone", inputPhoneNum);
        extras.putBoolean("extra_is_uplink_reg", isUpLinkReg);
        RegisteredNotRecycledPhoneLoginFragment fragment = new RegisteredNotRecycledPhoneLoginFragment();
        fragment.setArguments(extras);
        fragment.setOnLoginInterface(onLoginInterface);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mUserId = bundle.getString("extra_user_id");
            mUserName = bundle.getString("extra_username");
            mPhoneNum = bundle.getString("extra_phone");
            // Stays false when no arguments are set, which only changes how the forgot-password
            // tap is counted.
            mIsUpLinkReg = bundle.getBoolean("extra_is_uplink_reg");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setup-guide flag picks between two layouts, and both must contain every view id
        // looked up below.
        View view = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_registered_not_recycle_phone_login :
                R.layout.passport_registered_not_recycle_phone_login, container, false);

        mLoginButton = (Button) view.findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(this);

        mForgotPasswordView = (TextView) view.findViewById(R.id.forgot_pwd);
        mForgotPasswordView.setOnClickListener(this);

        mAccountPwdView = (PassportGroupEditText) view.findViewById(R.id.et_account_password);
        if (!mOnSetupGuide) {
            // The single-item style is applied only outside the setup guide; the setup-guide
            // layout keeps its own style.
            mAccountPwdView.setStyle(PassportGroupEditText.Style.SingleItem);
        }

        mShowPwdImageView = (ImageView) view.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        // Starts with the password hidden, since mShowPassword is false when the view is built.
        updateShowPasswordState(mShowPassword);

        mCaptchaCodeView = (EditText) view.findViewById(R.id.et_captcha_code);
        mCaptchaIckView = (ImageView) view.findViewById(R.id.et_captcha_image);
        mCaptchaIckView.setOnClickListener(this);
        mCaptchaLayoutView = view.findViewById(R.id.et_captcha_area);

        TextView userIdView = (TextView) view.findViewById(R.id.phone_summary);
        userIdView.setText(getString(R.string.passport_registered_phone_user_ID, mUserId));

        TextView userNameView = (TextView) view.findViewById(R.id.phone_title);
        userNameView.setText(getString(R.string.passport_registered_phone_user_name, mUserName));

        ImageView avatarView = (ImageView) view.findViewById(R.id.phone_icon);
        avatarView.setImageBitmap(SysHelper.getAvatarBitmap(getActivity(), mUserId));
        return view;
    }

    @Override
    protected void checkLoginParamsAndStartLogin() {
        String pwd = mAccountPwdView.getText().toString();
        String captchaCode = null;

        // The captcha text is read only while its input is visible; otherwise null is passed on as
        // the captcha code.
        if (mCaptchaCodeView.getVisibility() == View.VISIBLE) {
            captchaCode = mCaptchaCodeView.getText().toString();
        }
        // Checks run in order: an empty password is reported first, and the captcha is checked
        // only when its area is shown, so at most one error shows per tap.
        if (TextUtils.isEmpty(pwd)) {
            mAccountPwdView.setError(getString(R.string.passport_error_empty_pwd));
        } else if (mCaptchaLayoutView.getVisibility() == View.VISIBLE && TextUtils.isEmpty(captchaCode)) {
            mCaptchaCodeView.setError(getString(R.string.passport_error_empty_captcha_code));
        } else {
            // The user id stands in as the account name, so the user never types an account here.
            loginByPassword(mUserId, pwd, captchaCode, mIck, mServiceId);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mForgotPasswordView) {
            statPhoneRegisterCountEvent("click_forgot_password_btn", mIsUpLinkReg);
            onForgotPassword();
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void statClickLoginBtnCount() {
        super.statClickLoginBtnCount();
        statPasswordLoginCountEvent("login_by_registered_not_recycled_phone");
        statAddAccountCountEvent("login_by_registered_not_recycled_phone");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful return from the identity check started by onForgotPassword
        // with request code 256.
        if (requestCode == 256 && resultCode == Activity.RESULT_OK) {
            NotificationAuthResult result = data.getParcelableExtra("notification_auth_end");
            if (result != null) {
                String userId = result.userId;
                String identityAuthToken = result.serviceToken;
                String identityPostHint = result.pSecurity_ph;
                String identitySlh = result.pSecurity_slh;
                // The reset screen opens only when all four values in the result are non-empty;
                // otherwise the result is dropped and nothing happens.
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(identityAuthToken) && !TextUtils
                        .isEmpty(identityPostHint) && !TextUtils.isEmpty(identitySlh)) {
                    Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_REG");
                    Bundle extras = InputRegisterPasswordFragment.getResetPasswordExtras(
                            userId,
                            mTicketToken,
                            identityAuthToken,
                            identityPostHint,
                            identitySlh, getArguments());
                    intent.putExtras(extras);
                    // Pinning the package makes the registration action resolve only within this
                    // app.
                    intent.setPackage(getActivity().getPackageName());
                    startActivityForResult(intent, 16);
                }
            }
        }
    }

    @Override
    protected void statPasswordLoginSuccessCount() {
        super.statPasswordLoginSuccessCount();
        statPasswordLoginCountEvent("login_success_by_registered_not_recycled_phone");
    }

    private void onForgotPassword() {

        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieMgr = CookieManager.getInstance();
        // All cookies are cleared before the two below are set, so the identity page sees only
        // this account's user id and ticket token.
        cookieMgr.removeAllCookie();
        cookieMgr.setCookie(XMPassport.URLs.URL_ACCOUNT_BASE, getCookie("userId", mUserId));
        cookieMgr.setCookie(XMPassport.URLs.URL_ACCOUNT_BASE, getCookie("ticketToken", mTicketToken));
        CookieSyncManager.getInstance().sync();

        // The reset page address carries the entered phone number as its user parameter, and the
        // result comes back to onActivityResult under request code 256.
        Intent identifyIntent = AuthenticatorUtil.getNotificationIntent(getActivity(),
                "https://account.xiaomi.com/pass/auth/resetPassword?user=" + mPhoneNum,
                mServiceId, false, null,
                mOnSetupGuide);
        startActivityForResult(identifyIntent, 256);
    }

    /**
     * Builds a cookie scoped to the account domain at the root path, for example name "userId" and
     * value "123" give "userId=123; domain = account.xiaomi.com; path=/"; a null name or value
     * returns null instead.
     */
    private String getCookie(String name, String value) {
        if (name == null || value == null) {
            return null;
        }
        return name + "=" + value + "; domain = account.xiaomi.com; path=/";
    }
}
