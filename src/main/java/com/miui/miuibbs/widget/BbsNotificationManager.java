/*
 * Builds and posts the notifications for a feedback upload: a progress bar while uploading, a
 * success notice that opens the feedback's forum section, and failure notices whose retry action
 * restarts SyncService with the saved draft. One process-wide instance holds the system
 * notification manager, a soft reference to the context and a cache of built notifications keyed
 * by id. The success and upload-failed builders read the draft without a null check, so
 * setFeedbackDraft must come before showing them. showNotification builds on a cache miss and then
 * posts, while cancel drops both the posted notification and its cached copy.
 */
package com.miui.miuibbs.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.provider.FeedbackDraft;

import java.lang.ref.SoftReference;

public class BbsNotificationManager {
    /**
     * The ids run consecutively from 1 to 4, and each serves both as the cache key and as the
     * system notification id, so posting an id again replaces what is shown.
     */
    public static final int UPLOADING_FEEDBACK_NOTIFICATION = 1;
    public static final int UPLOAD_FEEDBACK_FAILED_NOTIFICATION = UPLOADING_FEEDBACK_NOTIFICATION + 1;
    public static final int UPLOAD_FEEDBACK_SUCCESS_NOTIFICATION = UPLOAD_FEEDBACK_FAILED_NOTIFICATION + 1;
    public static final int DUMP_BUGREPORT_FAILED_NOTIFICATION = UPLOAD_FEEDBACK_SUCCESS_NOTIFICATION + 1;
    private static BbsNotificationManager sInstance;
    private NotificationManager mNotificationManager;
    private SparseArray<Notification> mNotificationMap;
    /**
     * The soft reference lets the context be reclaimed; showNotification returns early before
     * building when it has been cleared.
     */
    private SoftReference<Context> mContextRef;
    private FeedbackDraft mFeedbackDraft;

    private BbsNotificationManager(Context context) {
        mContextRef = new SoftReference<Context>(context);
        if (mContextRef.get() != null) {
            mNotificationManager = (NotificationManager) mContextRef.get().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            mNotificationMap = new SparseArray<>();
        }
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance whatever
     * context they pass.
     */
    public static BbsNotificationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BbsNotificationManager(context);
        }
        return sInstance;
    }

    /**
     * 显示不同类型的通知，进度通知每次都重新生成
     *
     * @param notificationId 需要显示的通知类型
     * @param percent        进度
     */
    public void showNotification(int notificationId, int percent) {
        Notification tNotification = mNotificationMap.get(notificationId);
        // Progress is rebuilt on every call so that the bar follows the latest percent, while
        // other types are reused once cached, so a second failure call reposts the same object.
        if (tNotification == null || notificationId == UPLOADING_FEEDBACK_NOTIFICATION) {
            if (mContextRef.get() == null) {
                return;
            }

            switch (notificationId) {
                case UPLOADING_FEEDBACK_NOTIFICATION:
                    getProgressNotification(percent);
                    break;
                case UPLOAD_FEEDBACK_FAILED_NOTIFICATION:
                    getUploadFailedNotification();
                    break;
                case UPLOAD_FEEDBACK_SUCCESS_NOTIFICATION:
                    getUploadSuccessNotification();
                    break;
                case DUMP_BUGREPORT_FAILED_NOTIFICATION:
                    getBugreportFailedNotification();
                    break;
            }

            // The builders store their result in the map instead of returning it, which is why it
            // is looked up again here.
            tNotification = mNotificationMap.get(notificationId);
        }

        mNotificationManager.notify(notificationId, tNotification);
    }

    /**
     * 显示进度通知
     *
     * @param percent 进度
     */
    private void getProgressNotification(int percent) {
        Notification.Builder builder = new Notification.Builder(mContextRef.get());
        builder.setSmallIcon(R.mipmap.ic_app)
                .setContentTitle(mContextRef.get().getResources().getString(R.string.upload_feedback))
                .setContentText(mContextRef.get().getResources().getString(R.string.uploading) + percent + "%")
                .setWhen(System.currentTimeMillis())
                .setProgress(100, percent, false);
        Notification tNotification = builder.build();
        // Assigning replaces every builder flag; FLAG_NO_CLEAR keeps the user from clearing the
        // notice, so it stays until cancel(UPLOADING_FEEDBACK_NOTIFICATION).
        tNotification.flags = Notification.FLAG_NO_CLEAR;
        mNotificationMap.put(UPLOADING_FEEDBACK_NOTIFICATION, tNotification);
    }

    /**
     * 显示上传成功的通知，跳转到指定版块
     */
    private void getUploadSuccessNotification() {
        Notification.Builder builder = new Notification.Builder(mContextRef.get());
        builder.setSmallIcon(R.mipmap.ic_app)
                .setContentTitle(mContextRef.get().getResources().getString(R.string.upload_success))
                .setContentText(mContextRef.get().getResources().getString(R.string.click_to_see))
                .setWhen(System.currentTimeMillis());
        Notification tNotification = builder.build();
        // FLAG_AUTO_CANCEL removes the notice once the user taps it and opens the section.
        tNotification.flags = Notification.FLAG_AUTO_CANCEL;

        Bundle tBundle = new Bundle();
        tBundle.putString("show_ad_activity", "NOT_SHOW_POP_ADV");
        Intent tIntent = new Intent(mContextRef.get(), ForumViewActivity.class).setAction("show_topic_list")
                .putExtra("fid", mFeedbackDraft.getFid());
        // FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0 for this
        // activity, so the tap carries the fid of the current draft.
        PendingIntent pIntent = PendingIntent.getActivity(mContextRef.get(), 0, tIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        tNotification.contentIntent = pIntent;
        mNotificationMap.put(UPLOAD_FEEDBACK_SUCCESS_NOTIFICATION, tNotification);
    }

    /**
     * 显示上传失败的通知，并可以重试
     */
    private void getUploadFailedNotification() {
        Notification.Builder builder = new Notification.Builder(mContextRef.get());
        builder.setSmallIcon(R.mipmap.ic_app)
                .setContentTitle(mContextRef.get().getString(R.string.upload_fail))
                .setContentText(mContextRef.get().getString(R.string.network_is_unavailable));
        Intent tSyncIntent = new Intent(mContextRef.get(), SyncService.class);
        tSyncIntent.setAction("post_feedback")
                .putExtra("feedback_draft", mFeedbackDraft.toJson())
                .putExtra("need_bugreport", false);
        // FLAG_UPDATE_CURRENT keeps the existing pending intent but replaces its extras, so a
        // retry sends the draft JSON from the latest build.
        PendingIntent tIntentRetry = PendingIntent.getService(mContextRef.get(), 0, tSyncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.mipmap.ic_app, mContextRef.get().getString(R.string.retry), tIntentRetry);

        Bundle bundle = new Bundle();
        bundle.putBoolean("miui.showAction", true);
        builder.setExtras(bundle);

        Notification tNotification = builder.build();
        // Without a content intent, tapping only dismisses the notice; the retry action is the way
        // to resend.
        tNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationMap.put(UPLOAD_FEEDBACK_FAILED_NOTIFICATION, tNotification);
    }

    /**
     * 截取bugreport失败的通知，并可以重试
     */
    private void getBugreportFailedNotification() {
        Notification.Builder builder = new Notification.Builder(mContextRef.get());
        builder.setSmallIcon(R.mipmap.ic_app)
                .setContentTitle(mContextRef.get().getString(R.string.upload_fail))
                .setContentText(mContextRef.get().getString(R.string.fail_to_get_bugreport));
        Intent tSyncIntent = new Intent(mContextRef.get(), SyncService.class);
        tSyncIntent.setAction("post_feedback")
                .putExtra("feedback_draft", mFeedbackDraft != null ? mFeedbackDraft.toJson() : "")
                .putExtra("need_bugreport", true);
        PendingIntent tIntentRetry = PendingIntent.getService(mContextRef.get(), 0, tSyncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.mipmap.ic_app, mContextRef.get().getString(R.string.retry), tIntentRetry);

        Bundle bundle = new Bundle();
        bundle.putBoolean("miui.showAction", true);
        builder.setExtras(bundle);

        Notification tNotification = builder.build();
        tNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationMap.put(DUMP_BUGREPORT_FAILED_NOTIFICATION, tNotification);
    }

    /**
     * Removing the cached copy makes the next showNotification with this id rebuild it from the
     * current draft and context.
     */
    public void cancel(int notificationId) {
        mNotificationManager.cancel(notificationId);
        mNotificationMap.remove(notificationId);
    }

    /**
     * Returns this for chaining, as in
     * getInstance(ctx).setFeedbackDraft(draft).showNotification(UPLOAD_FEEDBACK_FAILED_NOTIFICATION,
     * 0); notifications already cached keep the old draft until cancelled.
     */
    public BbsNotificationManager setFeedbackDraft(FeedbackDraft feedbackDraft) {
        mFeedbackDraft = feedbackDraft;
        return this;
    }

}
