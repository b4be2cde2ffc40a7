/*
 * Picks the implementation at creation time: the service-binding keeper when a service answers the
 * bind action and the permission check passes, otherwise the keeper that uses the local database
 * and HTTP obtain.
 */
package com.xiaomi.phonenum;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.xiaomi.phonenum.phone.PhoneInfoManager;
import com.xiaomi.phonenum.phone.PhoneUtil;

import java.util.List;

public class PhoneNumKeeperFactory {

    public PhoneNumKeeper createPhoneNumKeeper(Context c, String appId) {
        Context context = c.getApplicationContext();
        PhoneUtil phoneUtil = PhoneInfoManager.getDefaultPhoneUtil(c);
        //Check the system phone number service is available
        //And check have cloud permission: "com.xiaomi.permission.CLOUD_MANAGER"
        if (isSupportService(context) && phoneUtil.checkPermission("com.xiaomi.permission.CLOUD_MANAGER")) {
            return new MiuiPhoneNumKeeper(context, appId);
        } else {
            return new PhoneNumKeeperImpl(context, appId);
        }
    }

    private boolean isSupportService(Context context) {
        Intent intent = new Intent("com.xiaomi.simactivate.service.ACTION_BIND_SYSTEM_PHONE_SERVICE");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
        // A null or empty query result means no service can handle the bind action, so the
        // service-binding keeper is not chosen.
        return services != null && services.size() > 0;
    }
}
