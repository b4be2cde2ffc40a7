/*
 * Shows the account already registered to a phone number, with its avatar, name and ID, and lets
 * the user either sign in to that account or register a new one with the same number. Its
 * arguments are normally built by getAccountRecycleExtras and read in onCreate. Both choices
 * forward those arguments: login through a new activity intent, registration through
 * InputRegisterPasswordFragment. Pressing back asks for confirmation before the flow returns to
 * the login activity.
 */
package com.xiaomi.passport.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.passport.R;
import com.xiaomi.passport.RegisterType;
import com.xiaomi.passport.utils.SysHelper;

public class AccountRecycleFragment extends BaseFragment {
    private static final String TAG = "AccountRecycleFragment";
    private ImageView mAvatarView;
    private TextView mUserNameView;
    private TextView mUserIdView;
    private Button mButtonConfirm;
    private Button mButtonRegister;

    private String mUserId;
    private String mUserName;
    private String mPhoneNumber;
    private String mTicketToken;
    private boolean mIsUplinkReg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all fields stay null or false, and the views below are then filled
        // from those null values.
        Bundle extras = getArguments();
        if (extras != null) {
            mUserId = extras.getString("extra_user_id");
            mUserName = extras.getString("extra_username");
            mTicketToken = extras.getString("extra_ticket_token");
            mPhoneNumber = extras.getString("extra_phone");
            mIsUplinkReg = extras.getBoolean("extra_is_uplink_reg", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(mOnSetupGuide
                ? R.layout.passport_miui_provision_account_recycle
                : R.layout.passport_account_recycle, container, false);
        mAvatarView = (ImageView) root.findViewById(R.id.avatar);
        mUserNameView = (TextView) root.findViewById(R.id.user_name);
        mUserIdView = (TextView) root.findViewById(R.id.user_id);
        mButtonConfirm = (Button) root.findViewById(R.id.btn_confirm_account);
        mButtonRegister = (Button) root.findViewById(R.id.btn_reg_account);
        // The name and ID are inserted into formatted string resources rather than shown raw.
        mUserNameView.setText(getString(R.string.passport_registered_phone_user_name, mUserName));
        mUserIdView.setText(getString(R.string.passport_registered_phone_user_ID, mUserId));
        mAvatarView.setImageBitmap(SysHelper.getAvatarBitmap(getActivity(), mUserId));

        mButtonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statPhoneRegisterCountEvent("recycled_page_click_login_btn", mIsUplinkReg);
                // setPackage keeps the intent inside this app. The caller's extras are copied
                // first and the fragment arguments second, so argument keys replace any caller
                // keys with the same name. The flag added last marks the login as coming from this
                // page, and 256 is the request code passed to startActivityForResult.
                Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN");
                intent.setPackage(getActivity().getPackageName());
                // transfer caller intent options
                intent.putExtras(getActivity().getIntent());
                intent.putExtras(getArguments());
                intent.putExtra("registered_but_not_recycled_phone", true);
                getActivity().startActivityForResult(intent, 256);
            }
        });

        mButtonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statPhoneRegisterCountEvent("recycled_page_click_reg_btn", mIsUplinkReg);
                // The new fragment gets the phone number and a ticket-token register parameter
                // built from mPhoneNumber and mTicketToken. It replaces this fragment in the same
                // container, whose id is read from this view's parent.
                SysHelper.replaceToFragment(getActivity(),
                        InputRegisterPasswordFragment.newInstance(mPhoneNumber,
                                new PhoneTokenRegisterParams.Builder().phoneTicketToken(mPhoneNumber,
                                        mTicketToken).build(), getArguments(), mOnLoginInterface),
                        false, ((ViewGroup) getView().getParent()).getId());
            }
        });
        return root;
    }

    /**
     * Factory with no prior bundle to merge, so the arguments hold only the recycle keys.
     */
    public static AccountRecycleFragment getAccountRecycleFragment(String userId, String userName,
            String ticketToken, String phoneNumber, boolean isUplinkReg) {
        AccountRecycleFragment fragment = new AccountRecycleFragment();
        Bundle args = getAccountRecycleExtras(userId, userName, ticketToken,
                phoneNumber, isUplinkReg, null);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * original is copied first, so the recycle keys written after it override any same-named
     * entries. The register type is stored as an enum ordinal, so its meaning depends on
     * RegisterType's declaration order.
     */
    public static Bundle getAccountRecycleExtras(String userId, String userName,
            String ticketToken, String phoneNumber, boolean isUplinkReg, Bundle original) {
        Bundle args = new Bundle();
        if (original != null) {
            args.putAll(original);
        }
        args.putString("extra_user_id", userId);
        args.putString("extra_username", userName);
        args.putString("extra_ticket_token", ticketToken);
        args.putString("extra_phone", phoneNumber);
        args.putBoolean("extra_is_uplink_reg", isUplinkReg);
        args.putInt("register_type_index",
                RegisterType.POSSIBLY_RECYCLED_PHONE.ordinal());
        return args;
    }

    @Override
    public boolean onBackPressed() {
        SysHelper.showRestartRegisterDialog(getActivity(), getString(
                R.string.passport_restart_register_prompt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = SysHelper.buildPreviousActivityIntent(getActivity(), getActivity()
                        .getIntent(), "com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN");
                startActivity(intent);
                getActivity().finish();
            }
        });
        return true;
    }
}
