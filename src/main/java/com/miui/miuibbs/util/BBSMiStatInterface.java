/*
 * Forwards page timing and events to the statistics SDK's static MiStatInterface. Every event goes
 * out as a count event. Number and string values travel in a one-entry parameter map under the key
 * "value", so the receiving side reads them from that parameter and not from a separate event
 * kind.
 */
package com.miui.miuibbs.util;

import android.content.Context;

import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.utility.Util;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.Collections;
import java.util.Map;

/**
 * The app's entry to the statistics SDK.
 */
public class BBSMiStatInterface {

    public static void recordPageStart(Context context, String pageName) {
        MiStatInterface.recordPageStart(context, pageName);
    }

    public static void recordPageEnd() {
        MiStatInterface.recordPageEnd();
    }

    public static void recordCountEvent(String category, String key) {
        // A null map sends the event with no parameters.
        MiStatInterface.recordCountEvent(category, key, null);
    }

    public static void recordCountEvent(String category, String key, Map<String, String> params) {
        MiStatInterface.recordCountEvent(category, key, params);
    }

    /**
     * Recorded as an event whose "value" parameter holds the number, e.g. seconds on a page.
     */
    public static void recordCalculateEvent(String category, String key, long value) {
        // The number is sent as its decimal text, e.g. 42 becomes "42", in an immutable one-entry
        // map.
        MiStatInterface.recordCountEvent(category, key,
                Collections.singletonMap("value", String.valueOf(value)));
    }

    /**
     * Recorded as an event whose "value" parameter holds the property's value.
     */
    public static void recordStringPropertyEvent(String category, String key, String value) {
        MiStatInterface.recordCountEvent(category, key, Collections.singletonMap("value", value));
    }

    public static boolean isEnglishChannelAndNotMiuiSys() {
        // True only when the build channel is English and the app runs on a system other than the
        // vendor's.
        return Util.isEnglishChannel() && !BbsApplication.isMiuiSystem();
    }
}
