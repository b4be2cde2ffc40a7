// Stand-in for the analytics SDK's per-config tracker: keeps the events tracked under its config
// key in memory instead of sending them.
package com.xiaomi.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    private static final String TAG = "AnalyticsTracker";

    private final String mConfigKey;
    private final List<Action> mTracked = new ArrayList<Action>();

    Tracker(String configKey) {
        mConfigKey = configKey;
    }

    public String getConfigKey() {
        return mConfigKey;
    }

    public void track(Action action) {
        if (action == null) {
            return;
        }
        synchronized (mTracked) {
            mTracked.add(action);
        }
        Log.d(TAG, mConfigKey + ": " + action);
    }

    public List<Action> getTrackedActions() {
        synchronized (mTracked) {
            return new ArrayList<Action>(mTracked);
        }
    }
}
