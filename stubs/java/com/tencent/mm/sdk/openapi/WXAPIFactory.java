// Stand-in for the chat-app share SDK's factory. The API objects it makes report the chat app as
// not installed unless setWXAppInstalled(true) is called, and they record every request passed to
// sendReq (getSentRequests) instead of handing it to another app.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    private static volatile boolean sInstalled;
    private static final List<BaseReq> sSent = new ArrayList<BaseReq>();

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // Context and checkSignature are ignored, and the app id is never checked.
        return new RecordingApi(appId);
    }

    /** Test hook: whether API objects report the chat app as installed. */
    public static void setWXAppInstalled(boolean installed) {
        sInstalled = installed;
    }

    /** Every request handed to sendReq, in order. */
    public static List<BaseReq> getSentRequests() {
        synchronized (sSent) {
            return new ArrayList<BaseReq>(sSent);
        }
    }

    public static void clearSentRequests() {
        synchronized (sSent) {
            sSent.clear();
        }
    }

    private static final class RecordingApi implements IWXAPI {
        private final String mAppId;

        RecordingApi(String appId) {
            mAppId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            return sInstalled;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null) {
                return false;
            }
            synchronized (sSent) {
                // Requests are recorded before the checks, so the list includes requests answered
                // false.
                sSent.add(req);
            }
            return sInstalled && req.checkArgs();
        }
    }
}
