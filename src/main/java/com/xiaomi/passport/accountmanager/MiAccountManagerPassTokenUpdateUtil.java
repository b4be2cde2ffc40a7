/*
 * Replaces the passtoken stored in the account manager with the one in a fresh AccountInfo. It
 * does this only when the info's rePassToken matches the uppercase MD5 of the currently stored
 * token. Writes are capped per day by a date and a counter in shared preferences: checkFrequency
 * reads them before a write, and incrementFrequency advances them after it.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.accountsdk.utils.CloudCoder;
import com.xiaomi.passport.utils.SharedPreferencesUtil;

import java.util.concurrent.TimeUnit;

public class MiAccountManagerPassTokenUpdateUtil {

    private static final String TAG = "MiAccountManagerPassTok";

    private static final long MS_PER_DAY = TimeUnit.DAYS.toMillis(1);

    private static final String SP_KEY_DATE = "date";
    private static final String SP_KEY_TIMES = "frequency";
    /**
     * At most this many passtoken writes are allowed within one day as computed by nowDate.
     */
    private static final int MAX_TIMES_PER_DAY = 100;


    private final SharedPreferencesUtil spUtil;

    public MiAccountManagerPassTokenUpdateUtil(Context context) {
        spUtil = new SharedPreferencesUtil(context, "passport_passtoken_update_util");
    }

    /**
     * 调用 {@link MiAccountManager#setPassword(Account, String)} 更新passtoken.
     */
    public void updateIfNeeded(MiAccountManager am, Account account, AccountInfo accountInfo) {
        if (am == null || account == null || accountInfo == null) return;

        final String rePassToken = accountInfo.getRePassToken();
        if (!TextUtils.isEmpty(rePassToken)) {
            // Locking on the class rather than the instance serializes the read, compare and write
            // across all instances in the process.
            synchronized (MiAccountManagerPassTokenUpdateUtil.class) {
                // 获取 MiAccountManager 中的passtoken, MD5
                final String now = getRealPasstoken(am, account);
                final String md5Now = CloudCoder.getMd5DigestUpperCase(now);

                // 新的passtoken, rePassToken
                final String newOne = accountInfo.getPassToken();
                final String check = rePassToken.toUpperCase();

                // Skips the write when the stored token already equals the new one, so repeated
                // calls with the same info use none of the daily quota.
                if (!TextUtils.equals(newOne, now) && TextUtils.equals(check, md5Now)) {
                    if (checkFrequency()) {
                        // 限制调用
                        final ExtendedAuthToken eat = ExtendedAuthToken.build(newOne, accountInfo.getPsecurity());
                        am.setPassword(account, eat.toPlain());
                        incrementFrequency();
                        AccountLog.d(TAG, "passtoken updated in MiAM");
                    }
                }
            }
        }
    }

    /**
     * Returns the authToken part of the stored password, or null when the password is empty or
     * cannot be parsed.
     */
    public String getRealPasstoken(MiAccountManager am, Account account) {
        String passToken = null;
        if (am != null && account != null) {
            String password = am.getPassword(account);
            if (!TextUtils.isEmpty(password)) {
                ExtendedAuthToken extPass = ExtendedAuthToken.parse(password);
                if (extPass != null) {
                    passToken = extPass.authToken;
                }
            }
        }
        return passToken;
    }

    private boolean checkFrequency() {
        // A stored date other than today means the counter is stale, so the write is allowed; on
        // the same day, 99 earlier writes allow one more and 100 block.
        return getSpDate() != nowDate() || getSpTimes() < MAX_TIMES_PER_DAY;
    }

    private void incrementFrequency() {
        // On the first write of a new day, the date moves forward and the counter restarts at 1.
        if (getSpDate() == nowDate()) {
            saveSpTimes(getSpTimes() + 1);
        } else {
            saveSpDate(nowDate());
            saveSpTimes(1);
        }
    }

    private long nowDate() {
        // Whole days since the Unix epoch, so days roll over at midnight UTC; 1.5 days of
        // milliseconds gives day 1.
        return System.currentTimeMillis() / MS_PER_DAY;
    }

    private long getSpDate() {
        return spUtil.getLong(SP_KEY_DATE, 0L);
    }

    private void saveSpDate(long date) {
        spUtil.saveLong(SP_KEY_DATE, date);
    }

    private int getSpTimes() {
        return spUtil.getInt(SP_KEY_TIMES, 0);
    }

    private void saveSpTimes(int times) {
        spUtil.saveInt(SP_KEY_TIMES, times);
    }
}
