// Stand-in for the push SDK's client: keeps registration, user accounts, topics and the accept
// window in memory (no server is contacted) and records every command as a command message.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {

    private static final String COMMAND_REGISTER = "register";
    private static final String COMMAND_SET_ACCOUNT = "set-account";
    private static final String COMMAND_UNSET_ACCOUNT = "unset-account";
    private static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    private static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";
    private static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

    private static final Object LOCK = new Object();
    private static String sAppId;
    private static String sAppKey;
    private static String sRegId;
    private static final Set<String> sUserAccounts = new LinkedHashSet<String>();
    private static final Set<String> sTopics = new LinkedHashSet<String>();
    private static int[] sAcceptTime;
    private static final List<Integer> sClearedNotifications = new ArrayList<Integer>();
    private static final List<MiPushCommandMessage> sCommands = new ArrayList<MiPushCommandMessage>();

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        synchronized (LOCK) {
            // The registration id is made up here, on the spot, and getRegId returns it at once.
            // The real push client gets it from the push server asynchronously and reports it
            // through the receiver's register-result callback, and its getRegId gives null until
            // then.
            if (sRegId == null || !equal(appId, sAppId) || !equal(appKey, sAppKey)) {
                sRegId = UUID.randomUUID().toString();
            }
            sAppId = appId;
            sAppKey = appKey;
            record(COMMAND_REGISTER, null, sRegId);
        }
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        if (userAccount == null || userAccount.isEmpty()) {
            synchronized (LOCK) {
                sCommands.add(new MiPushCommandMessage(COMMAND_SET_ACCOUNT, 1L, category,
                        Collections.<String>emptyList()));
            }
            return;
        }
        synchronized (LOCK) {
            sUserAccounts.add(userAccount);
            record(COMMAND_SET_ACCOUNT, category, userAccount);
        }
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        synchronized (LOCK) {
            sUserAccounts.remove(userAccount);
            record(COMMAND_UNSET_ACCOUNT, category, userAccount);
        }
    }

    public static void subscribe(Context context, String topic, String category) {
        if (topic == null || topic.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            sTopics.add(topic);
            record(COMMAND_SUBSCRIBE_TOPIC, category, topic);
        }
    }

    public static void unsubscribe(Context context, String topic, String category) {
        synchronized (LOCK) {
            sTopics.remove(topic);
            record(COMMAND_UNSUBSCRIBE_TOPIC, category, topic);
        }
    }

    /**
     * Pushes are accepted from startHour:startMin to endHour:endMin. Out-of-range values are
     * refused and recorded with a non-zero result code.
     */
    public static void setAcceptTime(Context context, int startHour, int startMin, int endHour,
            int endMin, String category) {
        synchronized (LOCK) {
            if (!validTime(startHour, startMin) || !validTime(endHour, endMin)) {
                sCommands.add(new MiPushCommandMessage(COMMAND_SET_ACCEPT_TIME, 1L, category,
                        Arrays.asList(String.valueOf(startHour), String.valueOf(startMin),
                                String.valueOf(endHour), String.valueOf(endMin))));
                return;
            }
            sAcceptTime = new int[]{startHour, startMin, endHour, endMin};
            record(COMMAND_SET_ACCEPT_TIME, category, String.valueOf(startHour),
                    String.valueOf(startMin), String.valueOf(endHour), String.valueOf(endMin));
        }
    }

    /** Cancels the notification shown under this id and remembers that it was cleared. */
    public static void clearNotification(Context context, int notifyId) {
        synchronized (LOCK) {
            sClearedNotifications.add(notifyId);
        }
        if (context == null) {
            return;
        }
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(notifyId);
            }
        } catch (RuntimeException e) {
            Logger.log("clearNotification failed", e);
        }
    }

    public static String getRegId(Context context) {
        synchronized (LOCK) {
            return sRegId;
        }
    }

    public static List<String> getAllUserAccount(Context context) {
        synchronized (LOCK) {
            return new ArrayList<String>(sUserAccounts);
        }
    }

    public static List<String> getAllTopic(Context context) {
        synchronized (LOCK) {
            return new ArrayList<String>(sTopics);
        }
    }

    /** {startHour, startMin, endHour, endMin}, or null when never set. */
    public static int[] getAcceptTime(Context context) {
        synchronized (LOCK) {
            return sAcceptTime == null ? null : sAcceptTime.clone();
        }
    }

    public static List<Integer> getClearedNotifications() {
        synchronized (LOCK) {
            return new ArrayList<Integer>(sClearedNotifications);
        }
    }

    /** Every command issued so far, in order, as the command messages they produced. */
    public static List<MiPushCommandMessage> getCommandHistory() {
        synchronized (LOCK) {
            return new ArrayList<MiPushCommandMessage>(sCommands);
        }
    }

    /** Forgets everything (for tests). */
    public static void reset() {
        synchronized (LOCK) {
            sAppId = null;
            sAppKey = null;
            sRegId = null;
            sUserAccounts.clear();
            sTopics.clear();
            sAcceptTime = null;
            sClearedNotifications.clear();
            sCommands.clear();
        }
    }

    private static void record(String command, String category, String... args) {
        // Command results are only kept in this list and logged. They are never broadcast, whereas
        // the real push client delivers them to the app's PushMessageReceiver.onCommandResult.
        sCommands.add(new MiPushCommandMessage(command, 0L, category, Arrays.asList(args)));
        Logger.log(command + " " + Arrays.toString(args));
    }

    private static boolean validTime(int hour, int minute) {
        return hour >= 0 && hour < 24 && minute >= 0 && minute < 60;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
