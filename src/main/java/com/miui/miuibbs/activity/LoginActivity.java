/*
 * Hosts sign-in by placing a SigninFragment, built with a null argument, into the content pane
 * when the activity is created.
 */
package com.miui.miuibbs.activity;

import android.os.Bundle;

import com.miui.miuibbs.R;
import com.miui.miuibbs.SigninFragment;

public class LoginActivity extends SwipeBaseActivity {
    private static final String TAG = "LoginActivity";

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_pane);

        // This runs on every creation, so a recreated activity also gets a fresh fragment.
        getFragmentManager().beginTransaction().replace(R.id.content_pane,
                SigninFragment.newInstance(null)).commitAllowingStateLoss();
    }
}
