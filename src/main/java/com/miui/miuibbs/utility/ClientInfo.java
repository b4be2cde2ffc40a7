/*
 * Groups application, device and user details into one object whose private fields have no
 * accessors, so its values are fixed when it is built. ApplicationInfo takes constants and the
 * build version name, DeviceInfo reads build and property values each time a ClientInfo is
 * created, and UserInfo takes the IMEI and connection type from the caller plus the default
 * locale's language and country.
 */
package com.miui.miuibbs.utility;

import com.miui.miuibbs.BuildConfig;
import com.miui.miuibbs.util.ApplicationProperties;
import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.util.SystemProperties;

import java.util.Locale;

public class ClientInfo {

    private ApplicationInfo appInfo;

    private DeviceInfo deviceInfo = new DeviceInfo();

    private UserInfo userInfo;

    public static class ApplicationInfo {
        private String platform = "android";
        /**
         * The package name is a literal, not read from the running app.
         */
        private String packageName = "com.miui.enbbs";
        private String version = BuildConfig.VERSION_NAME;
    }

    public static class DeviceInfo {
        private String model = Build.MODEL;
        private String miuiVersion = Build.VERSION.INCREMENTAL;
        private String miuiVersionName = SystemProperties.get("ro.miui.ui.version.name");
        private String buildVersion = ApplicationProperties.get(null, "miuibbs.app.buildVersion");
    }

    public static class UserInfo {
        private String imei;
        private String language;
        private String country;
        private String connectionType;

        public UserInfo(String imei, String connectionType) {
            this.imei = imei;
            // Locale is captured at construction, so a later locale change is not reflected in an
            // existing instance.
            this.language = Locale.getDefault().getLanguage();
            this.country = Locale.getDefault().getCountry();
            this.connectionType = connectionType;
        }
    }

    public ClientInfo(String imei, String connectionType) {
        this.userInfo = new UserInfo(imei, connectionType);
        this.appInfo = new ApplicationInfo();
    }

}
