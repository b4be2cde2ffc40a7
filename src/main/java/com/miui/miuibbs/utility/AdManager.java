/*
 * Requests advertisements from the forum REST API and holds ad placement settings for feeds. A
 * single instance, built from the application context, reads the stream offsets once from the app
 * configuration. The fetch methods fill a parameter map, fetchAdvertisements adds a JSON client
 * description and queues a cookie-carrying request on the application's queue, and the response
 * string goes to the caller's listener. Per-tab ad positions are kept on the application object,
 * so they outlive the screens that use them.
 */
package com.miui.miuibbs.utility;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.model.AdInfo;
import com.miui.miuibbs.model.SplashAdInfo;
import com.miui.miuibbs.provider.AdConfig;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.restful.RestfulUtil;
import com.miui.miuibbs.util.UriUtil;

import java.util.HashMap;
import java.util.Map;

public class AdManager {
    private Context mContext;
    private RequestQueue mReqQueue;
    private int mAdOffsetBegin;
    private int mAdOffsetInterval;

    private static AdManager mInstance;
    /**
     * Later calls ignore their context and return the first instance.
     */
    public static AdManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AdManager(context);
        }

        return mInstance;
    }

    private AdManager(Context context) {
        mContext = context.getApplicationContext();
        mReqQueue = ((BbsApplication) mContext).getQueue();

        AdConfig config = ConfigManager.getInstance(context).getAppConfig().getAdConfig();
        mAdOffsetBegin = config.getStreamOffsetBegin();
        // Configured values of 2 or less are replaced: a begin of 2 becomes
        // DEFAULT_STREAM_OFFSET_BEGIN, while 3 is kept.
        if (mAdOffsetBegin <= 2) {
            mAdOffsetBegin = AdConfig.DEFAULT_STREAM_OFFSET_BEGIN;
        }

        mAdOffsetInterval = config.getStreamOffsetInterval();
        // Zero or negative intervals fall back to the default.
        if (mAdOffsetInterval <= 0) {
            mAdOffsetInterval = AdConfig.DEFAULT_STREAM_OFFSET_INTERVAL;
        }
    }

    public void fetchSplashAds(int timeoutMills, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        final Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("type", "splash");
        requestParams.put("random", "1");
        requestParams.put("available", "1");
        // Asks for one random available splash ad, using the caller's timeout instead of the
        // default one.
        requestParams.put("select", RestfulUtil.getSelection(SplashAdInfo.class,1));
        requestParams.put("limit", String.valueOf(1));
        fetchAdvertisements(requestParams, timeoutMills, listener, errorListener);
    }

    public void fetchThreadAds(String type, String tid, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        fetchAds(type, tid, null, listener, errorListener);
    }

    public void fetchAds(String type, String tid, String fid, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        final Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("type", type);
        requestParams.put("random", "1");
        requestParams.put("available", "1");
        requestParams.put("select", RestfulUtil.getSelection(AdInfo.class,1));
        requestParams.put("limit", String.valueOf(1));
        // Thread and forum filters are sent only when given, so both null asks for any available
        // ad of the type.
        if (tid != null) {
            requestParams.put("availableThreads.id", tid);
        }

        if (fid != null) {
            requestParams.put("availableForums.id", fid);
        }

        fetchAdvertisements(requestParams, listener, errorListener);
    }

    public void fetchAdvertisements(Map<String, String> requestParams, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Feed and thread ads wait 2500 ms by default.
        fetchAdvertisements(requestParams, 2500, listener, errorListener);
    }

    public void fetchAdvertisements(Map<String, String> requestParams, int timeoutMills, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        final ClientInfo clientInfo = new ClientInfo(DeviceManager.getInstance(mContext).getImeiMd5(), ConnectivityReceiver.getNetworkType(mContext));

        // The caller's map is copied, and a clientInfo entry holding the hashed device id and
        // network type replaces any clientInfo the caller put in.
        final Map<String, String> params = new UriUtil.QueryBuilder(requestParams)
                .put("clientInfo", new Gson().toJson(clientInfo))
                .build();

        final Uri url = UriUtil.buildUri("/restful/advertising", params);

        final RequestQueue reqQueue = ((BbsApplication) mContext.getApplicationContext()).getQueue();
        CookieRequest request = new CookieRequest(url.toString(), null, listener, errorListener);
        // With zero retries, timeoutMills is the whole wait before errorListener is called on a
        // timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMills, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        reqQueue.add(request);
    }

    private boolean isShowPopAdvNextTime = true;

    public void setShowPopAdvNextTime(boolean value) {
        isShowPopAdvNextTime = value;
    }

    /**
     * One-shot read: returns the stored flag and resets it to true, so a false from
     * setShowPopAdvNextTime suppresses only the next check.
     */
    public boolean isShowPopAdvNextTime() {
        boolean result = isShowPopAdvNextTime;
        isShowPopAdvNextTime = true;

        return result;
    }

    public int getAdOffsetBegin() {
        return mAdOffsetBegin;
    }

    public int getAdOffsetInterval() {
        return mAdOffsetInterval;
    }

    public void saveLastAdIndex(String tabTag, int index) {
        // Only tab1 and tab2 are tracked; other tags are ignored here and give -1 from
        // getLastAdIndex.
        if ("tab1".equals(tabTag)) {
            ((BbsApplication) mContext.getApplicationContext()).setAdTypeTab1Index(index);
        } else if ("tab2".equals(tabTag)) {
            ((BbsApplication) mContext.getApplicationContext()).setAdTypeTab2Index(index);
        }
    }

    public int getLastAdIndex(String tabTag) {
        if ("tab1".equals(tabTag)) {
            return ((BbsApplication) mContext.getApplicationContext()).getAdTypeTab1Index();
        } else if ("tab2".equals(tabTag)) {
            return ((BbsApplication) mContext.getApplicationContext()).getAdTypeTab2Index();
        }

        return -1;
    }
}
