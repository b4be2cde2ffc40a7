/*
 * Drives the account flows end to end against the server from StandIns.server(): signing in from
 * my space, setting a forum nickname, registering by email, signing out, check-in gated on
 * sign-in, and how the stored sign-in and request cookies follow the account that is signed in
 * now. Most tests begin with openMySpace, which builds the home screen and follows the intent its
 * home control started. open, opened and Screens.started turn the last intent an activity started
 * into the next screen, so each click must come before the call that opens its target. type, text
 * and error read and write text views by id directly.
 */
package com.miui.miuibbs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.AccountSettingActivity;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.myspace.CheckInActivity;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.provider.MyInfo;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.util.HttpUtil;
import com.miui.miuibbs.util.UriUtil;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.ui.AddAccountActivity;
import com.xiaomi.passport.ui.RegisterAccountActivity;

import forumstub.ForumServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Application app;
    /**
     * Holds the test server's data, which tests read by collection and field to check what the app
     * stored there, or change to shape its answers.
     */
    private ForumServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
    }

    @Test
    public void signInFromMySpaceShowsTheForumProfile() {
        MySpaceActivity space = openMySpace();
        space.findViewById(R.id.info_view).performClick();
        Activity login = opened(space, AddAccountActivity.class);

        // With a phone number and no password, the click puts the empty-password error on the
        // password field and sends nothing that signs in.
        type(login, R.id.input_phone_num, "13800000001");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.passport_error_empty_pwd), error(login, R.id.et_account_password));
        // A wrong password must come back as the bad-authentication error on the field and leave
        // no account stored in the account manager.
        type(login, R.id.et_account_password, "wrong-pass");
        login.findViewById(R.id.btn_login).performClick();
        StandIns.waitFor("the password error", () -> app.getString(R.string.passport_bad_authentication).equals(error(login, R.id.et_account_password)));
        assertNull(MiAccountManager.get(app).getXiaomiAccount());

        type(login, R.id.et_account_password, "alice-pass1");
        login.findViewById(R.id.btn_login).performClick();
        // Closing the login screen is not enough; my space must then fetch the forum profile and
        // show the name, the credits through the formatted string, and the avatar URL held as a
        // tag on the avatar view.
        StandIns.waitFor("the login screen to close", login::isFinishing);
        StandIns.waitFor("the forum profile", () -> "alice".equals(text(space, R.id.name)));
        assertEquals(app.getString(R.string.my_credits, "320"), text(space, R.id.credits));
        assertEquals("http://attach.bbs.example/avatar/101.png", space.findViewById(R.id.avatar).getTag(R.id.avatar_image_id));
        assertTrue(BbsAccountManager.getInstance(app).isLogin());
    }

    @Test
    public void anAccountWithoutForumNameSetsANicknameAndIsSignedIn() {
        MySpaceActivity space = openMySpace();
        space.findViewById(R.id.info_view).performClick();
        Activity login = opened(space, AddAccountActivity.class);
        // This account has no forum name yet, so signing in makes my space start the account
        // settings screen instead of filling the profile.
        type(login, R.id.input_phone_num, "13800000005");
        type(login, R.id.et_account_password, "erin-pass5");
        login.findViewById(R.id.btn_login).performClick();

        Intent setting = Screens.started(space, AccountSettingActivity.class);
        // The settings screen is built from the very intent my space started, so its extras are
        // the ones the app put there.
        Activity nickname = Robolectric.buildActivity(AccountSettingActivity.class, setting).setup().get();
        // A name another account already uses shows the unavailable warning and keeps the screen
        // open; a free name then finishes it.
        type(nickname, R.id.forum_account_name, "alice");
        nickname.findViewById(R.id.confirm).performClick();
        StandIns.waitFor("the name is taken", () -> nickname.findViewById(R.id.forum_account_unavailable_warning).getVisibility() == View.VISIBLE);
        type(nickname, R.id.forum_account_name, "erin");
        nickname.findViewById(R.id.confirm).performClick();
        StandIns.waitFor("the nickname set", nickname::isFinishing);

        // Separately built activities are not linked here, so the OK result is handed to my space
        // by hand with the same intent, which makes it reload the profile.
        shadowOf(space).receiveResult(setting, Activity.RESULT_OK, null);
        StandIns.waitFor("the new forum name", () -> "erin".equals(text(space, R.id.name)));
        // The server's record for the account must now carry the chosen name.
        assertEquals("erin", server.find("users", "userId", "20005").get("username").getAsString());
        assertTrue(BbsAccountManager.getInstance(app).isLogin());
    }

    @Test
    public void registerByEmailThenSignInWithTheNewAccount() {
        MySpaceActivity space = openMySpace();
        space.findViewById(R.id.info_view).performClick();
        Activity signIn = opened(space, AddAccountActivity.class);
        // The register button opens a chooser dialog, and its email option starts the registration
        // screen from the sign-in screen.
        signIn.findViewById(R.id.btn_reg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reg_by_email).performClick();
        Activity register = opened(signIn, RegisterAccountActivity.class);
        type(register, R.id.email, "frank@mail.example");
        // A too-short password must show the illegal-password error on its field and keep the
        // registration open.
        type(register, R.id.et_account_password, "short");
        register.findViewById(R.id.btn_password_confirm).performClick();
        StandIns.waitFor("the password rule", () -> app.getString(R.string.passport_error_illegal_pwd).equals(error(register, R.id.et_account_password)));
        type(register, R.id.et_account_password, "frank-pass6");
        register.findViewById(R.id.btn_password_confirm).performClick();
        StandIns.waitFor("the registration", register::isFinishing);
        // The new account is found on the server by its assigned user id, with the email that was
        // typed.
        assertEquals("frank@mail.example", server.find("users", "userId", "20006").get("email").getAsString());

        // A finished registration hands over to a fresh sign-in screen started by the registration
        // screen.
        Activity login = opened(register, AddAccountActivity.class);
        // The default form asks for a phone number; the other-ways link reveals the account name
        // field, which takes the email.
        login.findViewById(R.id.login_by_other_ways).performClick();
        StandIns.waitFor("the account sign-in", () -> login.findViewById(R.id.et_account_name).getVisibility() == View.VISIBLE);
        type(login, R.id.et_account_name, "frank@mail.example");
        type(login, R.id.et_account_password, "frank-pass6");
        login.findViewById(R.id.btn_login).performClick();
        StandIns.waitFor("the sign-in", login::isFinishing);
        // The stored account is named by its user id, not by the email used to sign in.
        assertEquals("20006", MiAccountManager.get(app).getXiaomiAccount().name);
        // A new account has no forum name, so my space goes on to start the account settings
        // screen.
        Screens.started(space, AccountSettingActivity.class);
    }

    @Test
    public void signOutForgetsTheAccountAndCheckInAsksForSignInAgain() {
        // SignIn.as stores the account before my space is built, so the screen opens signed in and
        // fetches the profile.
        SignIn.as("20001", "alice-pass1");
        MySpaceActivity space = openMySpace();
        StandIns.waitFor("signed in", () -> "alice".equals(text(space, R.id.name)));
        // clickRow picks the exit row by preference key; signing out asks for confirmation in a
        // dialog first.
        clickRow(space, "exit");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        StandIns.waitFor("the sign-in view", () -> space.findViewById(R.id.sign_in).getVisibility() == View.VISIBLE);
        // Signing out must clear all three: the forum login, the stored account and the request
        // cookie.
        assertFalse(BbsAccountManager.getInstance(app).isLogin());
        assertNull(MiAccountManager.get(app).getXiaomiAccount());
        assertNull(BbsAccountManager.getInstance(app).getAccountCookie());

        // Once signed out, the check-in row leads to the sign-in screen again rather than to
        // check-in.
        clickRow(space, "check_in");
        opened(space, AddAccountActivity.class);
    }

    @Test
    public void checkInAsksForSignInFirstAndOpensAfterIt() {
        MySpaceActivity space = openMySpace();
        // While signed out, check-in starts sign-in first; after a successful sign-in, my space
        // goes on to the check-in screen, and the profile it fetched belongs to the account that
        // just signed in.
        clickRow(space, "check_in");
        Activity login = opened(space, AddAccountActivity.class);
        type(login, R.id.input_phone_num, "13800000002");
        type(login, R.id.et_account_password, "bob-pass2");
        login.findViewById(R.id.btn_login).performClick();
        Screens.started(space, CheckInActivity.class);
        assertEquals("bob", BbsAccountManager.getInstance(app).getMyInfo().getUsername());
    }

    @Test
    public void aStoredSignInHoldsOnlyForTheAccountSignedInNow() throws Exception {
        SignIn.as("20001", "alice-pass1");
        BbsAccountManager manager = BbsAccountManager.getInstance(app);
        // The cookie pairs the stored account's id with its service token.
        assertEquals(Map.of("cUserId", "20001", "serviceToken", "st-20001-3f9a"), manager.getAccountCookie());
        // Signing a different account in directly through the account manager leaves the first
        // account's forum state behind; the manager must report no login, no profile and no cookie
        // rather than the first account's.
        MiAccountManager.get(app).signIn("20002", "bob-pass2");
        assertFalse(manager.isLogin());
        assertNull(manager.queryMyInfo());
        assertNull(manager.getAccountCookie());
    }

    @Test
    public void requestsCarryTheCookieOfTheSignedInAccount() {
        String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_USER)).toString();
        // Without a signed-in account, the user endpoint answers with error "1" instead of a
        // profile.
        assertEquals("1", new Gson().fromJson(HttpUtil.getAsString(app, url, null), MyInfo.class).getError());
        SignIn.as("20001", "alice-pass1");
        // Once signed in, both POST and GET to the same URL must carry the cookie and get that
        // account's profile back.
        assertEquals("alice", new Gson().fromJson(HttpUtil.postAsString(app, url, null), MyInfo.class).getUsername());
        assertEquals("alice", new Gson().fromJson(HttpUtil.getAsString(app, url, null), MyInfo.class).getUsername());
    }

    @Test
    public void aTokenTheForumRefusesSignsNobodyIn() {
        // The server's record for this user gets a different service token, so the forum no longer
        // accepts what the account presents after the passport sign-in succeeds.
        server.find("users", "userId", "20001").addProperty("serviceToken", "revoked");
        MySpaceActivity space = openMySpace();
        space.findViewById(R.id.info_view).performClick();
        Activity login = opened(space, AddAccountActivity.class);
        type(login, R.id.input_phone_num, "13800000001");
        type(login, R.id.et_account_password, "alice-pass1");
        login.findViewById(R.id.btn_login).performClick();
        // The refusal shows as a toast, and my space keeps its sign-in view with nobody logged in.
        StandIns.waitFor("the forum's refusal", () -> "Please sign in first".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BbsAccountManager.getInstance(app).isLogin());
        assertEquals(View.VISIBLE, space.findViewById(R.id.sign_in).getVisibility());
    }

    @Test
    public void leavingTheSignInScreenSignsNobodyIn() {
        MySpaceActivity space = openMySpace();
        space.findViewById(R.id.info_view).performClick();
        ActivityController<AddAccountActivity> login = open(space, AddAccountActivity.class);
        // Backing out and tearing the login screen down through pause, stop and destroy must end
        // in the get-info failure toast and no login.
        login.get().onBackPressed();
        login.pause().stop().destroy();
        StandIns.waitFor("the failure", () -> app.getString(R.string.login_getinfo_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BbsAccountManager.getInstance(app).isLogin());
    }

    private MySpaceActivity openMySpace() {
        // Each call builds a new home screen; my space is built from the intent its home control
        // started, so whatever that intent carries reaches my space.
        BbsActivity home = Robolectric.buildActivity(BbsActivity.class).setup().get();
        home.findViewById(android.R.id.home).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(MySpaceActivity.class, intent).setup().get();
    }

    /** That screen, built and shown. */
    private <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        // Screens.started finds, among what the starting activity started, the intent for that
        // class; setup takes the new screen through create, start and resume.
        return Robolectric.buildActivity(screen, Screens.started(from, screen)).setup();
    }

    private <T extends Activity> T opened(Activity from, Class<T> screen) {
        return open(from, screen).get();
    }

    /**
     * Scans the adapter's items rather than its views for a Preference with that key, so header
     * rows and rows not yet laid out still count, and clicks by position; no match fails with the
     * key in the message.
     */
    private static void clickRow(MySpaceActivity space, String key) {
        ListView rows = space.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                rows.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Sets text straight on the view, so no key events or soft keyboard are involved.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Null when the field shows no error, so a test can assert null or compare the message with a
     * resource string.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
