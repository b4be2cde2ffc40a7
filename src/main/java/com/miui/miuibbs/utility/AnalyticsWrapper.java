/*
 * Reports one ad event to the analytics SDK: the constructor keeps the action name, extra data and
 * optional monitor URLs, and getTracker builds an AdAction from them and tracks it under
 * CONFIG_KEY.
 */
package com.miui.miuibbs.utility;

import android.content.Context;

import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.AdAction;
import com.xiaomi.analytics.Analytics;

import java.util.Arrays;
import java.util.List;

public class AnalyticsWrapper{
    public static final String CONFIG_KEY = "miuibbs_adfeedback";
    public static final String ACTION_APP_START_DOWNLOAD = "APP_START_DOWNLOAD";
    public static final String ACTION_APP_INSTALL_SUCCESS = "APP_INSTALL_SUCCESS";
    public static final String ACTION_VIEW = "VIEW";
    public static final String ACTION_LOAD = "LOAD";
    public static final String ACTION_CLICK = "CLICK";
    private String action;
    private String ex;
    private String[] adMonitorUrls;

    public AnalyticsWrapper(String action, String ex, String[] adMonitorUrls){
        this.action = action;
        this.ex = ex;
        this.adMonitorUrls = adMonitorUrls;
    }

    public void getTracker(Context context) {
        Analytics analytics = Analytics.getInstance(context);
        AdAction adAction = Actions.newAdAction(action);
        if (adMonitorUrls != null) {
            // Monitor URLs are attached only when given; a null array sends the event without
            // them.
            List<String> adMonitorUrlsArray = Arrays.asList(adMonitorUrls);
            // 附加第三方监控地址，没有可以不调用
            adAction.addAdMonitor(adMonitorUrlsArray);
        }
        // Each call stamps the current time, so one instance can report repeated events that carry
        // distinct times.
        adAction.addParam("v", "sdk_1.0")
                .addParam("t", System.currentTimeMillis())
                .addParam("e", action)
                .addParam("ex", ex);

        analytics.getTracker(CONFIG_KEY).track(adAction);
    }
}
