package com.miui.miuibbs.provider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feedback options parsed from JSON, plus the table that maps package names to feedback forum ids.
 */
public class Feedback {
    public static final String OPTIONS = "options";

    /**
     * The MI_SIM, REBOOT, POWER_CONSUMING and CAMERA ids have no package entry below, so
     * getIdForPackage never returns them.
     */
    public static final String FID_FEEDBACK_MI_SIM = "638";
    /**
     * The condition compares two equal literals, so it is always true and every such constant
     * takes its first value. The second value is never selected.
     */
    public static final String FID_FEEDBACK_REBOOT = "english".equals("english") ? "969" : "513";
    public static final String FID_FEEDBACK_POWER_CONSUMING = "english".equals("english") ? "970" : "512";
    public static final String FID_FEEDBACK_CAMERA = "english".equals("english") ? "971" : "101";
    public static final String FID_FEEDBACK_BROWSER = "english".equals("english") ? "843" : "102";
    public static final String FID_FEEDBACK_MMS = "english".equals("english") ? "841" : "92";
    public static final String FID_FEEDBACK_CONTACTS = "english".equals("english") ? "842" : "92";
    public static final String FID_FEEDBACK_THEME_MANAGER = "english".equals("english") ? "844" : "98";
    public static final String FID_FEEDBACK_SECURITY_CENTER = "english".equals("english") ? "845" : "400";
    public static final String FID_FEEDBACK_MUSIC = "english".equals("english") ? "846" : "100";
    public static final String FID_FEEDBACK_SETTINGS = "english".equals("english") ? "847" : "110";
    public static final String FID_FEEDBACK_VIDEO = "english".equals("english") ? "848" : "204";
    public static final String FID_FEEDBACK_PHONE = "english".equals("english") ? "840" : "90";
    public static final String FID_FEEDBACK_MARKET = "english".equals("english") ? "849" : "103";
    public static final String FID_FEEDBACK_UPDATER = "english".equals("english") ? "850" : "108";
    public static final String FID_FEEDBACK_GALLERY = "english".equals("english") ? "851" : "99";
    /**
     * Several packages share the id 871 (calculator, yellow page, game center, FM radio, home,
     * VoIP, health, wallet), so an id returned by getIdForPackage does not identify one package.
     */
    public static final String FID_FEEDBACK_CALCULATOR = "english".equals("english") ? "871" : "401";
    public static final String FID_FEEDBACK_YELLOWPAGE = "english".equals("english") ? "871" : "411";
    public static final String FID_FEEDBACK_CALENDAR = "english".equals("english") ? "854" : "407";
    public static final String FID_FEEDBACK_NOTES = "english".equals("english") ? "860" : "236";
    public static final String FID_FEEDBACK_VOICE_ASSIST = "english".equals("english") ? "867" : "196";
    public static final String FID_FEEDBACK_COMPASS = "english".equals("english") ? "856" : "402";
    public static final String FID_FEEDBACK_FILEEXPLORER = "english".equals("english") ? "858" : "140";
    public static final String FID_FEEDBACK_GAMECENTER = "english".equals("english") ? "871" : "205";
    public static final String FID_FEEDBACK_DOWNLOADS = "english".equals("english") ? "852" : "405";
    public static final String FID_FEEDBACK_FMRADIO = "english".equals("english") ? "871" : "527";
    public static final String FID_FEEDBACK_SOUND_RECORDER = "english".equals("english") ? "853" : "235";
    public static final String FID_FEEDBACK_WEATHER = "english".equals("english") ? "862" : "106";
    public static final String FID_FEEDBACK_SYSTEMUI = "english".equals("english") ? "868" : "97";
    public static final String FID_FEEDBACK_DESKCLOCK = "english".equals("english") ? "864" : "141";
    public static final String FID_FEEDBACK_HOME = "english".equals("english") ? "871" : "95";
    public static final String FID_FEEDBACK_VIRTUALSIM = "english".equals("english") ? "855" : "544";
    public static final String FID_FEEDBACK_CLOUDSERVICE = "english".equals("english") ? "861" : "520";
    public static final String FID_FEEDBACK_VOIP = "english".equals("english") ? "871" : "531";
    public static final String FID_FEEDBACK_MIUIBBS = "english".equals("english") ? "857" : "542";
    public static final String FID_FEEDBACK_KEYGUARD = "english".equals("english") ? "859" : "96";
    public static final String FID_FEEDBACK_LIVETALK = "english".equals("english") ? "871" : "572";
    public static final String FID_FEEDBACK_HEALTH = "english".equals("english") ? "871" : "564";
    public static final String FID_FEEDBACK_MIPAY_WALLET = "english".equals("english") ? "871" : "521";

    /**
     * The values are 0, 1, 5 and 8: 0 + 1, then 1 + 4, then 5 + 3. Codes in the gaps are not taken
     * by these names.
     */
    public static final int TYPE_REBOOT = 0;
    public static final int TYPE_POWER_CONSUMING = com.miui.miuibbs.provider.Feedback.TYPE_REBOOT + 1;
    public static final int TYPE_CAMERA = com.miui.miuibbs.provider.Feedback.TYPE_POWER_CONSUMING + 4;
    public static final int TYPE_SYSTEMAPP = com.miui.miuibbs.provider.Feedback.TYPE_CAMERA + 3;

    /**
     * Public and mutable; within this class only the constructor fills it.
     */
    public final Map<String, String> options = new HashMap<String, String>();

    /**
     * Built once when the class loads. A package not listed here has no id.
     */
    private static final Map<String, String> sPackageFidMap = new HashMap<String, String>() {
        {
            put("com.android.browser", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_BROWSER);
            put("com.android.mms", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_MMS);
            put("com.android.contacts", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_CONTACTS);
            put("com.android.thememanager", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_THEME_MANAGER);
            put("com.miui.securitycenter", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_SECURITY_CENTER);
            put("com.miui.player", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_MUSIC);
            put("com.android.settings", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_SETTINGS);
            put("com.miui.video", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_VIDEO);
            put("com.android.phone", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_PHONE);
            put("com.xiaomi.market", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_MARKET);
            put("com.android.updater", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_UPDATER);
            put("com.miui.gallery", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_GALLERY);
            put("com.android.calculator2", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_CALCULATOR);
            put("com.miui.yellowpage", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_YELLOWPAGE);
            put("com.android.calendar", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_CALENDAR);
            put("com.miui.notes", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_NOTES);
            put("com.miui.voiceassist", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_VOICE_ASSIST);
            put("com.miui.compass", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_COMPASS);
            put("com.android.fileexplorer", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_FILEEXPLORER);
            put("com.xiaomi.gamecenter", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_GAMECENTER);
            put("com.android.providers.downloads", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_DOWNLOADS);
            put("com.miui.fmradio", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_FMRADIO);
            put("com.android.soundrecorder", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_SOUND_RECORDER);
            put("com.miui.weather2", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_WEATHER);
            put("com.android.systemui", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_SYSTEMUI);
            put("com.android.deskclock", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_DESKCLOCK);
            put("com.miui.home", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_HOME);
            put("com.miui.virtualsim", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_VIRTUALSIM);
            put("com.miui.cloudservice", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_CLOUDSERVICE);
            put("com.miui.voip", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_VOIP);
            put("com.miui.enbbs", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_MIUIBBS);
            put("com.android.keyguard", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_KEYGUARD);
            put("com.xiaomi.hm.health", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_HEALTH);
            put("com.mipay.wallet", com.miui.miuibbs.provider.Feedback.FID_FEEDBACK_MIPAY_WALLET);
        }
    };

    /**
     * Copies each top-level key of the object into options, so an empty object gives empty
     * options. A JSONException from getString ends construction.
     */
    public Feedback(JSONObject json) throws JSONException {
        for (Iterator<String> iterator = json.keys();
                iterator.hasNext();) {
            final String key = iterator.next();
            options.put(key, json.getString(key));
        }
    }

    /**
     * Returns null for any package not in the map, including a null name.
     */
    public static String getIdForPackage(String pkg) {
        return sPackageFidMap.get(pkg);
    }
}
