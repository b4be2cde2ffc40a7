// Stand-in for the push SDK's receiver base class: turns a delivered Intent into calls of the
// notification-clicked, notification-arrived and command-result callbacks.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    /** Extra holding a {@link MiPushMessage}. */
    public static final String EXTRA_MESSAGE = "mipush_message";
    /** Extra holding a {@link MiPushCommandMessage}. */
    public static final String EXTRA_COMMAND = "mipush_command";
    /** Extra naming what happened to the message: {@link #EVENT_CLICKED} or {@link #EVENT_ARRIVED}. */
    public static final String EXTRA_EVENT = "mipush_event";
    public static final String EVENT_CLICKED = "clicked";
    public static final String EVENT_ARRIVED = "arrived";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Serializable command = intent.getSerializableExtra(EXTRA_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) command);
            return;
        }
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof MiPushMessage) {
            String event = intent.getStringExtra(EXTRA_EVENT);
            if (EVENT_CLICKED.equals(event)) {
                onNotificationMessageClicked(context, (MiPushMessage) message);
            } else if (EVENT_ARRIVED.equals(event)) {
                onNotificationMessageArrived(context, (MiPushMessage) message);
            }
        }
    }

    /**
     * What the push service does with a message for this app: it broadcasts it to the app's push
     * receivers, as EVENT_ARRIVED when its notification is shown and EVENT_CLICKED when the user
     * taps it.
     */
    public static void deliver(Context context, MiPushMessage message, String event) {
        context.sendBroadcast(new Intent(EVENT_ARRIVED.equals(event)
                ? "com.xiaomi.mipush.MESSAGE_ARRIVED" : "com.xiaomi.mipush.RECEIVE_MESSAGE")
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_EVENT, event));
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Logger.log("command " + message.getCommand() + " returned " + message.getResultCode());
    }
}
