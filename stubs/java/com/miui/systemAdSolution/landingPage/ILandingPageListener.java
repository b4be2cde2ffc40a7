// Stand-in for the ad service's landing-page listener interface (AIDL-style, written in plain
// Java): the service reports download, install, deep-link, H5 and app-launch progress through it.
// Only the local side: no ad service runs here to call it across processes.
package com.miui.systemAdSolution.landingPage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILandingPageListener extends IInterface {

    void onDownloadSuccess() throws RemoteException;

    void onDownloadStart() throws RemoteException;

    void onDownloadProgress(int progress) throws RemoteException;

    void onDownloadPause(String toast) throws RemoteException;

    void onDownloadFail(String toast) throws RemoteException;

    void onDownloadCancel() throws RemoteException;

    void onInstallSuccess() throws RemoteException;

    void onInstallFail(String toast) throws RemoteException;

    void onDeeplinkSuccess() throws RemoteException;

    void onDeeplinkFail() throws RemoteException;

    void onH5Success() throws RemoteException;

    void onH5Fail() throws RemoteException;

    void onLanuchAppSuccess() throws RemoteException;

    void onLanuchAppFail() throws RemoteException;

    /**
     * Unlike an AIDL-generated stub, this one attaches no descriptor and has no onTransact, so
     * binder calls never reach these methods.
     */
    abstract class Stub extends Binder implements ILandingPageListener {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
