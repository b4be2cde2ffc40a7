package com.miui.miuibbs.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class FeedbackBroadcastUtil {

    public static final String ACTION_DUMPLOG = "com.miui.bugreport.service.action.DUMPLOG";

    /**
     * Below O, the secret code is sent as the host of an android_secret_code URI. From O on, the
     * code is ignored and a DUMPLOG broadcast goes only to receivers that hold the bugreport
     * permission.
     */
    @TargetApi(Build.VERSION_CODES.O) public static void handleSecretCode(Context context, String secretCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent tIntent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" +
                    secretCode));
            tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(tIntent);
        } else {
            Intent tIntent = new Intent(ACTION_DUMPLOG);
            tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(tIntent, "miui.permission.BUGREPORT");

        }
    }
}
