/*
 * Hosts the account settings screen: on create it looks up the signed-in account and puts an
 * AccountSettingFragment for that account's name into the content pane; with no account it shows a
 * failure toast and closes.
 */
package com.miui.miuibbs.activity;

import android.accounts.Account;
import android.os.Bundle;

import com.miui.miuibbs.AccountSettingFragment;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.R;
import com.miui.miuibbs.util.UiUtil;

public class AccountSettingActivity extends SwipeBaseActivity {
    public static final String TAG = AccountSettingActivity.class.getSimpleName();

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_pane);
        Account tAccount = BbsAccountManager.getInstance(this).getXiaomiAccount();
        if (tAccount != null) {
            // Committing with state loss allowed keeps the commit from throwing if the state has
            // already been saved.
            getFragmentManager().beginTransaction().replace(R.id.content_pane, AccountSettingFragment.newInstance
                    (tAccount.name)).commitAllowingStateLoss();
        } else {
            UiUtil.showToast(R.string.login_getinfo_fail);
            finish();
        }
    }
}
