/*
 * Starts a password-login screen whose result is an STS URL. It first ensures the passport
 * settings hold the application context, then shows a fragment that receives the launching
 * intent's extras as its arguments.
 */
package com.xiaomi.passport.LocalFeatures;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.xiaomi.accountsdk.account.XMPassportSettings;

/**
 * Hosts the login fragment that obtains an STS URL.
 */
public class GetStsUrlActivity extends Activity {

    private static final String TAG_GET_STS_URL = "sts_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XMPassportSettings.ensureApplicationContext(getApplication());

        final FragmentManager fragmentManager = getFragmentManager();
        final GetStsUrlFragment getStsUrlFragment
                = (GetStsUrlFragment) fragmentManager.findFragmentByTag(TAG_GET_STS_URL);
        // If the framework restored a fragment under this tag when the activity was recreated,
        // adding another would stack a duplicate over the content view.
        if (getStsUrlFragment == null) {
            final GetStsUrlFragment fragment = new GetStsUrlFragment();
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(android.R.id.content, fragment, TAG_GET_STS_URL).commit();
        }
    }
}
