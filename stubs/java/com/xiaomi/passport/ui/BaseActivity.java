// Stand-in for the sign-in SDK's base of its screens' activities: the SDK runs in this application,
// a screen of the SDK's fragments may refuse the back key, and a screen closes when an account
// exists.
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.passport.accountmanager.MiAccountManager;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XMPassportSettings.ensureApplicationContext(getApplication());
    }

    /** Finishes with RESULT_OK when an account is signed in; tells whether it did. */
    protected boolean finishIfAccountExist() {
        if (MiAccountManager.get(this).getXiaomiAccount() == null) {
            return false;
        }
        setResult(RESULT_OK);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getFragmentManager().findFragmentById(android.R.id.content);
        if (!(shown instanceof BaseFragment) || !((BaseFragment) shown).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
