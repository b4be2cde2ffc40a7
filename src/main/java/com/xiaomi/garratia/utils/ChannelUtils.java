package com.xiaomi.garratia.utils;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

@Deprecated
public class ChannelUtils {

    // Cids in a chain are separated by \u0001.
    public static String getNextCid(Bundle launchParam, String cid) {
        String result = cid;
        if(launchParam != null) {
            if (launchParam != null && launchParam.containsKey("pluginPrevious")) {
                String version = launchParam.getString("pluginPrevious");
                result = version + "\u0001" + cid;
            }
        }
        return result;
    }

    public static String getNextCid(String referrerPath, String cid) {
        String result = cid;
        if (!TextUtils.isEmpty(referrerPath)) {
            result = referrerPath + "\u0001" + cid;
        }
        return result;
    }


    // The log code is appended after a \u0002 separator.
    public static String getAddCartPath(String nextCid, JSONObject object) {
            String result = nextCid;
        if (object != null) {
            try {
                String logCode = object.optString("log_code");
                if (logCode != null) {
                    result = result + "\u0002" + object.getString("log_code");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
       return result;
    }
}
