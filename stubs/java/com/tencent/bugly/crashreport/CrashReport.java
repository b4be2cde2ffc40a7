// Stand-in for the crash-report SDK: remembers its settings and keeps reported exceptions in
// memory (and logs them) instead of uploading them.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {

    private static final String TAG = "CrashReport";

    private static volatile String sAppId;
    private static volatile boolean sDebug;
    private static final List<Throwable> sCaught = new ArrayList<Throwable>();

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        // This only stores the settings: unlike the SDK, it installs no crash handler, so uncaught
        // exceptions are never collected.
        sAppId = appId;
        sDebug = isDebug;
    }

    public static void postCatchedException(Throwable thr) {
        if (thr == null) {
            return;
        }
        synchronized (sCaught) {
            sCaught.add(thr);
        }
        Log.w(TAG, "caught exception reported", thr);
    }

    public static List<Throwable> getPostedExceptions() {
        synchronized (sCaught) {
            return new ArrayList<Throwable>(sCaught);
        }
    }
}
