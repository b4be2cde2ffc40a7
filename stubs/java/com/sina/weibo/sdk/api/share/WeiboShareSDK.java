// Stand-in for the microblog share SDK's factory. The API objects it makes report the microblog
// app as not installed unless setWeiboAppInstalled(true) is called, and they record every request
// passed to sendRequest (getSentRequests) instead of handing it to another app.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareSDK {

    private static volatile boolean sInstalled;
    private static final List<BaseRequest> sSent = new ArrayList<BaseRequest>();

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        // The context is ignored, and every API object shares the one installed flag and the one
        // request list.
        return new RecordingApi(appKey);
    }

    /** Test hook: whether API objects report the microblog app as installed. */
    public static void setWeiboAppInstalled(boolean installed) {
        sInstalled = installed;
    }

    /** Every request handed to sendRequest, in order. */
    public static List<BaseRequest> getSentRequests() {
        synchronized (sSent) {
            return new ArrayList<BaseRequest>(sSent);
        }
    }

    public static void clearSentRequests() {
        synchronized (sSent) {
            sSent.clear();
        }
    }

    private static final class RecordingApi implements IWeiboShareAPI {
        private final String mAppKey;
        private boolean mRegistered;

        RecordingApi(String appKey) {
            mAppKey = appKey;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return sInstalled;
        }

        @Override
        public boolean registerApp() {
            mRegistered = sInstalled && mAppKey != null && !mAppKey.isEmpty();
            return mRegistered;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            BaseResponse response = BaseResponse.fromIntent(intent);
            if (response == null || handler == null) {
                return false;
            }
            handler.onResponse(response);
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request) {
            if (request == null) {
                return false;
            }
            synchronized (sSent) {
                // Requests are recorded before the checks, so the list also holds requests this
                // method answers false for, which the SDK would not send.
                sSent.add(request);
            }
            return sInstalled && request.checkArgs();
        }
    }
}
