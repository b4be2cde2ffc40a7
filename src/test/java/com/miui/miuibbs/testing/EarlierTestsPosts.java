/*
 * A Robolectric lifecycle hook that empties the loopers' queues each time a test's application
 * state is set up, so that work posted by a previous test never runs inside the next one.
 */
package com.miui.miuibbs.testing;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Drops what an ended test's background work (image loads, requests, tasks) posted to the main
 * looper after Robolectric reset it, before the next test's application is set up. Run there, an
 * old screen's layout pass calls into the host with no application (ShadowDisplay: "getApplication()
 * is null"). Robolectric finds this through META-INF/services.
 */
public class EarlierTestsPosts implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ShadowPausedLooper.resetLoopers();
    }
}
