/*
 * Default keeper: looks numbers up in a local database keyed by the SIM's ICCID and, on a miss,
 * obtains one through ObtainHandler over an encrypted HTTP client, storing non-null results back.
 * setUp completes immediately with NONE, verification always returns NOT_SUPPORT, token
 * invalidation always returns false, and dispose does nothing.
 */
package com.xiaomi.phonenum;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.bean.Sim;
import com.xiaomi.phonenum.db.PhoneNumDBHelper;
import com.xiaomi.phonenum.http.HttpFactory;
import com.xiaomi.phonenum.obtain.DataProxyParser;
import com.xiaomi.phonenum.obtain.EncryptHttpClient;
import com.xiaomi.phonenum.obtain.HttpProxyParser;
import com.xiaomi.phonenum.obtain.ObtainHandler;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;

import java.io.IOException;

public class PhoneNumKeeperImpl extends PhoneNumKeeper {

    public static final String TAG = "PhoneNumKeeperImpl";
    private Context mContext;
    private Logger logger = LoggerManager.getLogger();
    private ObtainHandler obtainHandler;

    public PhoneNumKeeperImpl(Context context, String appId) {
        super(context);
        mContext = context;
        HttpFactory httpFactory = new EncryptHttpClient.HttpFactory(mContext);

        obtainHandler = new ObtainHandler(mContext, appId, phoneUtil, httpFactory);
        // The parsers form a chain with DataProxyParser at its head and HttpProxyParser set as its
        // next; both share the same HttpFactory.
        DataProxyParser dataProxyParser = new DataProxyParser(httpFactory);
        dataProxyParser.setNext(new HttpProxyParser(httpFactory));
        obtainHandler.setParser(dataProxyParser);
    }

    /**
     * Lets subclasses reach the configured handler and its parser chain.
     */
    protected ObtainHandler getObtainHandler() {
        return obtainHandler;
    }

    @Override
    public void setUp(final SetupFinishedListener listener) {
        listener.onSetupFinished(Error.NONE);
    }

    @Override
    public PhoneNum peekPhoneNum(Sim sim) {
        if (sim == null) {
            return null;
        }
        // The cache key is the SIM's ICCID, so a number found for one card is not reused for a
        // different card in the same slot.
        return PhoneNumDBHelper.getInstance(mContext).queryPhoneNum(sim.iccid);
    }

    @Override
    public PhoneNum blockObtainPhoneNum(int slotId) throws IOException {
        PhoneNum ret;
        // The permission is checked before any SIM or network access; without it the result is
        // NO_READ_PHONE_STATE_PERMISSION and nothing is requested.
        if (!phoneUtil.checkPermission("android.permission.READ_PHONE_STATE")) {
            ret = Error.NO_READ_PHONE_STATE_PERMISSION.result();
        } else {
            int subId = phoneUtil.getSubIdForSlotId(slotId);
            Sim sim = phoneUtil.getSimForSubId(subId);
            logger.d(TAG, "slotId:" + slotId + " subId:" + subId + " sim:" + sim);
            // A slot with no resolvable Sim yields SIM_NOT_READY instead of a network request.
            if (sim == null) {
                ret = Error.SIM_NOT_READY.result();
            } else {
                ret = peekPhoneNum(sim);
                // Only a cache miss reaches the network, using the sub id; a non-null result is
                // written to the database, so the next call for the same ICCID is answered
                // locally.
                if (ret == null) {
                    ret = obtainHandler.obtainPhoneNumber(subId);
                    if (ret != null) {
                        PhoneNumDBHelper.getInstance(mContext).updatePhoneNum(ret);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public PhoneNum blockVerifyPhoneNum(int slotId, PhoneNum verifyPhoneNum) throws IOException {
        return Error.NOT_SUPPORT.result();
    }

    @Override
    public boolean invalidatePhoneNum(PhoneNum phoneNum) {
        // A null number or one with an empty ICCID returns false without touching the database.
        if (phoneNum != null && !TextUtils.isEmpty(phoneNum.iccid)) {
            return PhoneNumDBHelper.getInstance(mContext).deletePhoneNum(phoneNum.iccid);
        }
        return false;
    }

    @Override
    public boolean invalidateVerifiedToken(int slotId, PhoneNum phoneNum) {
        return false;
    }

    @Override
    public void dispose() {
    }
}
