// Stand-in for the statistics SDK's URL recorder: remembers whether automatic recording of the
// app's HTTP requests has been switched on.
package com.xiaomi.mistatistic.sdk;

public class URLStatsRecorder {

    private static volatile boolean sAutoRecord;

    private URLStatsRecorder() {
    }

    /**
     * Only sets the flag: this stub records no requests, unlike the SDK.
     */
    public static void enableAutoRecord() {
        sAutoRecord = true;
    }

    public static boolean isAutoRecordEnabled() {
        return sAutoRecord;
    }
}
