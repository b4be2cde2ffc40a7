/*
 * Builds its preference screen in code on every onCreate instead of from XML. Each entry of
 * SUBSCRIBES_TITLE gives a check box whose key is the entry's key and whose title comes from the
 * entry's value, a string resource id. The boxes appear in the map's iteration order. A click on
 * any box triggers uploadSubscribesTopics for the whole set rather than for the one topic that
 * changed.
 */
package com.miui.miuibbs;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.miui.miuibbs.utility.SubscribeManager;
import com.miui.miuibbs.widget.BasePreferenceFragment;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.Map;

/**
 * One check box per push topic in SubscribeManager.SUBSCRIBES_TITLE, stored under the topic key in
 * the default preferences. Each change uploads the registered topics.
 */
public class SubscribesFragment extends BasePreferenceFragment {
    public static final String TAG = SubscribesFragment.class.getSimpleName();

    public static SubscribesFragment newInstance() {
        return new SubscribesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is created fresh here, so the boxes always match the current contents of
        // SUBSCRIBES_TITLE.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        for (Map.Entry<String, Integer> entry : SubscribeManager.SUBSCRIBES_TITLE.entrySet()) {
            CheckBoxPreference preference = new CheckBoxPreference(getActivity());
            preference.setKey(entry.getKey());
            // The map value is a string resource id, so the int overload of setTitle is used.
            preference.setTitle(entry.getValue());
            screen.addPreference(preference);
        }
        setPreferenceScreen(screen);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The check box has already stored its new state when the click arrives here.
        if (preference instanceof CheckBoxPreference) {
            SubscribeManager.getInstance(getActivity()).uploadSubscribesTopics();
            // Returning true marks the click as handled, so the base class does nothing more with
            // it.
            return true;
        }
        // Any preference other than a check box goes to the base class's handling.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with recordPageEnd in onPause.
        MiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }
}
