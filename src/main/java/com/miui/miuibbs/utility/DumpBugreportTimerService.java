/*
 * Started service that runs a countdown of about 120 seconds with a tick every 4 seconds. After
 * the first five ticks it broadcasts "dump_bugreport_timeout" on each tick, with the tick count in
 * "times". At the end it sends a last broadcast with times = 30 and stops itself.
 */
package com.miui.miuibbs.utility;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class DumpBugreportTimerService extends Service {

    public static final int SEND_BROADCAST_COUNTS = 30;
    public static final int SEND_BROADCAST_START = 5;
    public static final int SEND_BROADCAST_INTERVAL = 4 * 1000;
    private CountDownTimer mCountDownTimer;

    public static final long TIME_OUT = 120 * 1000;

    private int mCount = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        final Intent tIntent = new Intent("dump_bugreport_timeout");
        // Every broadcast reuses this one Intent; putExtra replaces "times" each time. The sixth
        // tick is the first one broadcast, carrying times = 6.
        mCountDownTimer = new CountDownTimer(120200L, SEND_BROADCAST_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                mCount++;
                if (mCount > SEND_BROADCAST_START) {
                    tIntent.putExtra("times", mCount);
                    sendBroadcast(tIntent);
                }
            }

            @Override
            public void onFinish() {
                // The counter is reset, and the final broadcast always reports
                // SEND_BROADCAST_COUNTS whatever count was reached.
                mCount = 0;
                tIntent.putExtra("times", SEND_BROADCAST_COUNTS);
                sendBroadcast(tIntent);
                stopSelf();
            }
        };
        mCountDownTimer.start();
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops ticks and broadcasts once the service is destroyed, including
        // an early stop.
        mCountDownTimer.cancel();
        super.onDestroy();
    }
}
