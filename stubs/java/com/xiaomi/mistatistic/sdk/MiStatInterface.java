// Stand-in for the statistics SDK's entry point: keeps its settings and records page visits and
// count events in memory (and in logcat when logging is on) instead of uploading them.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiStatInterface {

    private static final String TAG = "MiStatInterface";

    /** One recorded statistic. */
    public static final class Event {
        public final String category;
        public final String key;
        /** Page time in ms for page events, 1 for count events. */
        public final long value;
        public final Map<String, String> params;
        public final long time;

        Event(String category, String key, long value, Map<String, String> params) {
            this.category = category;
            this.key = key;
            this.value = value;
            this.params = params == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<String, String>(params));
            this.time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return category + "/" + key + "=" + value + " " + params;
        }
    }

    public static final String CATEGORY_PAGE = "mistat_pv";

    private static final Object LOCK = new Object();
    private static final List<Event> sEvents = new ArrayList<Event>();
    private static Context sContext;
    private static String sAppId;
    private static String sAppKey;
    private static String sChannel;
    private static int sUploadPolicy;
    private static long sUploadInterval;
    private static boolean sLogEnabled;
    private static boolean sNonMiuiGlobalMarket;
    private static boolean sExceptionCatcherEnabled;
    private static String sCurrentPage;
    private static long sPageStart;

    private MiStatInterface() {
    }

    public static void initialize(Context context, String appId, String appKey, String channel) {
        synchronized (LOCK) {
            sContext = context == null ? null : context.getApplicationContext();
            sAppId = appId;
            sAppKey = appKey;
            sChannel = channel;
        }
    }

    /**
     * The policy and interval are only stored and never read, because this stub uploads nothing;
     * the SDK sends its records on this schedule.
     */
    public static void setUploadPolicy(int policy, long interval) {
        synchronized (LOCK) {
            sUploadPolicy = policy;
            sUploadInterval = interval;
        }
    }

    public static void enableLog() {
        sLogEnabled = true;
    }

    public static void setNonMiuiGlobalMarket(boolean nonMiuiGlobalMarket) {
        sNonMiuiGlobalMarket = nonMiuiGlobalMarket;
    }

    /**
     * Only the flag is kept: this stub installs no handler for uncaught exceptions, whereas the
     * SDK records crashes when the catcher is enabled.
     */
    public static void enableExceptionCatcher(boolean enable) {
        sExceptionCatcherEnabled = enable;
    }

    public static void recordPageStart(Context context, String pageName) {
        synchronized (LOCK) {
            sCurrentPage = pageName;
            sPageStart = SystemClock.elapsedRealtime();
        }
    }

    /** Ends the page started last and records how long it was shown. */
    public static void recordPageEnd() {
        synchronized (LOCK) {
            if (sCurrentPage == null) {
                return;
            }
            long duration = Math.max(0L, SystemClock.elapsedRealtime() - sPageStart);
            add(new Event(CATEGORY_PAGE, sCurrentPage, duration, null));
            sCurrentPage = null;
        }
    }

    public static void recordCountEvent(String category, String key, Map<String, String> params) {
        synchronized (LOCK) {
            add(new Event(category, key, 1L, params));
        }
    }

    /** Every statistic recorded since start or the last {@link #clearRecords()}. */
    public static List<Event> getRecords() {
        synchronized (LOCK) {
            return new ArrayList<Event>(sEvents);
        }
    }

    public static void clearRecords() {
        synchronized (LOCK) {
            sEvents.clear();
        }
    }

    private static void add(Event event) {
        sEvents.add(event);
        if (sLogEnabled) {
            Log.d(TAG, event.toString());
        }
    }
}
