/*
 * Listens for connectivity broadcasts and turns each one into a connected or disconnected
 * callback. It works out the state from the current network rather than from the broadcast's
 * extras. A static helper reports the active network's type on demand.
 */
package com.miui.miuibbs.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener whether the device is connected each time connectivity changes. Register it
 * with getFilter().
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface Listener {
        void onNetworkConnected();

        void onNetworkDisconnected();
    }

    private Listener mListener;

    /**
     * The context may be null; the one passed to onReceive is used.
     */
    public ConnectivityReceiver(Context context, Listener listener) {
        // The context argument is not stored.
        mListener = listener;
    }

    public static IntentFilter getFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * The active network's type name, e.g. "WIFI" or "MOBILE", or null when there is none.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? null : info.getTypeName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null) {
            // The state is queried again through Util on every broadcast, so the callback reflects
            // the network at the moment of receipt. Repeated broadcasts can repeat the same
            // callback.
            if (Util.isNetworkConnected(context)) {
                mListener.onNetworkConnected();
            } else {
                mListener.onNetworkDisconnected();
            }
        }
    }
}
