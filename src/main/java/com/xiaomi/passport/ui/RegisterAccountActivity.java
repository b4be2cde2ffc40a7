/*
 * Hosts one registration-flow fragment, chosen by the register type passed in the launching
 * intent, and gives it all of the intent's extras. onCreate finishes at once when the guardian
 * check fails or when finishIfAccountExist reports true. A flag from the intent can make the back
 * key, and the home button that routes to it, do nothing. onPause stops any running
 * GetBackPasswordExecutor work.
 */
package com.xiaomi.passport.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.xiaomi.accountsdk.utils.ParcelableAttackGuardian;
import com.xiaomi.passport.R;
import com.xiaomi.passport.RegisterType;
import com.xiaomi.passport.utils.FriendlyFragmentUtils;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.v2.ui.PhoneTicketRegisterFragment;
import com.xiaomi.passport.v2.ui.ProbablyRecyclePhoneFragment;

public class RegisterAccountActivity extends BaseActivity {
    /**
     * Read once from "extra_disable_back_key" in onCreate; when true, onBackPressed swallows the
     * press.
     */
    private boolean mDisableBackKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is checked before any of its extras are read below, and the activity closes
        // with no UI when the check fails.
        if (!new ParcelableAttackGuardian().safeCheck(this)) {
            finish();
            return;
        }
        if (finishIfAccountExist()) {
            return;
        }

        SysHelper.setOrientationPortrait(this);
        Intent intent = getIntent();
        mDisableBackKey = intent.getBooleanExtra("extra_disable_back_key", false);

        Fragment fragment;

        int registerTypeIndex = intent.getIntExtra("register_type_index", 0);
        // The extra is an ordinal into RegisterType.values(), so it must lie between zero and the
        // constant count minus one or this lookup throws; when it is absent, the first constant is
        // used.
        RegisterType registerType = RegisterType.values()[registerTypeIndex];
        ActionBar actionBar = getActionBar();

        int titleId = R.string.passport_title_reg;
        // Any register type not matched below keeps this phone-ticket fragment and the default
        // registration title.
        fragment = new PhoneTicketRegisterFragment();
        if (registerType == RegisterType.DOWN_LINK_PHONE) {
            fragment = new PhoneTicketRegisterFragment();
        } else if (registerType == RegisterType.SET_PASSWORD) {
            fragment = new InputRegisterPasswordFragment();
        } else if (registerType == RegisterType.RESET_PASSWORD) {
            // Only the reset-password case changes the title; it uses the same password fragment
            // as SET_PASSWORD.
            titleId = R.string.passport_reset_password_title;
            fragment = new InputRegisterPasswordFragment();
        } else if (registerType == RegisterType.POSSIBLY_RECYCLED_PHONE) {
            fragment = new ProbablyRecyclePhoneFragment();
        } else if (registerType == RegisterType.EMAIL_REG){
            fragment = new InputRegisterEmailFragment();
        }

        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        // The fragment gets the full intent extras, so the keys each fragment reads must come from
        // whoever started this activity.
        fragment.setArguments(getIntent().getExtras());

        FriendlyFragmentUtils.addFragment(getFragmentManager(), android.R.id.content, fragment);
    }

    @Override
    public void onBackPressed() {
        if (!mDisableBackKey) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        GetBackPasswordExecutor.stopIfNeeded();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routing the home button through onBackPressed makes it obey the disable-back-key
                // flag too.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (finishIfAccountExist()) {
            return;
        }
    }

}
