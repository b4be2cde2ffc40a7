/*
 * Shared constants: package names of other apps, the subset treated as system packages,
 * int-encoded flags and selection markers, image type and size limits, channel names, a device
 * label for requests, and forum URLs built from ApiManager paths. All fields are static and are
 * set when the class is first loaded.
 */
package com.miui.miuibbs.utility;

import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.util.UriUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Constants {
    public static final String PACKAGE_BROWSER = "com.android.browser";
    public static final String PACKAGE_UPDATER = "com.android.updater";
    public static final String PACKAGE_SETTINGS = "com.android.settings";
    public static final String PACKAGE_CONTACTS = "com.android.contacts";
    public static final String PACKAGE_MMS = "com.android.mms";
    public static final String PACKAGE_FILEEXPLORER = "com.android.fileexplorer";
    public static final String PACKAGE_GLOBAL_FILE_EXPLORER_PACKAGE_NAME = "com.mi.android.globalFileexplorer";
    public static final String PACKAGE_PHONE = "com.android.phone";
    public static final String PACKAGE_SYSTEMUI = "com.android.systemui";
    public static final String PACKAGE_DESKCLOCK = "com.android.deskclock";
    public static final String PACKAGE_MARKET = "com.xiaomi.market";
    public static final String PACKAGE_YELLOWPAGE = "com.miui.yellowpage";
    public static final String PACKAGE_CALENDAR = "com.android.calendar";
    public static final String PACKAGE_NETWORKASSISTANT = "com.miui.networkassistant";
    public static final String PACKAGE_NOTES = "com.miui.notes";
    public static final String PACKAGE_SOUND_RECORDER = "com.android.soundrecorder";
    public static final String PACKAGE_VIDEO = "com.miui.video";
    public static final String PACKAGE_THEME_MANAGER = "com.android.thememanager";
    public static final String PACKAGE_MUSIC = "com.miui.player";
    public static final String PACKAGE_CALCULATOR = "com.android.calculator2";
    public static final String PACKAGE_DOWNLOADS = "com.android.providers.downloads";
    public static final String PACKAGE_GALLERY = "com.miui.gallery";
    public static final String PACKAGE_KEYGUARD = "com.android.keyguard";
    public static final String PACKAGE_FMRADIO = "com.miui.fmradio";
    public static final String PACKAGE_COMPASS = "com.miui.compass";
    public static final String PACKAGE_VOICE_ASSIST = "com.miui.voiceassist";
    public static final String PACKAGE_WEATHER = "com.miui.weather2";
    public static final String PACKAGE_VOIP = "com.miui.voip";
    public static final String PACKAGE_HEALTH = "com.xiaomi.hm.health";
    public static final String PACKAGE_SCREENRECORDER = "com.miui.screenrecorder";
    public static final String PACKAGE_SECURITYADD = "com.miui.securityadd";

    public static final String PACKAGE_TSMCLIENT = "com.miui.tsmclient";
    public static final String PACKAGE_CLOUDSERVICE = "com.miui.cloudservice";
    public static final String PACKAGE_VIRTUALSIM = "com.miui.virtualsim";
    public static final String PACKAGE_GAMECENTER = "com.xiaomi.gamecenter";
    public static final String PACKAGE_HOME = "com.miui.home";
    public static final String PACKAGE_WEIBO = "com.sina.weibo";
    public static final String PACKAGE_MIPAY_WALLET = "com.mipay.wallet";
    public static final String PACKAGE_SECURITY_CENTER = "com.miui.securitycenter"; // security center

    public static final String PACKAGE_MIUIBBS = "com.miui.enbbs";
    public static final String PACKAGE_XMPASS = "com.xiaomi.pass";
    public static final String ACTIVITY_GARRATIA = "com.xiaomi.garratia.SDKActivity";

    public static final String NOT_SHOW_POP_ADV = "NOT_SHOW_POP_ADV";

    /**
     * Built with Arrays.asList, so the list is fixed-size: set works, but add and remove throw
     * UnsupportedOperationException. Membership checks are linear scans. PACKAGE_KEYGUARD is
     * listed twice, which affects size() but not contains().
     */
    public static final List<String> sSystemPackages = Arrays.asList(
            PACKAGE_GALLERY,
            PACKAGE_KEYGUARD,
            PACKAGE_THEME_MANAGER,
            Constants.PACKAGE_SETTINGS,
            Constants.PACKAGE_CALENDAR,
            Constants.PACKAGE_WEATHER,
            Constants.PACKAGE_NOTES,
            Constants.PACKAGE_GAMECENTER,
            Constants.PACKAGE_FILEEXPLORER,
            Constants.PACKAGE_GLOBAL_FILE_EXPLORER_PACKAGE_NAME,
            Constants.PACKAGE_YELLOWPAGE,
            Constants.PACKAGE_COMPASS,
            Constants.PACKAGE_DOWNLOADS,
            Constants.PACKAGE_DESKCLOCK,
            Constants.PACKAGE_SOUND_RECORDER,
            Constants.PACKAGE_FMRADIO,
            Constants.PACKAGE_CALCULATOR,
            Constants.PACKAGE_VOICE_ASSIST,
            Constants.PACKAGE_SYSTEMUI,
            Constants.PACKAGE_KEYGUARD,
            Constants.PACKAGE_VOIP,
            Constants.PACKAGE_VIRTUALSIM,
            Constants.PACKAGE_CLOUDSERVICE,
            Constants.PACKAGE_MIUIBBS,
            Constants.PACKAGE_HOME,
            Constants.PACKAGE_HEALTH,
            Constants.PACKAGE_MIPAY_WALLET,
            Constants.PACKAGE_SCREENRECORDER);

    /**
     * Int forms of a boolean, for values stored or sent as numbers.
     */
    public static final int FALSE = 0;
    public static final int TRUE = 1;

    /**
     * INVALID_SELECTION_ID and SELECTION_INVALID share the value 0; SELECTION_UNDEFINED (-1) is
     * the separate not-yet-set marker.
     */
    public static final int INVALID_SELECTION_ID = 0;
    public static final int SELECTION_INVALID = 0;
    public static final int SELECTION_UNDEFINED = -1;

    /**
     * String form of zero, for comparing against string-typed ids or counts.
     */
    public static final String ZERO = "0";
    /**
     * Extensions include the leading dot, so they are appended straight to a base file name, for
     * example "img" + TYPE_JPEG gives "img.jpg".
     */
    public static final String TYPE_JPEG = ".jpg";
    public static final String TYPE_GIF = ".gif";

    /**
     * MIME type that matches the TYPE_JPEG extension.
     */
    public static final String MIME_TYPE_JPEG = "image/jpeg";

    // use for default channel
    public static final String CHANNEL_DEFAULT = "default channel";

    /**
     * Channel name for the English channel, alongside CHANNEL_DEFAULT.
     */
    public static final String CHANNEL_ENGLISH = "english";

    /**
     * Two newlines, which leave one blank line between joined paragraphs.
     */
    public static final String NL = "\n\n";

    /**
     * -1 marks a length that is unknown or not applicable, since a real length is never negative.
     */
    public static final int INVALID_LENGTH = -1;
    /**
     * The max image size CAN NOT beyond this value,Unit : M.
     */
    public static final int MAX_IMAGE_SIZE_MB = 10;

    /**
     * Folder name used for the app's own files.
     */
    public static final String MIUIBBS_DIRECTORY = "MiuiBBS";

    // debug
    public static final String DEFAULT_DEBUG_LOG_DIRECTORY = "/storage/emulated/0/MIUI/debug_log";

    // device info
    public static final String FROM_CLIENT = (Build.IS_MIFOUR ? "cancro4" : Build.DEVICE);

    /**
     * An anonymous ArrayList subclass filled by an instance initializer while Constants loads.
     * ApiManager must be able to answer getPath at that moment, and the two URLs are a one-time
     * snapshot. The list stays mutable.
     */
    public static final List<String> NO_DISPLAY_ACTION_MENU = new ArrayList<String>() {
        {
            add(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_FORUM_DISPLAY)).toString());
            add(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_MAJOR_FORUM)).toString());
        }
    };

    /**
     * Relative API path for liking a post; callers must add the host.
     */
    public static final String SET_POST_LIKE = "/app/forum/setpostlike";
}
