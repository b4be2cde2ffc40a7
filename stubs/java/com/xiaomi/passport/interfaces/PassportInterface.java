// Stand-in for the sign-in SDK's interface to the device it runs on (SIM cards, network policy).
// A host app may hand one to PassportExternal; this app hands none.
package com.xiaomi.passport.interfaces;

import android.accounts.Account;

import com.xiaomi.accountsdk.account.data.MiuiActivatorInfo;

public interface PassportInterface {

    boolean onGetRemoveAccountAllowed(Account account);

    void checkNetworkPolicy();

    boolean useUplinkRegister();

    int getSimCount();

    int getSlotCount();

    boolean isSimInserted(int slot);

    MiuiActivatorInfo blockingActivateSimForReg(int slot);

    String getSimOperatorName(int slot);
}
