// Stand-in for the ad service's landing-page service interface (AIDL-style, written in plain
// Java): download and install an advertised app, ask its install status, deep-link into it.
// Stub is the service side; asInterface wraps a remote binder in a Proxy that marshals each call.
package com.miui.systemAdSolution.landingPage;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILandingPageService extends IInterface {

    void registerListener(String appInfo, ILandingPageListener listener) throws RemoteException;

    void startDownload(String appInfo, Bundle extras) throws RemoteException;

    int getPackageInstallationStatus(String packageName) throws RemoteException;

    void deeplinkStartApp(String params, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements ILandingPageService {

        static final String DESCRIPTOR = "com.miui.systemAdSolution.landingPage.ILandingPageService";

        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_startDownload = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPackageInstallationStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_deeplinkStartApp = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Returns the local object itself, a Proxy for a remote binder, or null for null. */
        public static ILandingPageService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILandingPageService) {
                return (ILandingPageService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String appInfo = data.readString();
                    ILandingPageListener listener =
                            ILandingPageListener.Stub.asInterface(data.readStrongBinder());
                    registerListener(appInfo, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    String appInfo = data.readString();
                    Bundle extras = data.readBundle(Stub.class.getClassLoader());
                    startDownload(appInfo, extras);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPackageInstallationStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int status = getPackageInstallationStatus(data.readString());
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }
                case TRANSACTION_deeplinkStartApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String params = data.readString();
                    Bundle extras = data.readBundle(Stub.class.getClassLoader());
                    deeplinkStartApp(params, extras);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements ILandingPageService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerListener(String appInfo, ILandingPageListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appInfo);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startDownload(String appInfo, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appInfo);
                    data.writeBundle(extras);
                    mRemote.transact(TRANSACTION_startDownload, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPackageInstallationStatus(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getPackageInstallationStatus, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deeplinkStartApp(String params, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(params);
                    data.writeBundle(extras);
                    mRemote.transact(TRANSACTION_deeplinkStartApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
