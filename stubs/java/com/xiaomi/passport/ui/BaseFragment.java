// Stand-in for the sign-in SDK's base of its screens: the arguments every screen reads (service id
// "service_id", caller "androidPackageName", region "extra_build_region_info", setup wizard
// "extra_setup_guide"), the host's sign-in interface, the texts the SDK's app configuration may
// change, and the SDK's statistics (handed to AccountStatInterface).
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.account.stat.AccountStatInterface;
import com.xiaomi.passport.R;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.utils.PassportStatHelper;

public class BaseFragment extends Fragment {

    public interface PhoneActivatedResultRunnable {
        void run(boolean isActivated);
    }

    /** The host of the sign-in screens. */
    public interface OnLoginInterface {
        void onCheckPhoneIsActivated(PhoneActivatedResultRunnable resultRunnable);
    }

    protected boolean mOnSetupGuide;
    protected String mLocaleRegion;
    protected String mServiceId;
    protected String mCallerPackageName;
    protected OnLoginInterface mOnLoginInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XMPassportSettings.ensureApplicationContext(getActivity().getApplication());
        Bundle args = getArguments();
        if (args != null) {
            mOnSetupGuide = args.getBoolean("extra_setup_guide", false);
            mLocaleRegion = args.getString("extra_build_region_info");
            mServiceId = args.getString("service_id");
            mCallerPackageName = args.getString("androidPackageName");
        }
        if (TextUtils.isEmpty(mServiceId)) {
            mServiceId = "passportapi";
        }
    }

    protected String getPageName() {
        return getClass().getSimpleName();
    }

    protected int getActionBarTitle() {
        return R.string.passport_login;
    }

    /** True when the screen handled the back key itself. */
    public boolean onBackPressed() {
        return false;
    }

    public void setOnLoginInterface(OnLoginInterface onLoginInterface) {
        mOnLoginInterface = onLoginInterface;
    }

    protected void finishOnResult(int resultCode) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    /** Sets a text the app configuration provides, and with checkDisplay its visibility. */
    protected void setupTextViewByAppConfig(TextView view, AppConfigure.ConfigureId id, boolean checkDisplay) {
        if (view == null) {
            return;
        }
        String text = AppConfigure.getInstance().getText(id);
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
        }
        if (checkDisplay) {
            view.setVisibility(getConfigureDisplay(id, true) ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean getConfigureDisplay(AppConfigure.ConfigureId id, boolean defaultDisplay) {
        return AppConfigure.getInstance().getDisplay(id, defaultDisplay);
    }

    /** The device has no find-device lock to check first, so the step runs at once. */
    protected void blockingForCheckFindDevice(Runnable runnable) {
        runnable.run();
    }

    /** The skip button is shown in the setup wizard only. */
    protected void setupMiuiProvisionSkipLoginBtn(View root) {
        View skip = root.findViewById(R.id.btn_skip_login);
        if (skip != null) {
            skip.setVisibility(mOnSetupGuide ? View.VISIBLE : View.GONE);
        }
    }

    protected void statPhoneRegisterCountEvent(String key, boolean upLink) {
        PassportStatHelper.statPhoneRegisterCountEvent(key, upLink, mOnSetupGuide, mCallerPackageName);
    }

    protected void statEmailRegisterCountEvent(String key) {
        stat("email_reg", key);
    }

    protected void statAddAccountCountEvent(String key) {
        stat("add_account", key);
    }

    protected void statLoginCountEvent(String key) {
        stat("login", key);
    }

    protected void statPasswordLoginCountEvent(String key) {
        stat("password_login", key);
    }

    protected void stat(String category, String key) {
        AccountStatInterface.getInstance().statCountEvent(category, key, null);
    }
}
