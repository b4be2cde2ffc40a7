// Stand-in for the account SDK's device id helper: the MD5 of the device's Android id.
package com.xiaomi.accountsdk.hasheddeviceidlib;

import android.content.Context;
import android.provider.Settings;

import com.xiaomi.accountsdk.utils.CloudCoder;

public class HashedDeviceIdUtil {

    private final Context mContext;

    public HashedDeviceIdUtil(Context context) {
        mContext = context;
    }

    public String getHashedDeviceIdNoThrow() {
        try {
            return CloudCoder.getMd5DigestUpperCase(Settings.Secure.getString(
                    mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
