/*
 * Settings page that loads a preference layout chosen by channel and forwards two preference keys
 * to the hosting MySpaceController. When the page is destroyed, it refreshes the push account and
 * schedules the push task.
 */
package com.miui.miuibbs;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.miui.miuibbs.myspace.MySpaceController;
import com.miui.miuibbs.utility.PushManager;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.BasePreferenceFragment;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class MySettingFragment extends BasePreferenceFragment {
    public static final String TAG = MySettingFragment.class.getSimpleName();

    private MySpaceController mController;

    public static MySettingFragment newInstance() {
        return new MySettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The English channel gets its own preference XML.
        addPreferencesFromResource(Util.isEnglishChannel() ? R.xml.fragment_my_setting_en : R.xml.fragment_my_setting);
        // The host activity must implement MySpaceController, otherwise this cast throws
        // ClassCastException.
        mController = (MySpaceController) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.title_fragment_my_setting);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = true;
        final String key = preference.getKey();
        // These two keys open other entries through the controller and count as handled; every
        // other key goes to the superclass.
        if ("enable_time".equals(key)) {
            mController.showEntry("silent_mode", null, null);
        } else if ("enable_subscribes".equals(key)) {
            mController.showEntry("subscribes_setting", null, null);
        } else {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        MiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy while getActivity still returns the host, so the push
        // account and task are refreshed each time this page is destroyed.
        PushManager pushManager = PushManager.getInstance(getActivity());
        pushManager.updateUserAccount();
        pushManager.scheduleTask();
        super.onDestroy();
    }
}
