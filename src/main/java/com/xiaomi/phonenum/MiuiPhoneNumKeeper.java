/*
 * Binds to an external phone-number service over AIDL and forwards obtain, verify and invalidate
 * calls to it, while peekPhoneNum and the PhoneNum-based invalidate overloads are not overridden
 * and keep the parent's local-database behaviour. setUp starts the bind, and onServiceConnected
 * stores the binder proxy, sets mSetupDone and releases a one-shot latch. Each forwarding method
 * first calls checkSetUp, which blocks on that latch, so calls made before the connection arrives
 * wait for it rather than fail at once. RemoteException from the service becomes an Error.UNKNOW
 * result or a false return, and dispose unbinds and clears the shared state.
 */
package com.xiaomi.phonenum;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;
import com.xiaomi.simactivate.service.IPhoneNumService;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class MiuiPhoneNumKeeper extends PhoneNumKeeperImpl {

    public static final String TAG = "MiuiPhoneNumKeeper";
    private Context mContext;
    private String mAppId;
    private ServiceConnection mServiceConnection;
    private IPhoneNumService mService;
    private Logger logger = LoggerManager.getLogger();
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    /**
     * One-shot gate counted down only in onServiceConnected; until a connection arrives, every
     * forwarding call blocks inside checkSetUp.
     */
    private CountDownLatch setUpLatch = new CountDownLatch(1);

    MiuiPhoneNumKeeper(Context context, String appId) {
        super(context, appId);
        mContext = context.getApplicationContext();
        mAppId = appId;
    }

    @Override
    public void setUp(final SetupFinishedListener listener) {
        // A repeated setUp after a successful connection reports NONE straight away without
        // binding a second time.
        if (mSetupDone) {
            listener.onSetupFinished(Error.NONE);
            return;
        }

        Intent serviceIntent = new Intent("com.xiaomi.simactivate.service.ACTION_BIND_SYSTEM_PHONE_SERVICE");
        // setPackage makes the intent explicit, which bindService requires on current Android, and
        // limits the bind to that package's service.
        serviceIntent.setPackage("com.xiaomi.simactivate.service");
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IPhoneNumService.Stub.asInterface(service);
                // The flag and mService are written before countDown, so the latch's
                // happens-before edge lets waiting threads see both even though the fields are not
                // volatile.
                mSetupDone = true;
                setUpLatch.countDown();

                listener.onSetupFinished(Error.NONE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logger.e(TAG, "onServiceDisconnected");
                // The latch stays released, so later calls get past the wait and then throw
                // IllegalStateException in checkSetUp because mService is null.
                mService = null;
            }
        };

        boolean bindResult = mContext.bindService(serviceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        // When bindService returns false the listener gets UNKNOW and the latch is never counted
        // down.
        if (!bindResult) {
            listener.onSetupFinished(Error.UNKNOW);
        }
    }

    @Override
    public PhoneNum blockObtainPhoneNum(int slotId) throws IOException {
        checkSetUp();
        PhoneNum ret;
        try {
            // The last argument false asks for a plain obtain; blockVerifyPhoneNum calls the same
            // remote method with true.
            Bundle bundle = mService.blockObtainPhoneNum(1, mAppId, slotId, false);
            ret = new PhoneNum.Builder().bundle(bundle).build();
        } catch (RemoteException e) {
            ret = Error.UNKNOW.result("RemoteException");
        }
        return ret;
    }

    @Override
    public boolean invalidatePhoneNum(int slotId) {
        checkSetUp();
        boolean result = false;
        try {
            // A RemoteException leaves result at false, so a failed remote call and a refused
            // invalidation look the same to callers.
            result = mService.invalidatePhoneNum(1, mAppId, slotId);
        } catch (RemoteException e) {
        }
        return result;
    }

    @Override
    public PhoneNum blockVerifyPhoneNum(int slotId, PhoneNum verifyPhoneNum) throws IOException {
        checkSetUp();
        PhoneNum ret;
        try {
            // verifyPhoneNum is not sent; verification is selected only by the true flag on the
            // remote obtain call.
            Bundle bundle = mService.blockObtainPhoneNum(1, mAppId, slotId, true);
            ret = new PhoneNum.Builder().bundle(bundle).build();
        } catch (RemoteException e) {
            ret = Error.UNKNOW.result("RemoteException");
        }
        return ret;
    }

    @Override
    public boolean invalidateVerifiedToken(int slotId) {
        checkSetUp();
        boolean result = false;
        try {
            result = mService.invalidateVerifiedToken(1, mAppId, slotId);
        } catch (RemoteException e) {
        }
        return result;
    }

    private void waitSetUp() throws InterruptedException {
        setUpLatch.await();
    }

    /**
     * An interrupted wait is only printed and execution falls through to the state check below.
     */
    private void checkSetUp() {
        try {
            waitSetUp();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!mSetupDone || mDisposed || mService == null) {
            throw new IllegalStateException("MpHelper is not setup.");
        }
    }

    @Override
    public void dispose() {
        // Replacing the latch makes later waits block until a new connection counts the fresh
        // latch down.
        setUpLatch = new CountDownLatch(1);
        mSetupDone = false;
        // Unbinds only when a connection actually arrived (mService non-null).
        if (mServiceConnection != null && mService != null && mContext != null) {
            mContext.unbindService(mServiceConnection);
        }
        mDisposed = true;
        mContext = null;
        mServiceConnection = null;
        mService = null;
    }
}
