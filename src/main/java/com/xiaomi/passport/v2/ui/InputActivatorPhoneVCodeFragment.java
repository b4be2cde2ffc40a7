/*
 * Login page for an activator phone using an SMS code. It shows the number from the
 * ActivatorPhoneInfo passed to newInstance and starts the resend countdown on the notice view at
 * once. The verify button builds phone-ticket login params from that info and the typed code, and
 * tapping the notice view requests a new code with the activator token and the service id. The
 * fragment must be built with newInstance, because onCreate reads the info from the arguments and
 * onCreateView reads its phone field.
 */
package com.xiaomi.passport.v2.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.ActivatorPhoneInfo;
import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.BaseFragment;

/**
 * 输入激活的号码的vCode的页面
 * <p>
 * - 输入vCode, 使用激活号码的ticket完成登录
 */
public class InputActivatorPhoneVCodeFragment extends PhoneLoginBaseFragment implements View.OnClickListener {

    private static final String TAG = "InputActivatorPhoneVCode";
    /**
     * Argument key under which newInstance stores the info and onCreate reads it back.
     */
    private static final String KEY_ACTIVATOR_PHONE_INFO = "activator_phone_info";

    private TextView mSendVCodeNoticeView;
    private EditText mInputVCodeView;

    private ActivatorPhoneInfo mActivatorPhoneInfo;

    @Override
    protected String getPageName() {
        return TAG;
    }

    /**
     * Copies the caller's arguments first so their keys survive, then adds the info, overwriting
     * any caller value under the same key. The login interface is set on the instance itself, not
     * stored in the bundle.
     */
    public static InputActivatorPhoneVCodeFragment newInstance(ActivatorPhoneInfo activatorPhoneInfo, Bundle arguments,
                                                               BaseFragment.OnLoginInterface onLoginInterface) {
        Bundle args = new Bundle();
        if (arguments != null) {
            args.putAll(arguments);
        }
        args.putParcelable(KEY_ACTIVATOR_PHONE_INFO, activatorPhoneInfo);
        InputActivatorPhoneVCodeFragment fragment = new InputActivatorPhoneVCodeFragment();
        fragment.setArguments(args);
        fragment.setOnLoginInterface(onLoginInterface);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivatorPhoneInfo = getArguments().getParcelable(KEY_ACTIVATOR_PHONE_INFO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.passport_input_phone_vcode, container, false);

        TextView verifySmsSendNotice = v.findViewById(R.id.sms_send_notice);
        // Puts the activator phone number into the prompt text with String.format.
        verifySmsSendNotice.setText(String.format(getString(R.string.passport_vcode_sms_send_prompt),
                mActivatorPhoneInfo.phone));

        mInputVCodeView = v.findViewById(R.id.ev_verify_code);
        mSendVCodeNoticeView = v.findViewById(R.id.get_vcode_notice);
        mSendVCodeNoticeView.setOnClickListener(this);

        Button verifyVCodeBtn = v.findViewById(R.id.btn_verify);
        verifyVCodeBtn.setText(R.string.passport_login);
        verifyVCodeBtn.setOnClickListener(this);
        CheckBox checkBox = v.findViewById(R.id.trust_device);
        // The trust-device option in the shared layout is hidden for this flow.
        checkBox.setVisibility(View.GONE);
        // 直接进入倒计时流程
        countDownGetVerifyCodeTime(mSendVCodeNoticeView);
        return v;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_verify) {
            startLogin();
        } else if (id == R.id.get_vcode_notice) {
            sendVerifyCode();
        }
    }


    private void startLogin() {
        // getVerifyCode returns null after flagging an empty field, and TextUtils.isEmpty treats
        // null as empty, so no login request is sent.
        String vCode = getVerifyCode();
        // 只用判断是否vCode为空
        if (!TextUtils.isEmpty(vCode)) {
            PhoneTicketLoginParams params = new PhoneTicketLoginParams.Builder()
                    .activatorPhoneTicket(mActivatorPhoneInfo, vCode)
                    .build();
            loginByPhone(params);
        }

    }

    private String getVerifyCode() {
        String verificationCode = mInputVCodeView.getText().toString();
        boolean cancel = false;

        // Check if the verification code is empty
        if (TextUtils.isEmpty(verificationCode)) {

            // Keeps the top and bottom padding as they are and sets the end padding to the width
            // of the code-request notice view. For example, a 200 px notice gives 200 px of end
            // padding.
            int paddingTop = mInputVCodeView.getPaddingTop();
            int paddingBottom = mInputVCodeView.getPaddingBottom();
            int end = mSendVCodeNoticeView.getWidth();

            mInputVCodeView.requestFocus();
            // setPaddingRelative and getPaddingStart exist only from API 17, so older versions set
            // the right padding through the left/right form instead.
            if (Build.VERSION.SDK_INT >= 17) {
                mInputVCodeView.setPaddingRelative(mInputVCodeView.getPaddingStart(), paddingTop, end, paddingBottom);
            } else {
                mInputVCodeView.setPadding(mInputVCodeView.getPaddingLeft(), paddingTop, end, paddingBottom);
            }
            mInputVCodeView.setError(getString(R.string.passport_error_empty_vcode));
            cancel = true;
        }

        // Cancel login or proceed with login actions
        if (cancel) {
            return null;
        }
        return verificationCode;
    }

    private void sendVerifyCode() {
        // Asks for a new code tied to the activator token and the base fragment's mServiceId, and
        // also passes the notice view to sendPhoneVerifyCode.
        SendPhoneTicketParams sendCodeParams = new SendPhoneTicketParams.Builder()
                .phoneHashActivatorToken(mActivatorPhoneInfo)
                .serviceId(mServiceId)
                .build();

        sendPhoneVerifyCode(sendCodeParams, mSendVCodeNoticeView);
    }
}
