/*
 * Process-wide singleton that caches two device-level values in preferences: the forum matched to
 * this device model and an MD5 hash of the IMEI. The constructor loads both. If no forum info is
 * stored, it POSTs the device name to the server and stores the returned forum's name and fid once
 * they arrive, so getDeviceInfo can return null until then. Both values live in static fields
 * shared by all callers.
 */
package com.miui.miuibbs.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.ForumDisplayInfo;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.util.HashUtils;
import com.miui.miuibbs.util.LogUtils;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.SystemProperties;
import com.miui.miuibbs.util.UriUtil;

import java.util.HashMap;
import java.util.Map;

public class DeviceManager {

    /**
     * Static state is set during construction and read through the single instance; mContext is
     * always an application context.
     */
    private static DeviceManager sInstance;
    private static ForumDisplayInfo sDeviceInfo;
    private Context mContext;
    private static String sImeiMd5;
    public static final String TAG = "DeviceManager";
    public static final String DEVICE_NAME_MI_FOUR = "cancro4";

    private DeviceManager(Context con) {
        mContext = con;
        initForumDeviceId();
        initImeiMd5();
    }

    /**
     * Lazily creates the instance on first call from that caller's application context; later
     * calls ignore their argument.
     */
    public static DeviceManager getInstance(Context con) {
        if (sInstance == null)
            sInstance = new DeviceManager(con.getApplicationContext());
        return sInstance;
    }

    /**
     * True when the ro.build.characteristics system property contains "tablet"; a missing property
     * gives false.
     */
    public static boolean isTablet() {
        String characteristics = SystemProperties.get("ro.build.characteristics");
        return characteristics != null ? characteristics.contains("tablet") : false;
    }

    private void initForumDeviceId() {
        String tInfo = PreferencesUtil.getInfoString(mContext, "my_device_info");
        try {
            // A missing preference or bad JSON leaves sDeviceInfo null, which triggers the network
            // lookup below.
            sDeviceInfo = new Gson().fromJson(tInfo, ForumDisplayInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (sDeviceInfo == null) {
            final RequestQueue tQueue = ((BbsApplication) mContext.getApplicationContext()).getQueue();
            Map<String, String> param = new HashMap<>();
            final String path = ApiManager.getInstance().getPath(Path.KEY_GET_DEVICE);
            // Sends the same device label as Constants.FROM_CLIENT, using "cancro4"
            // (DEVICE_NAME_MI_FOUR) on that model.
            param.put("device", (Build.IS_MIFOUR ? "cancro4" : Build.DEVICE));
            // The error listener is null, so a failed request leaves sDeviceInfo null; the
            // constructor runs once, so no retry follows in this process.
            tQueue.add(new CookieRequest(
                    Request.Method.POST,
                    UriUtil.buildUri(path).toString(),
                    param,
                    null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            Gson tGson = new Gson();
                            try {
                                ForumNode forum = tGson.fromJson(s, ForumNode.class);
                                // Only the forum's name and fid are kept, and they are saved as
                                // JSON so later launches skip the request.
                                if (forum != null) {
                                    sDeviceInfo = new ForumDisplayInfo(forum.getName(), forum.getFid());
                                    saveDeviceInfo(sDeviceInfo);
                                }
                            } catch (JsonSyntaxException e) {
                                // Malformed replies are reported with the path, parameters and raw
                                // body, and sDeviceInfo stays null.
                                LogUtils.errorReport(TAG, path, param, null, s);
                            }
                        }
                    }, null
            ));
        }
    }

    @SuppressLint("HardwareIds")
    private void initImeiMd5() {
        sImeiMd5 = PreferencesUtil.getInfoString(mContext, "imei_md5");
        if (StringUtils.isEmpty(sImeiMd5)) {
            try {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = tm.getDeviceId();
                if (imei != null) {
                    sImeiMd5 = HashUtils.getMD5(imei);
                    PreferencesUtil.putInfoString(mContext, "imei_md5", sImeiMd5);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (StringUtils.isEmpty(sImeiMd5)) {
            sImeiMd5 = "";
        }
    }

    /**
     * An empty hash makes this retry initImeiMd5 on every call, so a permission granted later is
     * picked up; the result is never null.
     */
    public String getImeiMd5() {
        if (StringUtils.isEmpty(sImeiMd5))
            initImeiMd5();
        return sImeiMd5;
    }

    /**
     * Stores the info as JSON under the key initForumDeviceId reads; the static sDeviceInfo is not
     * changed here.
     */
    public void saveDeviceInfo(ForumDisplayInfo info) {
        PreferencesUtil.putInfoString(mContext, "my_device_info", new Gson().toJson(info));
    }

    public ForumDisplayInfo getDeviceInfo() {
        return sDeviceInfo;
    }

}
