/*
 * Robolectric tests for the welcome screen's launch flow. On a first run it shows the privacy
 * agreement dialog with two links, and agreeing does three things before opening BbsActivity: it
 * records consent locally, sends that consent to the stub forum server, and fetches the device
 * forum and app config. Declining, or refusing the phone-state permission, closes the app. Later
 * runs, where PrivateManager.setPrivateProtectionLocal has already stored consent, skip the dialog
 * and show a timed splash. Each test builds a fresh activity, and the checks read the shadow's
 * started intents, the info preferences and the server's request log.
 */
package com.miui.miuibbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.miui.miuibbs.R;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.utility.ConfigManager;

import forumstub.ForumServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * The one runtime permission this flow depends on. Tests grant or deny it on the application
     * shadow before building the activity, because once consent exists the activity asks for it as
     * soon as it starts.
     */
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    private Application app;
    /**
     * Preferences that the activity fills with server consent, device forum and config; those
     * writes follow the stub server's answers, so tests wait for them instead of reading them at
     * once.
     */
    private SharedPreferences info;
    private ForumServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        info = PreferencesUtil.getInfoPreferences(app);
        // Taken anew for each test; the decline test relies on this server's log starting empty.
        server = StandIns.server();
    }

    @Test
    public void firstRunAgreeStoresConsentRegistersDeviceAndOpensHome() {
        // With the permission already granted, agreeing needs no permission prompt, so the click
        // goes straight on to the home screen.
        shadowOf(app).grantPermissions(PHONE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(app.getString(R.string.privacy_agreement_dialog_title), text(welcome, R.id.alert_title));
        // The range 0 to 999 is meant to cover the whole message; the first link must lead to the
        // EULA page and the second to the privacy page, each carrying a lang query.
        URLSpan[] links = ((Spanned) ((TextView) welcome.findViewById(R.id.alert_message)).getText()).getSpans(0, 999, URLSpan.class);
        assertTrue(links[0].getURL().contains("/eula.html?lang=") && links[1].getURL().contains("/privacy.html?lang="));

        welcome.findViewById(R.id.positive_button).performClick();

        assertEquals(BbsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // needPrivateProtection turning false shows that consent is now stored locally.
        assertTrue(welcome.isFinishing() && !PrivateManager.needPrivateProtection());
        // These three values are written only after network replies, so the test waits for all of
        // them together.
        StandIns.waitFor("the server's consent, the device forum and the config", () ->
                info.getBoolean("privacy_protection_server", false) && info.contains("my_device_info") && info.contains("app_config"));
        assertEquals("{\"deviceName\":\"Off-topic\",\"forumId\":\"10\"}", info.getString("my_device_info", null));
        // Log entries hold the method followed by host and path; both the consent post and the
        // config fetch must have gone out.
        assertTrue(server.log().contains("POST api.forum.example/app/privacy/privateagree"));
        assertTrue(server.log().contains("GET api.forum.example/app/config/202"));
    }

    @Test
    public void declineClosesTheAppAndAsksNothing() {
        // The permission is left unset here, because declining has to close the app before any
        // permission or network step.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.negative_button).performClick();
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(PrivateManager.needPrivateProtection());
        // An empty log proves that declining sends no request at all.
        assertTrue(server.log().isEmpty());
    }

    @Test
    public void phonePermissionDeniedShowsToastAndCloses() {
        shadowOf(app).denyPermissions(PHONE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.positive_button).performClick();
        // Agreeing while the permission is denied requests exactly the phone permission, which
        // Robolectric records both as the last requested permission and as a started
        // ACTION_REQUEST_PERMISSIONS intent.
        assertEquals(PHONE, shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(welcome).getNextStartedActivity().getAction());

        // The system's answer is fed in directly with request code 0; idling the main looper lets
        // posted work such as the toast run before the checks.
        welcome.onRequestPermissionsResult(0, new String[] {PHONE}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // The toast is the permission_denied format filled with the device permission's display
        // name.
        assertEquals(app.getString(R.string.permission_denied, app.getString(R.string.permission_display_device)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void permissionAnswerOpensHomeOnlyWhenGranted() {
        // Local consent is already stored, so the dialog is skipped and the permission request
        // starts during setup.
        PrivateManager.setPrivateProtectionLocal();
        shadowOf(app).denyPermissions(PHONE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Consumes the permission request intent, so the later checks see only what the answer
        // itself starts.
        shadowOf(welcome).getNextStartedActivity();
        // An empty results array counts as not granted: the activity finishes and starts nothing.
        welcome.onRequestPermissionsResult(0, new String[] {PHONE}, new int[0]);
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(welcome).getNextStartedActivity();
        // The permission is granted on the app before the answer arrives, so the stored permission
        // state and the results array agree.
        shadowOf(app).grantPermissions(PHONE);
        welcome.onRequestPermissionsResult(0, new String[] {PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(BbsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterRunShowsTheSplashThenHomeAfterTheLogoDuration() {
        PrivateManager.setPrivateProtectionLocal();
        shadowOf(app).grantPermissions(PHONE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // A missing positive button shows that no privacy dialog was inflated.
        assertNull(welcome.findViewById(R.id.positive_button));

        // No launch after 700 ms but a launch after 100 ms more: home opens between 700 and 800 ms
        // of main-looper time after setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(BbsActivity.class.getName(), home.getComponent().getClassName());
        // The config is still fetched on a later run, not only after first consent.
        StandIns.waitFor("the app config", () -> info.contains("app_config"));
    }

    @Test
    public void splashLeftEarlyOpensHomeOnlyOnReturn() {
        PrivateManager.setPrivateProtectionLocal();
        shadowOf(app).grantPermissions(PHONE);
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Two seconds pass while the activity is stopped, yet home is not launched, so the delayed
        // launch waits while the splash is not visible.
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Returning to the splash launches home straight away, without a further delay.
        splash.restart();
        assertEquals(BbsActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingThePrivacyPromptAndComingBackKeepsItShown() {
        shadowOf(app).grantPermissions(PHONE);
        ActivityController<WelcomeActivity> prompt = Robolectric.buildActivity(WelcomeActivity.class).setup();
        prompt.pause().stop();
        // After leaving and returning, the prompt must still be up and must neither finish nor
        // skip ahead to home.
        prompt.restart().resume();
        assertNull(shadowOf(prompt.get()).getNextStartedActivity());
        assertFalse(prompt.get().isFinishing());
        assertEquals(app.getString(R.string.privacy_agreement_dialog_title), text(prompt.get(), R.id.alert_title));
    }

    @Test
    public void aNullConfigAnswerKeepsAConfigAndOpensHome() {
        // Seeds the stub so that its config answer carries JSON null instead of a config object.
        server.data().add("appConfig", JsonNull.INSTANCE);
        PrivateManager.setPrivateProtectionLocal();
        shadowOf(app).grantPermissions(PHONE);
        // Taken before setup so that the config request answered during launch shows up in the
        // list.
        List<String> answered = Screens.answered();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        StandIns.waitFor("the config's answer", () -> answered.stream().anyMatch(u -> u.endsWith("/app/config/202")));
        // One second covers the splash delay traced above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BbsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // Even after a null answer, ConfigManager still yields a device forum, so some config is
        // kept.
        assertNotNull(ConfigManager.getInstance(app).getAppConfig().getForumConfig().getDeviceForum());
    }

    /**
     * Reads the text of the view with this id; a missing view or one that is not a TextView throws
     * instead of returning.
     */
    private static String text(WelcomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
