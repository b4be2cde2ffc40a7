// Stand-in for the analytics SDK's event store, which the project's EventTracker interface hands
// out: an in-memory, thread-safe list of event names.
package com.xiaomi.analytics.core;

import java.util.ArrayList;
import java.util.List;

public class EventStore {

    private final List<String> mEvents = new ArrayList<String>();

    public synchronized void add(String eventName) {
        if (eventName != null) {
            mEvents.add(eventName);
        }
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<String>(mEvents);
    }

    public synchronized int size() {
        return mEvents.size();
    }

    public synchronized void clear() {
        mEvents.clear();
    }
}
