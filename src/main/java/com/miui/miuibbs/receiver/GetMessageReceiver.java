/*
 * Handles MiPush callbacks. A tapped notification is parsed from JSON into a Response and opens a
 * URL chosen by notify id and response type. An arrived notification starts SyncService jobs that
 * refetch conversations, messages or notifications. A failed command result rolls the matching
 * saved setting back to its "_before" copy and reports the error. The callbacks share no state
 * beyond the preferences they read and write.
 */
package com.miui.miuibbs.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.provider.Response;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.LogUtils;
import com.miui.miuibbs.util.PreferencesUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * Message Receiver
 * receive message from MiPush Server
 */
public class GetMessageReceiver extends PushMessageReceiver {

    private static final String TAG = "GetMessageReceiver";

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        int msgType = message.getMessageType();
        // Only malformed JSON is caught; the error report then carries the whole message text.
        try {
            Response response = new Gson().fromJson(message.getContent(), Response.class);
            Uri uri = null;
            String type = response.getType();
            // Handles message types 0, 2 and 3; any other type, or a notify id other than 1, 2 or
            // 3, does nothing.
            if (msgType == 0 || 3 == msgType
                    || 2 == msgType) {
                switch (message.getNotifyId()) {
                    // Id 1 opens the response URL in a new task, with extras that name
                    // ForumViewActivity as the ad screen and force it to show.
                    case 1:
                        Bundle bundle = new Bundle();
                        bundle.putString("show_ad_activity", ForumViewActivity.class.getName());
                        bundle.putBoolean("force_show_adv", true);

                        ActionUtil.viewUrl(context, response.getUrl(), Intent.FLAG_ACTIVITY_NEW_TASK, true, bundle);
                        break;
                    // Id 2 maps "pm" to the private message page and "grouppm" to the public one;
                    // any other type leaves uri null, so nothing opens.
                    case 2:
                        if ("pm".equals(type)) {
                            uri = MySpaceActivity.sPrivateMessageUri;
                        } else if ("grouppm".equals(type)) {
                            uri = MySpaceActivity.sPublicMessageUri;
                        }
                        if (uri != null) {
                            ActionUtil.viewUrl(context, uri.toString(), Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        break;
                    // Id 3 works the same way for "notice" and "system" notifications.
                    case 3:
                        if ("notice".equals(type)) {
                            uri = MySpaceActivity.sPrivateNotificationUri;
                        } else if ("system".equals(type)) {
                            uri = MySpaceActivity.sPublicNotificationUri;
                        }
                        if (uri != null) {
                            ActionUtil.viewUrl(context, uri.toString(), Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        break;
                }
            }
        } catch (JsonSyntaxException jse) {
            LogUtils.errorReport(TAG, null, null, null, message.toString());
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        int msgType = miPushMessage.getMessageType();
        // Unlike the click handler, this does not handle type 0.
        if (3 == msgType
                || 2 == msgType) {
            switch (miPushMessage.getNotifyId()) {
                // Id 2 refreshes both private conversations and public messages, as two separate
                // service starts.
                case 2:
                    context.startService(new Intent(context, SyncService.class)
                            .setAction("fetch_private_conversation"));
                    context.startService(new Intent(context, SyncService.class)
                            .setAction("fetch_public_message"));
                    break;
                case 3:
                    context.startService(new Intent(context, SyncService.class)
                            .setAction("fetch_notification"));
                    break;
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        switch (miPushCommandMessage.getCommand()) {
            case "set-account":
                // A non-zero result code means the command failed, so "enable_msg" is restored
                // from "enable_msg_before", defaulting to false here and to true in the
                // unset-account case below.
                if (miPushCommandMessage.getResultCode() != 0L) {
                    PreferencesUtil.putBoolean(context, "enable_msg",
                            PreferencesUtil.getBoolean(context,
                                    "enable_msg_before", false));
                    LogUtils.errorReport(TAG, miPushCommandMessage.getCommand(), null, null,
                            String.valueOf(miPushCommandMessage.getResultCode()));
                }
                break;
            case "unset-account":
                if (miPushCommandMessage.getResultCode() != 0L) {
                    PreferencesUtil.putBoolean(context, "enable_msg",
                            PreferencesUtil.getBoolean(context,
                                    "enable_msg_before", true));
                    LogUtils.errorReport(TAG, miPushCommandMessage.getCommand(), null, null,
                            String.valueOf(miPushCommandMessage.getResultCode()));
                }
                break;
            case "accept-time":
                if (miPushCommandMessage.getResultCode() != 0L) {
                    // Restores the accept window from the "_before" keys, defaulting to a 22:00
                    // start and 08:00 end when those were never saved.
                    SharedPreferences accepTimePreference = context.getSharedPreferences(
                            "accept_time", 0);
                    SharedPreferences.Editor editor = accepTimePreference.edit();
                    editor.putInt("start_hour", accepTimePreference.getInt("start_hour_before", 22));
                    editor.putInt("start_minute", accepTimePreference.getInt("start_minute_before", 0));
                    editor.putInt("end_hour", accepTimePreference.getInt("end_hour_before", 8));
                    editor.putInt("end_minute", accepTimePreference.getInt("end_minute_before", 0));
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.apply();
                    LogUtils.errorReport(TAG, miPushCommandMessage.getCommand(), null, null,
                            String.valueOf(miPushCommandMessage.getResultCode()));
                }
                break;
        }
        // The base class is called for every command, after any rollback.
        super.onCommandResult(context, miPushCommandMessage);
    }
}
