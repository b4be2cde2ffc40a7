/*
 * Lazily creates one shared manager bound to the application context and uses it to drive MiPush
 * registration, the push accept-time window and a daily scheduled broadcast. ensureInit registers
 * push and applies the accept window only when shouldInit passes, then schedules the daily task
 * unless Util.isEnglishChannel is true. The quiet-hours start and end are stored as hour and
 * minute ints in the "accept_time" preferences file; queryAcceptTime turns them back into Dates,
 * and updateSilentMode passes them to MiPush in reverse order, so the quiet end opens the accept
 * window and the quiet start closes it.
 */
package com.miui.miuibbs.utility;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.receiver.BbsReceiver;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.PreferencesUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PushManager {

    private final Context mContext;
    private static PushManager sInstance = null;

    public static final String KEY_ENABLE_TIME = "enable_time";

    public static final String KEY_ENABLE_SUBSCRIBES = "enable_subscribes";
    public static final String KEY_ENABLE_MSG = "enable_msg";
    public static final String KEY_ENABLE_MSG_BEFORE = "enable_msg_before";
    public static final String KEY_ENABLE_DAILY_TASK = "enable_check_notify";
    public static final String KEY_SILENT_MODEL_ENABLE = "silent_mode_enable";

    public static final String KEY_START_TIME_BEFORE = "start_time_before";
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_END_TIME_BEFORE = "end_time_before";
    public static final String KEY_END_TIME = "end_time";

    public static final String ACCEPT_TIME = "accept_time";
    public static final String START_HOUR = "start_hour";
    public static final String START_MINUTE = "start_minute";
    public static final String END_HOUR = "end_hour";
    public static final String END_MINUTE = "end_minute";

    public static final String START_HOUR_BEFORE = "start_hour_before";
    public static final String START_MINUTE_BEFORE = "start_minute_before";
    public static final String END_HOUR_BEFORE = "end_hour_before";
    public static final String END_MINUTE_BEFORE = "end_minute_before";

    private PushManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static PushManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushManager(context);
        }

        return sInstance;
    }

    public void ensureInit() {
        if (shouldInit()){
            registerPush("PUSH_APP_ID_PLACEHOLDER", "PUSH_APP_KEY_PLACEHOLDER");
            updateSilentMode();
        }
        if (!Util.isEnglishChannel()) {
            scheduleTask();
        }
    }

    public void registerPush(String appId, String appKey) {
        MiPushClient.registerPush(mContext, appId, appKey);
    }

    public void registerUserAccount() {
        String xiaomiId = BbsAccountManager.getInstance(mContext).queryAccountInfo().getXiaomiAccount();
        MiPushClient.setUserAccount(mContext, xiaomiId, null);
    }

    public void unregisterUserAccount() {
        String xiaomiId = BbsAccountManager.getInstance(mContext).queryAccountInfo().getXiaomiAccount();
        MiPushClient.unsetUserAccount(mContext, xiaomiId, null);
    }

    // Push is only initialised in the app's main process.
    private boolean shouldInit() {
        // Push stays off while the CTA prompt or private protection is pending.
        if (Util.needCtaPrompt(mContext) || PrivateManager.needPrivateProtection()) {
            return false;
        }
        ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();
        String mainProcessName = mContext.getPackageName();
        int myPid = android.os.Process.myPid();
        // With no process list there is no way to confirm the main process, so init is skipped.
        if (processInfo == null || processInfo.isEmpty()) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processInfo) {
            // The main process is taken to be the one whose name equals the package name and whose
            // pid is this process's pid.
            if (info!=null && info.pid == myPid && mainProcessName != null && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }


    public void updateSilentMode() {
        Date acceptTimeStart = queryAcceptTime("start_time");
        Date acceptTimeEnd = queryAcceptTime("end_time");
        int[] acceptHourStart = FormatUtil.parseDate(acceptTimeStart);
        int[] acceptHourEnd = FormatUtil.parseDate(acceptTimeEnd);
        // The end of quiet hours is passed as the accept start and the quiet start as the accept
        // end; with the defaults 22:00 and 8:00, pushes are accepted from 8:00 to 22:00.
        if (acceptHourStart != null && acceptHourEnd != null)
            MiPushClient.setAcceptTime(mContext, acceptHourEnd[0], acceptHourEnd[1], acceptHourStart[0], acceptHourStart[1], null);
    }

    public void updateUserAccount() {
        // Push defaults to enabled when KEY_ENABLE_MSG has never been set.
        boolean pushEnabled = PreferencesUtil.getDefaultPreferences(mContext).getBoolean(KEY_ENABLE_MSG, true);
        if (pushEnabled) {
            registerUserAccount();
        } else {
            unregisterUserAccount();
        }
    }

    public void updateAcceptTime(Date date, String key) {
        // Index 0 is stored as the hour and index 1 as the minute; a null result writes nothing.
        int[] hour = FormatUtil.parseDate(date);
        if (hour != null) {
            SharedPreferences sp = this.mContext.getSharedPreferences(ACCEPT_TIME, 0);
            SharedPreferences.Editor editor = sp.edit();
            // Keys other than "start_time" and "end_time" leave the editor empty, so apply writes
            // no change.
            if ("start_time".equals(key)) {
                editor.putInt(START_HOUR, hour[0]);
                editor.putInt(START_MINUTE, hour[1]);
            } else if ("end_time".equals(key)) {
                editor.putInt(END_HOUR, hour[0]);
                editor.putInt(END_MINUTE, hour[1]);

            }
            editor.apply();
        }
    }

    public Date queryAcceptTime(String key) {
        int[] time = new int[2];
        // Silent mode defaults to on, which gives stored or default quiet hours of 22:00 to 8:00.
        boolean isSilentModeEnable = PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean(KEY_SILENT_MODEL_ENABLE, true);
        if (isSilentModeEnable) {
            SharedPreferences sp = this.mContext.getSharedPreferences(ACCEPT_TIME, 0);
            if ("start_time".equals(key)) {
                time[0] = sp.getInt("start_hour", 22);
                time[1] = sp.getInt("start_minute", 0);
            } else if ("end_time".equals(key)) {
                time[0] = sp.getInt("end_hour", 8);
                time[1] = sp.getInt("end_minute", 0);
            }
        } else {
            // With silent mode off, start 23:59 and end 0:00 make updateSilentMode accept from
            // 0:00 to 23:59, almost the whole day.
            if ("start_time".equals(key)) {
                time[0] = 23;
                time[1] = 59;
            } else if ("end_time".equals(key)) {
                time[0] = 0;
                time[1] = 0;
            }
        }
        // An unrecognised key leaves both fields at zero, so it yields midnight.
        return FormatUtil.parseDate(time[0], time[1]);
    }

    public void scheduleTask() {
        boolean isDailyTaskEnable = PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean(KEY_ENABLE_DAILY_TASK, true);
        Intent intent = new Intent(this.mContext, BbsReceiver.class).setAction(IntentExtra.ACTION_SCHEDULE_TASK);
        // The same receiver, action and request code give the same PendingIntent, which lets
        // cancel find an alarm set by an earlier call.
        PendingIntent pi = PendingIntent.getBroadcast(this.mContext, 0, intent, 0);
        if (isDailyTaskEnable) {
            long now = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Setting the zone after the time keeps the instant and recomputes the fields in
            // GMT+8, so the 17:00 set below is 17:00 GMT+8.
            cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            cal.set(Calendar.HOUR_OF_DAY, 17);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long planAt = cal.getTimeInMillis();
            // Example: at 18:30 GMT+8 today's 17:00 has passed, so the plan moves to tomorrow at
            // 17:00, 22.5 hours away.
            if (now > planAt) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
                planAt = cal.getTimeInMillis();
            }
            // The alarm type counts elapsed realtime, so the wall-clock delay is added to the
            // current elapsed time; in the example that is elapsedRealtime plus 22.5 hours.
            long r = (planAt - now) + SystemClock.elapsedRealtime();

            AlarmManager am = (AlarmManager) this.mContext.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first clears any earlier schedule for this PendingIntent before the daily
            // repeat is set again.
            am.cancel(pi);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, r, AlarmManager.INTERVAL_DAY, pi);
        } else {
            AlarmManager am = (AlarmManager) this.mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        }
    }
}
