// Stand-in for the analytics SDK's ad event: an event that also carries third-party monitor URLs.
package com.xiaomi.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdAction extends Action {

    private final List<String> mAdMonitors = new ArrayList<String>();

    AdAction(String name) {
        super(name);
    }

    public AdAction addAdMonitor(List<String> urls) {
        if (urls != null) {
            mAdMonitors.addAll(urls);
        }
        return this;
    }

    public List<String> getAdMonitors() {
        return Collections.unmodifiableList(mAdMonitors);
    }
}
