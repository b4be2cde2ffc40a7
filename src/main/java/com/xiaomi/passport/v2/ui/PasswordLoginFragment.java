/*
 * Builds the password login screen and connects its views to the fields and click handling of
 * PasswordLoginBaseFragment. onCreateView picks one of two layouts depending on mOnSetupGuide and
 * looks up each view by id in it. The fragment itself handles clicks on the captcha image, the
 * show-password toggle, the forgot-password link and the login button. The login button is also
 * tied to the license checkbox.
 */
package com.xiaomi.passport.v2.ui;

import android.os.Bundle;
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
import com.xiaomi.passport.ui.PassportGroupEditText;
import com.xiaomi.passport.ui.PasswordLoginBaseFragment;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;

public class PasswordLoginFragment extends PasswordLoginBaseFragment {

    private static final String TAG = "PasswordLoginFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // During the setup guide the provision layout is inflated, otherwise the standard one; the
        // same ids are looked up below in either case.
        View view = inflater.inflate(
                mOnSetupGuide ? R.layout.passport_miui_provision_password_login_fragment : R.layout.passport_password_login, container, false);

        mLoginPromptView = (TextView) view.findViewById(R.id.login_prompt);
        mAccountNameView = (PassportGroupEditText) view.findViewById(R.id.et_account_name);
        mAccountPwdView = (PassportGroupEditText) view.findViewById(R.id.et_account_password);
        mCaptchaCodeView = (EditText) view.findViewById(R.id.et_captcha_code);
        // The first/last grouped styling of the two input fields is applied only outside the setup
        // guide.
        if (!mOnSetupGuide) {
            mAccountNameView.setStyle(PassportGroupEditText.Style.FirstItem);
            mAccountPwdView.setStyle(PassportGroupEditText.Style.LastItem);
        }

        mCaptchaIckView = (ImageView) view.findViewById(R.id.et_captcha_image);
        mCaptchaIckView.setOnClickListener(this);
        mCaptchaLayoutView = view.findViewById(R.id.et_captcha_area);
        mShowPwdImageView = (ImageView) view.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        // Syncs the toggle image with the current mShowPassword value before the view is shown.
        updateShowPasswordState(mShowPassword);
        mForgotPasswordView = (TextView) view.findViewById(R.id.forgot_pwd);
        mForgotPasswordView.setOnClickListener(this);
        mLoginButton = (Button) view.findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(this);
        CheckBox mCheckBox = (CheckBox) view.findViewById(R.id.license);
        // Login stays enabled only while the license box is checked; unchecking it disables the
        // button.
        new UserLicenseUtils().initLoginCheckBox(getActivity(), mCheckBox, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mLoginButton.setEnabled(isChecked);
            }
        });
        setupMiuiProvisionSkipLoginBtn(view);
        return view;
    }

    @Override
    protected String getPageName() {
        // The page name is the class tag.
        return TAG;
    }
}
