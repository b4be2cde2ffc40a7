/*
 * Keeps cached flags for whether the app's network is connected and whether the active network is
 * metered, read once on construction and re-read only when an update method is called. A single
 * shared instance serves every caller, and an optional listener is told of the connection state
 * each time the update-and-notify method runs.
 */
package com.miui.miuibbs.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.utility.ConnectivityReceiver;
import com.miui.miuibbs.utility.Util;

public class NetWorkStatusManager {

    /**
     * Created on the first getInstance call and reused afterwards, so context arguments on later
     * calls are ignored.
     */
    private static NetWorkStatusManager sInstance;

    private ConnectivityReceiver.Listener mNetworkChangeListener;
    private boolean mIsNetworkConnected;
    private boolean mIsActiveNetworkMetered;
    private BbsApplication mBbsContext;

    private NetWorkStatusManager(BbsApplication context) {
        mBbsContext = context;
        updateIsActiveNetworkMetered();
        updateIsNetworkConnected();
    }

    public static NetWorkStatusManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context must be a BbsApplication, otherwise the cast throws
            // ClassCastException.
            sInstance = new NetWorkStatusManager((BbsApplication) context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean isNetworkConnected() {
        return mIsNetworkConnected;
    }

    public boolean isNotNetworkConnected() {
        return !mIsNetworkConnected;
    }

    public boolean isActiveNetworkMetered() {
        return mIsActiveNetworkMetered;
    }

    public void updateIsNetworkConnected() {
        ConnectivityManager tConnectivity = ((ConnectivityManager) mBbsContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (tConnectivity == null) {
            mIsNetworkConnected = false;
        } else {
            NetworkInfo tInfo = tConnectivity.getActiveNetworkInfo();
            // A null active network, such as with no network at all, counts as disconnected, as
            // does any state other than CONNECTED.
            if (tInfo != null && tInfo.isConnected() && tInfo.getState() == NetworkInfo.State.CONNECTED) {
                mIsNetworkConnected = true;
            } else {
                mIsNetworkConnected = false;
            }
        }
    }

    public void updateIsActiveNetworkMetered() {
        mIsActiveNetworkMetered = Util.isActiveNetworkMetered(mBbsContext);
    }

    /**
     * Re-reads only the connection flag, not the metered flag, then reports the new state to the
     * listener if one is set.
     */
    public void updateIsNetworkConnectedAndListener() {
        updateIsNetworkConnected();
        if (mNetworkChangeListener != null) {
            if (mIsNetworkConnected) {
                mNetworkChangeListener.onNetworkConnected();
            } else {
                mNetworkChangeListener.onNetworkDisconnected();
            }
        }
    }

    /**
     * Holds one listener; a new call replaces the old one, and passing null stops notifications.
     */
    public void setOnNetworkChangeListener(ConnectivityReceiver.Listener networkChangeListener) {
        mNetworkChangeListener = networkChangeListener;
    }
}
