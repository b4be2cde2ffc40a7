// Stand-in for the ad service's landing-page listener interface (AIDL-style, written in plain
// Java): the service reports download, install, deep-link, H5 and app-launch progress through it.
// Stub is the local side; asInterface wraps a remote binder in a Proxy that marshals each call.
package com.miui.systemAdSolution.landingPage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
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

    abstract class Stub extends Binder implements ILandingPageListener {

        static final String DESCRIPTOR = "com.miui.systemAdSolution.landingPage.ILandingPageListener";

        static final int TRANSACTION_onDownloadSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDownloadStart = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onDownloadProgress = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onDownloadPause = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onDownloadFail = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onDownloadCancel = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onInstallSuccess = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onInstallFail = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onDeeplinkSuccess = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onDeeplinkFail = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onH5Success = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_onH5Fail = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onLanuchAppSuccess = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_onLanuchAppFail = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Returns the local object itself, a Proxy for a remote binder, or null for null. */
        public static ILandingPageListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILandingPageListener) {
                return (ILandingPageListener) local;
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
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_onDownloadSuccess || code > TRANSACTION_onLanuchAppFail) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onDownloadSuccess:
                    onDownloadSuccess();
                    break;
                case TRANSACTION_onDownloadStart:
                    onDownloadStart();
                    break;
                case TRANSACTION_onDownloadProgress:
                    onDownloadProgress(data.readInt());
                    break;
                case TRANSACTION_onDownloadPause:
                    onDownloadPause(data.readString());
                    break;
                case TRANSACTION_onDownloadFail:
                    onDownloadFail(data.readString());
                    break;
                case TRANSACTION_onDownloadCancel:
                    onDownloadCancel();
                    break;
                case TRANSACTION_onInstallSuccess:
                    onInstallSuccess();
                    break;
                case TRANSACTION_onInstallFail:
                    onInstallFail(data.readString());
                    break;
                case TRANSACTION_onDeeplinkSuccess:
                    onDeeplinkSuccess();
                    break;
                case TRANSACTION_onDeeplinkFail:
                    onDeeplinkFail();
                    break;
                case TRANSACTION_onH5Success:
                    onH5Success();
                    break;
                case TRANSACTION_onH5Fail:
                    onH5Fail();
                    break;
                case TRANSACTION_onLanuchAppSuccess:
                    onLanuchAppSuccess();
                    break;
                default:
                    onLanuchAppFail();
                    break;
            }
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }

        private static final class Proxy implements ILandingPageListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void call(int code, boolean hasInt, int intArg, boolean hasString,
                    String stringArg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (hasInt) {
                        data.writeInt(intArg);
                    }
                    if (hasString) {
                        data.writeString(stringArg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void call(int code) throws RemoteException {
                call(code, false, 0, false, null);
            }

            private void call(int code, String arg) throws RemoteException {
                call(code, false, 0, true, arg);
            }

            @Override
            public void onDownloadSuccess() throws RemoteException {
                call(TRANSACTION_onDownloadSuccess);
            }

            @Override
            public void onDownloadStart() throws RemoteException {
                call(TRANSACTION_onDownloadStart);
            }

            @Override
            public void onDownloadProgress(int progress) throws RemoteException {
                call(TRANSACTION_onDownloadProgress, true, progress, false, null);
            }

            @Override
            public void onDownloadPause(String toast) throws RemoteException {
                call(TRANSACTION_onDownloadPause, toast);
            }

            @Override
            public void onDownloadFail(String toast) throws RemoteException {
                call(TRANSACTION_onDownloadFail, toast);
            }

            @Override
            public void onDownloadCancel() throws RemoteException {
                call(TRANSACTION_onDownloadCancel);
            }

            @Override
            public void onInstallSuccess() throws RemoteException {
                call(TRANSACTION_onInstallSuccess);
            }

            @Override
            public void onInstallFail(String toast) throws RemoteException {
                call(TRANSACTION_onInstallFail, toast);
            }

            @Override
            public void onDeeplinkSuccess() throws RemoteException {
                call(TRANSACTION_onDeeplinkSuccess);
            }

            @Override
            public void onDeeplinkFail() throws RemoteException {
                call(TRANSACTION_onDeeplinkFail);
            }

            @Override
            public void onH5Success() throws RemoteException {
                call(TRANSACTION_onH5Success);
            }

            @Override
            public void onH5Fail() throws RemoteException {
                call(TRANSACTION_onH5Fail);
            }

            @Override
            public void onLanuchAppSuccess() throws RemoteException {
                call(TRANSACTION_onLanuchAppSuccess);
            }

            @Override
            public void onLanuchAppFail() throws RemoteException {
                call(TRANSACTION_onLanuchAppFail);
            }
        }
    }
}
