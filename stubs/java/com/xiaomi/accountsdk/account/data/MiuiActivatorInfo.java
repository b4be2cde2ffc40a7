// Stand-in for the account SDK's result of activating a SIM card for registration.
package com.xiaomi.accountsdk.account.data;

public class MiuiActivatorInfo {
    public String phone;
    public String simId;
    public String vKey2;
    public String vKey2Nonce;
}
