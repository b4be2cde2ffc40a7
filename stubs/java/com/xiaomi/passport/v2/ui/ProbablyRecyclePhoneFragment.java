// Stand-in for the sign-in SDK's screen for a phone number that may have passed to a new owner:
// shows the account the number was registered to. It is reached only after the vendor's servers
// answered about the number, which the stand-in cannot reach.
package com.xiaomi.passport.v2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.BaseFragment;

public class ProbablyRecyclePhoneFragment extends PhoneLoginBaseFragment {

    public static ProbablyRecyclePhoneFragment newInstance(RegisterUserInfo userInfo, String phone,
            boolean upLinkReg, Bundle args, BaseFragment.OnLoginInterface onLoginInterface) {
        Bundle arguments = new Bundle();
        if (args != null) {
            arguments.putAll(args);
        }
        arguments.putParcelable("register_user_info", userInfo);
        arguments.putString("extra_phone", phone);
        arguments.putBoolean("extra_is_uplink_reg", upLinkReg);
        ProbablyRecyclePhoneFragment fragment = new ProbablyRecyclePhoneFragment();
        fragment.setArguments(arguments);
        fragment.setOnLoginInterface(onLoginInterface);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passport_account_title, container, false);
        RegisterUserInfo userInfo = getArguments() == null ? null
                : (RegisterUserInfo) getArguments().getParcelable("register_user_info");
        if (userInfo != null) {
            ((TextView) view.findViewById(R.id.phone_title)).setText(
                    getString(R.string.passport_registered_phone_user_name, userInfo.userName));
            ((TextView) view.findViewById(R.id.phone_summary)).setText(
                    getString(R.string.passport_registered_phone_num, userInfo.phone));
        }
        return view;
    }
}
