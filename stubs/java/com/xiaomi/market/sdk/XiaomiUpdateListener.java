// Stand-in for the app-store update SDK's result callback.
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {

    /** updateStatus 0 means an update is available, 1 means none is. */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
