// Stand-in for the sign-in SDK's sign-in activity (action com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN),
// which the app's source does not hold. It shows the SDK's password sign-in by phone number
// (PhonePasswordLoginFragment), as the SDK does on a device without SIM access, and answers the
// account manager's waiting "add account" when it closes. Its intent's extras are the screens'
// arguments. An account registered by e-mail needs no activation here, so the screen for an
// unactivated account (XIAOMI_ACCOUNT_UNACTIVATED) is this sign-in screen too.
package com.xiaomi.passport.ui;

import android.os.Bundle;

import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.utils.FriendlyFragmentUtils;

public class AddAccountActivity extends BaseActivity implements BaseFragment.OnLoginInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            PhonePasswordLoginFragment fragment = new PhonePasswordLoginFragment();
            Bundle args = getIntent().getExtras();
            fragment.setArguments(args != null ? args : new Bundle());
            fragment.setOnLoginInterface(this);
            FriendlyFragmentUtils.addFragment(getFragmentManager(), android.R.id.content, fragment);
        }
    }

    /** A sign-in finished on a screen above this one (e.g. after a registration) closes it. */
    @Override
    protected void onResume() {
        super.onResume();
        finishIfAccountExist();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            MiAccountManager.get(this).onSignInScreenClosed();
        }
        super.onDestroy();
    }

    /** There is no SIM card the vendor could have activated. */
    @Override
    public void onCheckPhoneIsActivated(BaseFragment.PhoneActivatedResultRunnable resultRunnable) {
        resultRunnable.run(false);
    }
}
