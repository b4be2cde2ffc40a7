// Stand-in for the app-store update SDK's agent: keeps its settings and answers every check with
// "no update" on the main thread. Nothing is downloaded or installed.
package com.xiaomi.market.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XiaomiUpdateAgent {

    private static final int STATUS_NO_UPDATE = 1;

    private static volatile Constants.UpdateMethod sUpdateMethod = Constants.UpdateMethod.MARKET;
    private static volatile boolean sAutoPopup = true;
    private static volatile XiaomiUpdateListener sListener;

    private XiaomiUpdateAgent() {
    }

    public static void setUpdateMethod(Constants.UpdateMethod method) {
        if (method != null) {
            sUpdateMethod = method;
        }
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        sAutoPopup = autoPopup;
    }

    public static void setUpdateListener(XiaomiUpdateListener listener) {
        sListener = listener;
    }

    /** Checks for an update; the listener set at call time hears "no update" on the main thread. */
    public static void update(Context context) {
        final XiaomiUpdateListener listener = sListener;
        if (listener == null) {
            return;
        }
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                listener.onUpdateReturned(STATUS_NO_UPDATE, null);
            }
        };
        Looper main = Looper.getMainLooper();
        if (main != null) {
            new Handler(main).post(answer);
        } else {
            answer.run();
        }
    }

    /** Would start the pending update; with no update ever found there is nothing to do. */
    public static void arrange() {
    }
}
