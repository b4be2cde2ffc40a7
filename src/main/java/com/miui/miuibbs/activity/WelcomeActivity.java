/*
 * Startup screen that holds the user on consent and the READ_PHONE_STATE permission before opening
 * BbsActivity. If a CTA prompt or privacy protection is needed, onCreate shows the agreement
 * layout and waits for a button; otherwise it shows the splash layout. Both paths request the
 * permission with code 0: when the check returns false they load the device hash, login state and
 * app config and go on, otherwise onRequestPermissionsResult decides. The splash timer lives in
 * mHandler and onStop cancels it, so onRestart re-checks the conditions and navigates itself.
 */
package com.miui.miuibbs.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.util.PermissionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ConfigManager;
import com.miui.miuibbs.utility.DeviceManager;
import com.miui.miuibbs.utility.Util;

import java.util.Locale;

public class WelcomeActivity extends FullScreenActivity {

    private static final String TAG = "WelcomeActivity";

    /**
     * Splash delay in milliseconds, as postDelayed expects, so 800 means 0.8 s before the main
     * page opens.
     */
    private static final int LOGO_DURATION = 800;

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Built while the activity is constructed on the main thread, so the delayed runnable also
     * runs on that thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either condition alone shows the agreement screen, and in that case no splash timer is
        // posted.
        if (Util.needCtaPrompt(this) || PrivateManager.needPrivateProtection()) {
            showRemarkDialog();
        } else {
            setContentView(R.layout.activity_splash);

            boolean permissionRequested = PermissionUtil.checkAndRequestPermission(this,
                    Manifest.permission.READ_PHONE_STATE,
                    0);
            // Only a false result continues here; request code 0 above is the case that
            // onRequestPermissionsResult handles otherwise.
            if (!permissionRequested) {
                DeviceManager.getInstance(this).getImeiMd5();
                BbsAccountManager.getInstance(this).isLogin();
                ConfigManager.getInstance(this).updateAppConfig();
                mHandler.postDelayed(mLogoRunnable, LOGO_DURATION);
            }
        }
    }

    private void showRemarkDialog() {
        setContentView(R.layout.activity_prompt);

        // A default locale such as en_US becomes the lang query value of both document links.
        String locale = Locale.getDefault().toString();

        String userAgreement = "http://www.vendor.example/res/doc/eula.html?lang=" + locale;
        String privacyPolicy = "http://www.vendor.example/res/doc/privacy.html?lang=" + locale;

        TextView alertTitle = findViewById(R.id.alert_title);
        // Privacy protection decides the title when both conditions hold.
        if (PrivateManager.needPrivateProtection()) {
            alertTitle.setText(getString(R.string.privacy_agreement_dialog_title));
        } else {
            alertTitle.setText(getString(R.string.cta_dialog_title));
        }
        TextView alertMessage = findViewById(R.id.alert_message);
        // The message resource is filled with the two links in that order and parsed as HTML; the
        // next line makes those links respond to taps.
        alertMessage.setText(Html.fromHtml(String.format(getString(R.string.privacy_agreement_message), userAgreement, privacyPolicy)));
        alertMessage.setMovementMethod(LinkMovementMethod.getInstance());

        TextView negativeButton = findViewById(R.id.negative_button);
        TextView positiveButton = findViewById(R.id.positive_button);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With privacy protection needed it calls the agree request and the local setter;
                // otherwise only the CTA prompt flag is set to false.
                if (PrivateManager.needPrivateProtection()) {
                    PrivateManager.sendPrivacyAgreeRequest();
                    PrivateManager.setPrivateProtectionLocal();
                } else {
                    Util.setCtaPrompt(WelcomeActivity.this, false);
                }
                ((BbsApplication) getApplication()).initServices();
                // Services start only after consent, then the same permission flow as the splash
                // path runs.
                boolean permissionRequested = PermissionUtil.checkAndRequestPermission(
                        WelcomeActivity.this,
                        Manifest.permission.READ_PHONE_STATE,
                        0);

                if (!permissionRequested) {
                    DeviceManager.getInstance(WelcomeActivity.this).getImeiMd5();
                    BbsAccountManager.getInstance(WelcomeActivity.this).isLogin();
                    ConfigManager.getInstance(WelcomeActivity.this).updateAppConfig();
                    // Unlike the splash path, the main page opens at once with no logo delay.
                    startMainPage();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        boolean hasPermission = PermissionUtil.checkPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        // onStop removed any pending splash runnable, so coming back to this screen must navigate
        // again once the permission is held and no prompt is pending.
        if (hasPermission && !Util.needCtaPrompt(this) && !PrivateManager.needPrivateProtection()) {
            startMainPage();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mLogoRunnable);
    }

    /**
     * finish keeps this screen off the back stack, and the fade transition applies to this switch.
     */
    private void startMainPage() {
        Intent intent = new Intent(this, BbsActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_trans_idle);
    }

    Runnable mLogoRunnable = new Runnable() {
        @Override
        public void run() {
            startMainPage();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty result array, as for a cancelled request, counts as denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the device hash is loaded here, not login state or config, before the
                    // main page opens.
                    DeviceManager.getInstance(this).getImeiMd5();
                    startMainPage();
                } else {
                    String permissionDisplayDevice = getString(R.string
                            .permission_display_device);
                    UiUtil.showToast(getString(R.string.permission_denied,
                            permissionDisplayDevice));
                    finish();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed on both layouts; on the agreement screen the decline button is what
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
