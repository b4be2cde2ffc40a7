// Stand-in for the push SDK's logger registry: keeps the app's LoggerInterface and sends the push
// client's own log lines to it.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    private static volatile LoggerInterface sLogger;

    private Logger() {
    }

    /** Installs the logger that receives the push client's messages; null removes it. */
    public static void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
    }

    static LoggerInterface getLogger() {
        return sLogger;
    }

    static void log(String content) {
        LoggerInterface logger = sLogger;
        if (logger != null) {
            logger.log(content);
        }
    }

    static void log(String content, Throwable t) {
        LoggerInterface logger = sLogger;
        if (logger != null) {
            logger.log(content, t);
        }
    }
}
