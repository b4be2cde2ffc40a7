package com.miui.miuibbs.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import forumstub.ForumServer;

import java.util.function.BooleanSupplier;

/** The forum stand-in server for tests, and waiting for the app's background work. */
public final class StandIns {

    private StandIns() {
    }

    /** The running stand-in server, its store reseeded. */
    public static ForumServer server() {
        try {
            return ForumServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while requests and tasks finish. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
