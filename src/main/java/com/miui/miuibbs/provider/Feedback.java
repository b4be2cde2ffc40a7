/*
 * Supplies forum ids for feedback posts. Each FID constant picks one of two id strings when the
 * class initializes, depending on Util.isEnglishChannel(). A static map built from those constants
 * lets getIdForPackage turn an app package name into its id. Instances wrap a JSON object by
 * copying every key and its string value into the options map, and the TYPE constants are plain
 * ints derived from one another.
 */
package com.miui.miuibbs.provider;

import com.miui.miuibbs.utility.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback {
    public static final String OPTIONS = "options";

    /**
     * The only id that is the same whatever the channel.
     */
    public static final String FID_FEEDBACK_MI_SIM = "638";
    /**
     * Each ternary is evaluated once, during class initialization, so the channel reported at that
     * moment fixes every id for the rest of the process.
     */
    public static final String FID_FEEDBACK_REBOOT = Util.isEnglishChannel() ? "969" : "513";
    public static final String FID_FEEDBACK_POWER_CONSUMING = Util.isEnglishChannel() ? "970" : "512";
    public static final String FID_FEEDBACK_CAMERA = Util.isEnglishChannel() ? "971" : "101";
    public static final String FID_FEEDBACK_BROWSER = Util.isEnglishChannel() ? "843" : "102";
    public static final String FID_FEEDBACK_MMS = Util.isEnglishChannel() ? "841" : "92";
    public static final String FID_FEEDBACK_CONTACTS = Util.isEnglishChannel() ? "842" : "92";
    public static final String FID_FEEDBACK_THEME_MANAGER = Util.isEnglishChannel() ? "844" : "98";
    public static final String FID_FEEDBACK_SECURITY_CENTER = Util.isEnglishChannel() ? "845" : "400";
    public static final String FID_FEEDBACK_MUSIC = Util.isEnglishChannel() ? "846" : "100";
    public static final String FID_FEEDBACK_SETTINGS = Util.isEnglishChannel() ? "847" : "110";
    public static final String FID_FEEDBACK_VIDEO = Util.isEnglishChannel() ? "848" : "204";
    public static final String FID_FEEDBACK_PHONE = Util.isEnglishChannel() ? "840" : "90";
    public static final String FID_FEEDBACK_MARKET = Util.isEnglishChannel() ? "849" : "103";
    public static final String FID_FEEDBACK_UPDATER = Util.isEnglishChannel() ? "850" : "108";
    public static final String FID_FEEDBACK_GALLERY = Util.isEnglishChannel() ? "851" : "99";
    /**
     * Ids are not unique. On the English channel, 871 is shared by calculator, yellow page, game
     * center, FM radio, home, VoIP, live talk, health and wallet. On the other channel, MMS and
     * contacts share 92. An id therefore cannot be mapped back to a single package.
     */
    public static final String FID_FEEDBACK_CALCULATOR = Util.isEnglishChannel() ? "871" : "401";
    public static final String FID_FEEDBACK_YELLOWPAGE = Util.isEnglishChannel() ? "871" : "411";
    public static final String FID_FEEDBACK_CALENDAR = Util.isEnglishChannel() ? "854" : "407";
    public static final String FID_FEEDBACK_NOTES = Util.isEnglishChannel() ? "860" : "236";
    public static final String FID_FEEDBACK_VOICE_ASSIST = Util.isEnglishChannel() ? "867" : "196";
    public static final String FID_FEEDBACK_COMPASS = Util.isEnglishChannel() ? "856" : "402";
    public static final String FID_FEEDBACK_FILEEXPLORER = Util.isEnglishChannel() ? "858" : "140";
    public static final String FID_FEEDBACK_GAMECENTER = Util.isEnglishChannel() ? "871" : "205";
    public static final String FID_FEEDBACK_DOWNLOADS = Util.isEnglishChannel() ? "852" : "405";
    public static final String FID_FEEDBACK_FMRADIO = Util.isEnglishChannel() ? "871" : "527";
    public static final String FID_FEEDBACK_SOUND_RECORDER = Util.isEnglishChannel() ? "853" : "235";
    public static final String FID_FEEDBACK_WEATHER = Util.isEnglishChannel() ? "862" : "106";
    public static final String FID_FEEDBACK_SYSTEMUI = Util.isEnglishChannel() ? "868" : "97";
    public static final String FID_FEEDBACK_DESKCLOCK = Util.isEnglishChannel() ? "864" : "141";
    public static final String FID_FEEDBACK_HOME = Util.isEnglishChannel() ? "871" : "95";
    public static final String FID_FEEDBACK_VIRTUALSIM = Util.isEnglishChannel() ? "855" : "544";
    public static final String FID_FEEDBACK_CLOUDSERVICE = Util.isEnglishChannel() ? "861" : "520";
    public static final String FID_FEEDBACK_VOIP = Util.isEnglishChannel() ? "871" : "531";
    public static final String FID_FEEDBACK_MIUIBBS = Util.isEnglishChannel() ? "857" : "542";
    public static final String FID_FEEDBACK_KEYGUARD = Util.isEnglishChannel() ? "859" : "96";
    public static final String FID_FEEDBACK_LIVETALK = Util.isEnglishChannel() ? "871" : "572";
    public static final String FID_FEEDBACK_HEALTH = Util.isEnglishChannel() ? "871" : "564";
    public static final String FID_FEEDBACK_MIPAY_WALLET = Util.isEnglishChannel() ? "871" : "521";

    /**
     * The TYPE values work out to 0, 1, 5 and 8, each being the previous one plus a fixed step.
     */
    public static final int TYPE_REBOOT = 0;
    public static final int TYPE_POWER_CONSUMING = com.miui.miuibbs.provider.Feedback.TYPE_REBOOT + 1;
    public static final int TYPE_CAMERA = com.miui.miuibbs.provider.Feedback.TYPE_POWER_CONSUMING + 4;
    public static final int TYPE_SYSTEMAPP = com.miui.miuibbs.provider.Feedback.TYPE_CAMERA + 3;

    /**
     * Filled by the constructor; it is public and its map can be changed by callers afterwards.
     */
    public final Map<String, String> options = new HashMap<String, String>();

    /**
     * Built during class initialization in textual order, after the FID fields above it, so each
     * put reads an id that is already set; moving this field above them would store nulls for
     * every ternary id. The reboot, power consumption, camera, SIM and live talk ids have no
     * package entry here.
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
     * Copies each top-level key of json into options. JSONObject.getString stores values that are
     * not strings, such as numbers and booleans, in their string form, and an empty object leaves
     * options empty.
     */
    public Feedback(JSONObject json) throws JSONException {
        for (Iterator<String> iterator = json.keys();
                iterator.hasNext();) {
            final String key = iterator.next();
            options.put(key, json.getString(key));
        }
    }

    /**
     * Returns null for a package with no entry, including a null pkg, since HashMap.get accepts a
     * null key.
     */
    public static String getIdForPackage(String pkg) {
        return sPackageFidMap.get(pkg);
    }
}
