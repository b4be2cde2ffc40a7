package com.xiaomi.analytics.api;

import com.xiaomi.analytics.core.EventStore;

/**
 * Policies are stored and read by string key, and hasPolicy reports whether a key has been set.
 */
public interface EventTracker {

    void close();

    /**
     * @param k
     *          policy key
     * @return policy value
     */
    String getPolicy(String k);

    EventStore getEventStore();

    void setDebugOn(boolean b);

    /**
     * @param k policy key
     * @param v policy value
     */
    void setDefaultPolicy(String k, String v);

    void trackEvent(String eventName);

    void trackEvents(String[] eventNameList);

    void init();

    /**
     * @param k policy key
     * @return true if set, false if not.
     */
    boolean hasPolicy(String k);
}
