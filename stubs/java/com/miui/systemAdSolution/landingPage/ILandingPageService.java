// Stand-in for the ad service's landing-page service interface (AIDL-style, written in plain
// Java): download and install an advertised app, ask its install status, deep-link into it.
// No ad service runs here, so asInterface only answers a binder that holds the interface itself.
package com.miui.systemAdSolution.landingPage;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILandingPageService extends IInterface {

    void registerListener(String appInfo, ILandingPageListener listener) throws RemoteException;

    void startDownload(String appInfo, Bundle extras) throws RemoteException;

    int getPackageInstallationStatus(String packageName) throws RemoteException;

    void deeplinkStartApp(String params, Bundle extras) throws RemoteException;

    /**
     * There is no onTransact and no proxy, unlike an AIDL-generated stub, so only calls made
     * directly on a local object reach an implementation.
     */
    abstract class Stub extends Binder implements ILandingPageService {

        static final String DESCRIPTOR = "com.miui.systemAdSolution.landingPage.ILandingPageService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface the binder holds, or null for null or a binder of another process. */
        public static ILandingPageService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ILandingPageService ? (ILandingPageService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
