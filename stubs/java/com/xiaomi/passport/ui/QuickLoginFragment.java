// Stand-in for the sign-in SDK's short sign-in screen for an account already known by id (the
// "userId" argument): its password, and a verification code when a second step is asked for.
package com.xiaomi.passport.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.MetaLoginData;
import com.xiaomi.passport.R;

public class QuickLoginFragment extends BaseFragment implements View.OnClickListener {

    protected View mForgetPwdView;
    protected EditText mPasswordView;
    protected EditText mVCodeView;
    protected String mCaptchaUrl;
    protected String mTitle;
    protected String mStep1Token;
    protected MetaLoginData mMetaLoginDataStep2;

    private TextView mTitleView;
    private Button mLoginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        mTitleView = new TextView(getActivity());
        mPasswordView = new EditText(getActivity());
        mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mVCodeView = new EditText(getActivity());
        mForgetPwdView = new TextView(getActivity());
        ((TextView) mForgetPwdView).setText(R.string.passport_forget_password);
        mForgetPwdView.setOnClickListener(this);
        mLoginButton = new Button(getActivity());
        mLoginButton.setText(R.string.passport_login);
        mLoginButton.setOnClickListener(this);
        for (View v : new View[] {mTitleView, mPasswordView, mVCodeView, mForgetPwdView, mLoginButton}) {
            root.addView(v);
        }
        return root;
    }

    /** The password stage, or the verification code stage once a second step was asked for. */
    protected void switchStage() {
        boolean step2 = mStep1Token != null;
        mPasswordView.setVisibility(step2 ? View.GONE : View.VISIBLE);
        mVCodeView.setVisibility(step2 ? View.VISIBLE : View.GONE);
        mTitleView.setText(mTitle);
    }

    protected void applyCaptchaUrl(String captchaUrl) {
        mCaptchaUrl = captchaUrl;
    }

    @Override
    public void onClick(View view) {
        String userId = getArguments() == null ? null : getArguments().getString("userId");
        if (view == mForgetPwdView) {
            GetBackPasswordExecutor.execute(getActivity());
        } else if (view == mLoginButton && mStep1Token == null) {
            loginByPassword(userId, mPasswordView.getText().toString(), null, null, mServiceId);
        } else if (view == mLoginButton) {
            loginByStep2(userId, mVCodeView.getText().toString(), false, mServiceId);
        }
    }

    protected void loginByPassword(String userId, String password, String captchaCode, String ick, String serviceId) {
    }

    protected void loginByStep2(String userId, String verifyCode, boolean trust, String serviceId) {
    }

    /** Hands the outcome to whoever asked for the sign-in. */
    protected void handleResponseIfNeeded(Bundle result) {
    }
}
