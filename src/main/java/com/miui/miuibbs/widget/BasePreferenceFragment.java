package com.miui.miuibbs.widget;

import android.preference.PreferenceFragment;

/**
 * Common parent of the app's preference screens (my space entry, my info, settings, silent mode).
 */
public class BasePreferenceFragment extends PreferenceFragment {
}
