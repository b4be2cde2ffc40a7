// Stand-in for the sign-in SDK's preferences helper: one named preferences file.
package com.xiaomi.passport.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private final Context mContext;
    private final String mName;

    public SharedPreferencesUtil(Context context, String name) {
        mContext = context;
        mName = name;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public void saveLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public void saveInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public void saveBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return prefs().getString(key, null);
    }

    public void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
