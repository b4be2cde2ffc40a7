/*
 * Reacts to broadcasts: it reports a finished download by toast, hands a finished bugreport to
 * SyncService, and on a timeout looks for a recent bugreport file itself before giving up. The
 * static flag mIsSending makes the bugreport hand-off happen at most once. The completion path and
 * the timeout path both check and set it, and only resetStatus clears it, so a later report needs
 * resetStatus called first. A "schedule_task" broadcast only starts SyncService with a
 * status-query action.
 */
package com.miui.miuibbs.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.provider.FeedbackDraft;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.DumpBugreportTimerService;
import com.miui.miuibbs.widget.BbsNotificationManager;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class BbsReceiver extends BroadcastReceiver {
    private static final String TAG = "BbsReceiver";

    /**
     * Static, so the value survives between broadcasts, each of which may be handled by a new
     * receiver object; it becomes true once a bugreport has been passed to SyncService.
     */
    public static boolean mIsSending = false;
    public static boolean mIsBuildingLog = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            long downloadId = intent
                    .getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager dm = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = null;
            try {
                cursor = dm.query(new DownloadManager.Query()
                        .setFilterById(downloadId));

                // Anything other than a row with STATUS_SUCCESSFUL, including no matching row,
                // falls through to the failure toast.
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor
                            .getColumnIndex(DownloadManager.COLUMN_STATUS);

                    if (DownloadManager.STATUS_SUCCESSFUL == cursor
                            .getInt(columnIndex)) {
                        UiUtil.showToast(R.string.info_download_complete);
                        return;
                    }
                }
                UiUtil.showToast(R.string.info_download_failed);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("miui.intent.action.BUGREPORT_COMPLETE".equals(action)) {
            // Skipped if the timeout path has already sent a report.
            if (!mIsSending) {
                Log.d(TAG, "receive bugreport completed broadcast");
                mIsSending = true;
                context.stopService(new Intent(context, DumpBugreportTimerService.class));
                context.startService(new Intent(context, SyncService.class)
                        .setAction(action).setData(intent.getData()));
            }
        } else if ("dump_bugreport_timeout".equals(action)) {
			if (!mIsSending) {
                Intent nextIntent = new Intent(context, SyncService.class);
                nextIntent.setAction("miui.intent.action.BUGREPORT_COMPLETE");
                String fixedPath = "/storage/emulated/0/MIUI/debug_log";
                File logDir = new File(fixedPath);

                if (logDir.exists() && logDir.isDirectory()) {
                    String[] files = logDir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.startsWith("bugreport");
                        }
                    });

                    if (files != null && files.length > 0) {
                        // Sorting by name puts the newest file last, because the names share the
                        // fixed-width timestamp layout parsed below.
                        Arrays.sort(files);
                        String fileName = files[files.length - 1];
                        try {
                            // the file name carries its creation time between the first '-' and the first '.'
                            int start = fileName.indexOf('-');
                            int end = fileName.indexOf('.');
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
                            long bugreportTime = sdf.parse(fileName.substring(start + 1, end)).getTime();
                            // A file counts as fresh only if now is within 120000 ms (two minutes)
                            // of its timestamp; for example, a file stamped 90 seconds ago is sent
                            // and one stamped three minutes ago is ignored.
                            long effectiveTime = bugreportTime + 120000L;

                            if (System.currentTimeMillis() < effectiveTime) {
                                mIsSending = true;
                                context.stopService(new Intent(context, DumpBugreportTimerService.class));
                                // Uses the same action as a real completion broadcast, so
                                // SyncService handles both cases the same way.
                                nextIntent.setData(Uri.parse(fixedPath + "/" + fileName));
                                context.startService(nextIntent);
                                return;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "log file name format is changed");
                        }
                    }
                } else {
                    Log.e(TAG, "debug log directory is changed");
                }

                // Gives up once the "times" extra reaches 30: any saved feedback draft is shown in
                // a notification and both flags are cleared so a later attempt can start fresh.
                // Below 30 the method returns and leaves the flags as they are.
                if (intent.getIntExtra("times", 0) >= 30) {
                    FeedbackDraft fd = PreferencesUtil.restoreFeedbackDraft(context);
                    if (fd != null) {
                        BbsNotificationManager.getInstance(context)
                                .setFeedbackDraft(fd)
                                .showNotification(4, 0);
                    }
                    resetStatus();
                }
            }
        } else if ("schedule_task".equals(action)) {
            context.startService(new Intent(context, SyncService.class).setAction("query_check_status"));
        }
    }

    public static void resetStatus() {
        mIsSending = false;
        mIsBuildingLog = false;
    }
}
