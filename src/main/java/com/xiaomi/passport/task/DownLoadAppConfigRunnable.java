/*
 * Downloads and saves the app configuration at most once per 24 hours, throttled by a timestamp
 * kept in shared preferences. After a successful download it notifies an optional callback. The
 * download blocks the thread calling run, and the callback may be set from a different thread.
 */
package com.xiaomi.passport.task;

import android.app.Application;

import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.SharedPreferencesUtil;

public class DownLoadAppConfigRunnable implements Runnable {
    private static final String TAG = "DownLoadAppConfigRunnable";
    private static final long MILLI_SECONDS_IN_24_HOURS = 24 * 3600 * 1000;
    private static final String LAST_DOWNLOAD_APP_CONFIG_TIME = "lastDownloadTime";
    private final Application mApp;
    /**
     * Volatile, so a callback set on one thread is seen by the thread executing run.
     */
    private volatile onDownLoadSuccessCallback mOnDownLoadSuccessCallback;

    public DownLoadAppConfigRunnable(Application mApp) {
        this.mApp = mApp;
    }

    @Override
    public void run() {
        SharedPreferencesUtil mSp = AppConfigure.getInstance().getSharedPreference();
        // With the default of 0, the first run always downloads. Because of abs, a stored time up
        // to 24 hours ahead of the clock also skips.
        if (Math.abs(System.currentTimeMillis() -
                mSp.getLong(LAST_DOWNLOAD_APP_CONFIG_TIME, 0)) < MILLI_SECONDS_IN_24_HOURS) {
            AccountLog.i(TAG, "not download twice within 24 hours");
            return;
        }
        XMPassportSettings.ensureApplicationContext(mApp);
        try {
            AccountHelper.downLoadAndSaveAppConf();
            if (mOnDownLoadSuccessCallback != null) {
                mOnDownLoadSuccessCallback.call();
            }
            // Saved only after the download and the callback succeed, so any exception keeps the
            // old time and the next run tries again.
            mSp.saveLong(LAST_DOWNLOAD_APP_CONFIG_TIME, System.currentTimeMillis());
        } catch (Exception e) {
            AccountLog.e(TAG, "failed to get app config", e);
        }
    }

    public interface onDownLoadSuccessCallback {
        void call();
    }

    public void setDownloadSuccessCallback(onDownLoadSuccessCallback mOnDownLoadSuccessCallback) {
        this.mOnDownLoadSuccessCallback = mOnDownLoadSuccessCallback;
    }
}
