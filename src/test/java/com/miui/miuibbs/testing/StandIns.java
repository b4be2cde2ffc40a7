package com.miui.miuibbs.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.miui.miuibbs.BbsApplication;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

import forumstub.ForumServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** The forum stand-in server for tests, and waiting for the app's background work. */
public final class StandIns {

    /** The app's request queue of each test so far that called server(). */
    private static final List<RequestQueue> sQueues = new ArrayList<>();

    private StandIns() {
    }

    /**
     * The running stand-in server, its store reseeded, for a test that starts as a fresh process
     * would: call it first in every test's setup. Robolectric runs all tests of the JVM in one
     * sandbox, where an earlier test's work outlives it: its Volley queue and AsyncTasks keep
     * running and post their late answers to this test's main looper, and the app's singletons keep
     * its application and sign-in. So this first ends that work (cancels and stops the earlier
     * tests' queues and waits for their threads, waits for the AsyncTask and sign-in pools to drain
     * and drops the results they posted; answers to this test that come after it ended are
     * dropped), then reseeds the store, which nothing earlier can reach now, and forgets the
     * accounts the sign-in stand-in registered in the old one, then empties the process state
     * (Screens.freshProcess, SignIn.nobody).
     */
    public static ForumServer server() {
        endEarlierWork();
        ForumServer server;
        // Both steps share one try, so any exception from them becomes an AssertionError that
        // fails setup.
        try {
            server = ForumServer.start();
            ReflectionHelpers.<List<?>>getStaticField(XMPassport.class, "sRegistered").clear();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Process state is emptied only after the earlier work has ended, so a late answer cannot
        // fill it again.
        Screens.freshProcess();
        SignIn.nobody();
        return server;
    }

    private static void endEarlierWork() {
        Application app = RuntimeEnvironment.getApplication();
        // Queues are compared by identity; if the application still holds the same queue as
        // before, that queue is left running.
        RequestQueue current = ((BbsApplication) app).getQueue();
        for (RequestQueue queue : sQueues) {
            if (queue != current) {
                // stop() only interrupts the cache and network dispatchers, so their threads are
                // joined below, waiting up to 10 s for each one.
                queue.cancelAll(request -> true);
                queue.stop();
                // If a dispatcher still runs after 10 s, join simply returns and setup goes on.
                List<Thread> threads = new ArrayList<>(List.of((Thread[]) ReflectionHelpers.getField(queue, "mDispatchers")));
                threads.add(ReflectionHelpers.getField(queue, "mCacheDispatcher"));
                for (Thread thread : threads) {
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        sQueues.clear();
        // Recorded so that the next test's server() ends this queue's work.
        sQueues.add(current);
        // Answers that come once this test has ended are dropped: Robolectric runs the main looper
        // while it sets up the next test, before that test's server() stops this queue.
        Object delivery = ReflectionHelpers.getField(current, "mDelivery");
        Executor poster = ReflectionHelpers.getField(delivery, "mResponsePoster");
        // Each answer still goes through the original poster but runs only while the current
        // application is this one; once Robolectric builds the next test's application, the answer
        // is dropped.
        ReflectionHelpers.setField(delivery, "mResponsePoster", (Executor) answer -> poster.execute(() -> {
            ActivityThread thread = ActivityThread.currentActivityThread();
            if (thread != null && thread.getApplication() == app) {
                answer.run();
            }
        }));
        long end = System.currentTimeMillis() + 10000;
        // Needs two idle checks in a row, 10 ms apart, because a finishing task can queue another.
        // A busy check resets the count to 0, and 10 s without two idle checks in a row fails the
        // test.
        for (int idleChecks = 0; idleChecks < 2; idleChecks = poolsIdle() ? idleChecks + 1 : 0) {
            if (System.currentTimeMillis() > end) {
                fail("an earlier test's AsyncTasks still run");
            }
            sleep();
        }
        // Drops the results and progress updates that the drained AsyncTasks posted to their main
        // handler, so they never reach this test's screens.
        ReflectionHelpers.<Handler>callStaticMethod(AsyncTask.class, "getMainHandler").removeCallbacksAndMessages(null);
    }

    /**
     * Whether the app's background work has come to rest: every request of its queue answered, no
     * AsyncTask or loader running, nothing due on the main looper.
     */
    public static boolean settled() {
        RequestQueue queue = ((BbsApplication) RuntimeEnvironment.getApplication()).getQueue();
        // Volley's threads change this set of unfinished requests, so it is read under its own
        // lock.
        Set<?> requests = ReflectionHelpers.getField(queue, "mCurrentRequests");
        synchronized (requests) {
            if (!requests.isEmpty()) {
                return false;
            }
        }
        // The looper is checked last, because work finishing on other threads posts to it.
        return poolsIdle() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Whether no AsyncTask or loader runs or waits, and no task of the sign-in stand-in. */
    private static boolean poolsIdle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ThreadPoolExecutor signIn = (ThreadPoolExecutor) XiaomiPassportExecutor.getSingleton();
        // The serial executor keeps its waiting tasks in this deque and hands the running one to
        // THREAD_POOL_EXECUTOR, so both must be empty.
        ArrayDeque<?> serial = ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mTasks");
        return serial.isEmpty() && tasks.getQueue().isEmpty() && tasks.getActiveCount() == 0
                && signIn.getQueue().isEmpty() && signIn.getActiveCount() == 0;
    }

    /** Runs the main looper until the condition holds, while requests and tasks finish. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // idle() runs only what is due now and never moves the clock. The deadline is checked only
        // after the condition fails, so a condition met on the last pass still passes, and the 10
        // s limit is wall time.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep();
        }
    }

    /**
     * The 10 ms pause gives the background threads time to progress between checks.
     */
    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
