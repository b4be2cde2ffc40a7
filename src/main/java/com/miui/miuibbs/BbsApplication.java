/*
 * Sets up process-wide state when the app process starts. onCreate stores a static context,
 * detects MIUI from two system APK paths, starts crash reporting and statistics, builds a shared
 * Volley queue, picks the update method and loads the MIUI font. Slower setup runs in InitialTask
 * on a dedicated HandlerThread, so it finishes after onCreate returns, in no fixed order with the
 * shop SDK setup. Other code reads the static context, font and MIUI flag, and uses the instance
 * getters and setters as in-memory flags that are never persisted here.
 */
package com.miui.miuibbs;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.DeviceManager;
import com.miui.miuibbs.utility.PushManager;
import com.miui.miuibbs.utility.Util;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.market.sdk.Constants;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mishopsdk.ShopApp;
import com.xiaomi.mishopsdk.account.adapter.AppAccountManager;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;

import java.io.File;
import java.lang.reflect.Field;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BbsApplication extends Application {
    /**
     * Assigned in onCreate, so getContext returns null before the application is created.
     */
    private static Context sContext;
    private RequestQueue mQueue;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    public static Typeface sTypefaceMiuiRegular;
    private boolean mIsBbsActivityExist;
    private long mForumLastPost;
    /**
     * Starts as true and is overwritten by checkMiuiSystem in onCreate, so any read before that
     * sees true.
     */
    private static boolean sIsMiuiSystem = true;
    private int mAdTypeTab1Index;
    private int mAdTypeTab2Index;

    public static Context getContext() {
        return sContext;
    }

    public RequestQueue getQueue() {
        return mQueue;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so that classes packed into secondary dex files can be loaded
        // during startup.
        MultiDex.install(base);
    }

    public void initServices() {
        // Crash reporting starts only when no CTA prompt is needed and the build is not the
        // English channel; otherwise Bugly stays off for the whole process.
        if (!Util.needCtaPrompt(this) && !Util.isEnglishChannel()) {
            CrashReport.initCrashReport(getApplicationContext(), BuildConfig.BUGLY_ID, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        checkMiuiSystem();
        initServices();
        // init MiStat SDK
        MiStatInterface.initialize(getApplicationContext(), BuildConfig.XIAOMI_APPID, BuildConfig.XIAOMI_APPKEY, BuildConfig.CHANNEL);

        ApiManager.getInstance().init(this);
        // One queue per process, shared by callers through getQueue.
        mQueue = Volley.newRequestQueue(getApplicationContext());

        // Tablets update through the download manager; other devices go through the market.
        XiaomiUpdateAgent.setUpdateMethod(DeviceManager.isTablet()
                ? Constants.UpdateMethod.DOWNLOAD_MANAGER
                : Constants.UpdateMethod.MARKET);

        initFont();

        mHandlerThread = new HandlerThread("BbsApplication_background_thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // getLooper on a started HandlerThread waits until the looper exists, so InitialTask is
        // normally posted.
        if (mHandler.getLooper() != null){
            mHandler.post(new InitialTask(this));
        }
        // Runs on the main thread right after InitialTask is posted, so it may start before the
        // background work is done.
        initialShopSDK();
    }

    private void checkMiuiSystem(){
        // MIUI is assumed when either path exists; this is a plain file lookup with no version
        // check.
        sIsMiuiSystem = new File("/system/app/miui.apk").exists()
                || new File("/system/app/miui/miui.apk").exists();
    }

    private void initFont() {
        // Views take this asset font by default unless a layout sets the fontPath attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Miui-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // May be null if the font loads neither from assets nor from the system fonts folder;
        // changeTypeFade then stores that value in MONOSPACE.
        sTypefaceMiuiRegular = getMiuiTypeface("Miui-Regular.ttf");
        changeTypeFade();
    }

    private Typeface getMiuiTypeface(String typeFacekey) {
        Typeface typeface = null;
        // Tries the APK assets under fonts/ first, then /system/fonts with the same name; if both
        // throw, null is returned and only the asset failure is printed.
        try {
            typeface = Typeface.createFromAsset(getApplicationContext()
                    .getAssets(), "fonts/" + typeFacekey);
        } catch (RuntimeException e1) {
            try {
                typeface = Typeface.createFromFile("/system/fonts/" + typeFacekey);
            } catch (RuntimeException e2) {
                e1.printStackTrace();
            }
        }

        return typeface;
    }

    // Replaces the system MONOSPACE typeface with the MIUI font via reflection
    @SuppressWarnings("JavaReflectionMemberAccess")
    private void changeTypeFade() {
        try {
            // MONOSPACE is static, so set takes a null receiver; afterwards code that reads
            // Typeface.MONOSPACE gets the MIUI font. Reflection failures are only printed, leaving
            // the system typeface in place.
            Field defaultField = Typeface.class.getDeclaredField("MONOSPACE");
            defaultField.setAccessible(true);
            defaultField.set(null,sTypefaceMiuiRegular);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void initialShopSDK(){
        // English-flavor builds skip the shop SDK; other builds start it asynchronously, passing
        // true when no CTA prompt is needed.
        if (!isEnglishChannel()){
            ShopApp.getInstance().onInitAsync(this, !Util.needCtaPrompt(this), new AppAccountManager(BbsApplication.this) {
                @Override
                public boolean hostAccountHasLogin() {
                    return BbsAccountManager.getInstance(BbsApplication.this).isLogin();
                }

                @Override
                public int getLoginType() {
                    return super.getLoginType();
                }

                @Override
                public boolean isUseSystem() {
                    return super.isUseSystem();
                }

                @SuppressWarnings("deprecation")
                @Override
                public void gotoLocalLoginUI(Activity launchActivity, final AccountManagerCallback<Bundle> callback) {
                    // Starts the BBS login only when no account is logged in; the callback
                    // argument is not used, and the login result goes to SimpleMyInfoCallback.
                    if (!BbsAccountManager.getInstance(launchActivity).isLogin()){
                        BbsAccountManager.getInstance(launchActivity).loginAccount(launchActivity
                                , new ConfirmAccountTask.SimpleMyInfoCallback(launchActivity));
                    }
                }
            });
        }
    }

    public static boolean isMiuiSystem() {
        return sIsMiuiSystem;
    }

    private boolean isEnglishChannel(){
        return "english".equals(BuildConfig.FLAVOR);
    }

    public boolean isBbsActivityExist() {
        return mIsBbsActivityExist;
    }

    /**
     * Held in memory only, so it is false again after the process restarts.
     */
    public void setBbsActivityExist(boolean bbsActivityExist) {
        mIsBbsActivityExist = bbsActivityExist;
    }

    public long getForumLastPost() {
        return mForumLastPost;
    }

    public void setForumLastPost(long forumLastPost) {
        mForumLastPost = forumLastPost;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (mHandlerThread != null){
            // quitSafely lets tasks already queued, such as InitialTask, finish before the looper
            // stops.
            mHandlerThread.quitSafely();
        }
    }

    public int getAdTypeTab1Index() {
        return mAdTypeTab1Index;
    }

    public void setAdTypeTab1Index(int adTypeTab1Index) {
        mAdTypeTab1Index = adTypeTab1Index;
    }

    public int getAdTypeTab2Index() {
        return mAdTypeTab2Index;
    }

    public void setAdTypeTab2Index(int adTypeTab2Index) {
        mAdTypeTab2Index = adTypeTab2Index;
    }

    /**
     * Runs once on the background thread and keeps the application to reach preferences, the cache
     * folder and the push logger.
     */
    private class InitialTask implements Runnable {
        private Application mApp;

        public InitialTask(Application application) {
            mApp = application;
        }

        @Override
        public void run() {
            MiStatInterface.setUploadPolicy(0, 0L);
            MiStatInterface.enableLog();
            // English-channel builds on non-MIUI devices mark statistics as non-MIUI global market
            // and turn the exception catcher off; every other case turns it on.
            if(BBSMiStatInterface.isEnglishChannelAndNotMiuiSys()) {
                MiStatInterface.setNonMiuiGlobalMarket(true);
                MiStatInterface.enableExceptionCatcher(false);
            } else {
                MiStatInterface.enableExceptionCatcher(true);
            }

            URLStatsRecorder.enableAutoRecord();
            // Uses the static context, which onCreate set before posting this task.
            PushManager.getInstance(BbsApplication.getContext()).ensureInit();

            // Push SDK errors go to Log.e under a tag the SDK may replace through setTag; messages
            // without a throwable are dropped.
            Logger.setLogger(mApp, new LoggerInterface() {
                private String mTag = "enbbs:PushService";

                @Override
                public void setTag(String tag) {
                    mTag = tag;
                }

                @Override
                public void log(String content, Throwable t) {
                    Log.e(mTag, content, t);
                }

                @Override
                public void log(String content) {
                }
            });

            // Drop the cached forum list after an app version change
            if(!BuildConfig.VERSION_NAME.equals(PreferencesUtil.getInfoString(mApp, "installed_version"))) {
                File forumCache = new File(mApp.getCacheDir(), "forums_v2");
                if(forumCache.exists()){
                    forumCache.delete();
                }
                // Storing the current version means the cache is dropped once per version change;
                // when nothing is stored yet, the comparison also fails, so a first run deletes
                // and records too.
                PreferencesUtil.putInfoString(mApp, "installed_version", BuildConfig.VERSION_NAME);
            }
        }
    }

}
