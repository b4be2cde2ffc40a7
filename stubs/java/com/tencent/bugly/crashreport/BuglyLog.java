// Stand-in for the crash-report SDK's log: writes to logcat and keeps the latest lines in memory
// so they could go along with a crash report.
package com.tencent.bugly.crashreport;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BuglyLog {

    private static final int MAX_LINES = 200;
    private static final LinkedList<String> sLines = new LinkedList<String>();

    private BuglyLog() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg == null ? "null" : msg);
        synchronized (sLines) {
            sLines.add("E/" + tag + ": " + msg);
            while (sLines.size() > MAX_LINES) {
                sLines.removeFirst();
            }
        }
    }

    public static List<String> getLines() {
        synchronized (sLines) {
            return new ArrayList<String>(sLines);
        }
    }
}
