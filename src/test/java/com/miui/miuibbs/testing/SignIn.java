/*
 * Controls who is signed in during tests. as() resets both account-manager singletons through
 * nobody() and signs the account in through MiAccountManager. It then runs the forum's
 * confirmation task and waits until the forum profile is loaded. nobody() on its own leaves the
 * next test signed out.
 */
package com.miui.miuibbs.testing;

import android.os.HandlerThread;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.xiaomi.passport.accountmanager.MiAccountManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sign-in state for tests. The known accounts are the "users" of stubs/server/forum-data.json
 * (e.g. "20001"/"alice-pass1" is the forum user alice, uid 101; "20005"/"erin-pass5" has no forum
 * name yet). The account managers are process singletons, which outlive a test in this JVM:
 * StandIns.server() calls nobody() at the start of each test.
 */
public final class SignIn {

    private SignIn() {
    }

    /**
     * Nobody signed in: a new process for the account manager (whose old work thread, which runs
     * sign-in callbacks, ends) and the sign-in stand-in.
     */
    public static void nobody() {
        BbsAccountManager old = ReflectionHelpers.getStaticField(BbsAccountManager.class, "sInstance");
        if (old != null) {
            // The old manager's work thread is stopped so that callbacks queued on it cannot reach
            // the next test.
            ReflectionHelpers.<HandlerThread>getField(old, "mWorkThread").quit();
        }
        ReflectionHelpers.setStaticField(BbsAccountManager.class, "sInstance", null);
        // With both fields null, the next getInstance or get call builds a new manager.
        ReflectionHelpers.setStaticField(MiAccountManager.class, "sInstance", null);
    }

    /**
     * Signs the account in through the sign-in stand-in, then confirms it with the forum server as
     * the app does after its sign-in screen (ConfirmAccountTask, Path1/USER). Start the server
     * (StandIns.server()) first.
     */
    public static void as(String account, String password) {
        nobody();
        try {
            MiAccountManager.get(RuntimeEnvironment.getApplication()).signIn(account, password);
        } catch (Exception e) {
            // A refused sign-in fails the test and names the account.
            throw new AssertionError("no sign-in for " + account, e);
        }
        // The task runs asynchronously, so its completion is judged by the profile appearing on
        // the account manager below.
        new ConfirmAccountTask(RuntimeEnvironment.getApplication(), new ConfirmAccountTask.SimpleMyInfoCallback(null)).execute();
        StandIns.waitFor("the sign-in of " + account,
                () -> BbsAccountManager.getInstance(RuntimeEnvironment.getApplication()).getMyInfo() != null);
    }
}
