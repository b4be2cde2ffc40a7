/*
 * Robolectric tests for sending a feedback report. Each test starts signed in on the home screen's
 * feedback tab with consent stored locally, taps a grid cell to open the compose form, fills it,
 * may attach screenshots, and sends. Sending queues an intent, which Posting.sent reads and
 * Posting.runSyncService runs against the stub forum server. The outcome appears as notifications:
 * id 3 titled upload_success, id 2 titled upload_fail, id 4 with fail_to_get_bugreport text, and
 * the failure ones carry a Retry action. With only local consent the form first shows a feedback
 * privacy notice; tests that call setPrivateProtectionFeedback before sending skip it.
 */
package com.miui.miuibbs.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.activity.ComposeActivity;
import com.miui.miuibbs.activity.FeedbackEntryDetailActivity;
import com.miui.miuibbs.activity.PhotoViewActivity;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.provider.FeedbackDraft;
import com.miui.miuibbs.receiver.BbsReceiver;
import com.miui.miuibbs.testing.Posting;
import com.miui.miuibbs.testing.Reports;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.Space;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.ui.ImagePickerActivity;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.utility.DumpBugreportTimerService;
import com.miui.miuibbs.widget.BbsNotificationManager;
import com.miui.miuibbs.widget.FeedbackAttachmentContainer;
import com.miui.miuibbs.widget.FeedbackBroadcastUtil;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackReportTest {

    private Application app;
    private ForumServer server;
    private BbsActivity home;
    /**
     * The system notification service; title, text and retry read its shadow by notification id.
     */
    private NotificationManager notifications;

    @Before
    public void openTheFeedbackTab() {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
        Reports.vendorDevice();
        // Receiver status and the notification manager's static sInstance would otherwise carry
        // over between tests in the same process, so both are reset before the home screen is
        // built.
        BbsReceiver.resetStatus();
        ReflectionHelpers.setStaticField(BbsNotificationManager.class, "sInstance", null);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PrivateManager.setPrivateProtectionLocal();
        // Granting both permissions up front means neither the phone check nor the screenshot
        // picker stops to ask.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Signed in, so a grid tap composes directly instead of going through sign-in.
        SignIn.as("20001", "alice-pass1");
        home = Robolectric.buildActivity(BbsActivity.class).setup().get();
        Screens.runSyncService();
        Reports.feedbackTab(home);
        // The grids fill after loading, so setup waits until the software grid has cells.
        StandIns.waitFor("the grids", () -> grid(R.id.software_type).getCount() > 0);
    }

    @After
    public void signOut() {
        SignIn.nobody();
    }

    @Test
    public void aReportTakesItsChoicesAndScreenshotsAndIsSentAfterThePrivacyNotice() {
        // The gallery that the image picker will offer holds two pictures.
        Posting.gallery(Posting.picture("shot1.png"), Posting.picture("shot2.png"));
        // First software cell; the form preselects its forum, stage and probability, shown here as
        // Browser, Stable and Always.
        ComposeActivity form = compose(R.id.software_type, 0);
        Reports.fill(form, "Pages stop loading", "Pages stop loading after a minute.");
        assertEquals(List.of("Browser", "Stable", "Always"), List.of(Reports.shown(form, R.id.forum),
                Reports.shown(form, R.id.stage), Reports.shown(form, R.id.probability)));

        // The picker is opened allowing up to four images, and picking two adds both to the
        // container.
        assertEquals(4, attach(form, 2).getIntent().getIntExtra("max_images", 0));
        FeedbackAttachmentContainer shots = form.findViewById(R.id.screenshot_container);
        List<Uri> picked = shots.getAttachmentUris();
        assertEquals(2, picked.size());
        // After the remove tap, the thumbnail tap and the photo view's send, only the second
        // picture remains; picked holds the URIs captured before any change, so it serves as the
        // reference.
        shots.getChildAt(0).findViewById(R.id.remove_attachment).performClick();
        shots.getChildAt(0).findViewById(R.id.attachment_thumbnail).performClick();
        PhotoViewActivity photo = Screens.open(form, PhotoViewActivity.class);
        assertEquals(0, photo.getIntent().getIntExtra("image_position", -1));
        photo.findViewById(R.id.btnSend).performClick();
        Posting.returnResult(form, photo);
        assertEquals(picked.subList(1, 2), shots.getAttachmentUris());

        // With only local consent, the first send shows the feedback privacy notice and queues
        // nothing until the notice is accepted.
        form.findViewById(R.id.btnSend).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.feedback_privacy_agreement_dialog_title), Screens.texts(notice.findViewById(R.id.alert_title)).get(0));
        assertTrue(Posting.sent().isEmpty());
        notice.findViewById(R.id.positive_button).performClick();
        List<Intent> sent = Posting.sent();
        assertTrue(form.isFinishing());
        // The queued intent carries the draft as JSON under feedback_draft. The options map is
        // keyed by field id: the description sits under one key and the preselected answers under
        // the others.
        FeedbackDraft draft = FeedbackDraft.fromJson(sent.get(0).getStringExtra("feedback_draft"));
        assertEquals(List.of("5", "843", "Pages stop loading"), List.of(draft.getFid(), draft.getTypeId(), draft.getSubject()));
        assertEquals(Map.of("73", "3", "76", "10", "69", "59", "70", "2", "79", "3", "74", "Pages stop loading after a minute.",
                "75", "Nothing"), options(draft.getOptions()));
        // Only the remaining screenshot travels as an attachment.
        assertEquals(picked.subList(1, 2), List.of(draft.getAttachUris()));
        // The default of true means that a missing extra would also fail this check, so the extra
        // must be present and false when the log box is unticked.
        assertFalse(sent.get(0).getBooleanExtra("need_bugreport", true));
    }

    @Test
    public void cancellingThePhotoViewKeepsEveryScreenshot() {
        Posting.gallery(Posting.picture("shot1.png"), Posting.picture("shot2.png"));
        ComposeActivity form = compose(R.id.software_type, 0);
        attach(form, 2);
        FeedbackAttachmentContainer shots = form.findViewById(R.id.screenshot_container);
        List<Uri> picked = shots.getAttachmentUris();
        shots.getChildAt(0).findViewById(R.id.attachment_thumbnail).performClick();
        PhotoViewActivity photo = Screens.open(form, PhotoViewActivity.class);
        // Unticking in the photo view and then leaving through the home button discards the
        // change, so both pictures stay attached.
        photo.findViewById(R.id.checkbox).performClick();
        photo.findViewById(android.R.id.home).performClick();
        Posting.returnResult(form, photo);
        assertEquals(2, picked.size());
        assertEquals(picked, shots.getAttachmentUris());
    }

    @Test
    public void aMissingTextOrChoiceIsNamedAndNothingIsSent() {
        ComposeActivity form = compose(R.id.hardware_type, 0);
        // The region field and the forum choice appear only after the form loads, so the test
        // waits for both before sending.
        StandIns.waitFor("the report's choices", () -> form.findViewById(R.id.region) != null && !Reports.shown(form, R.id.forum).isEmpty());
        form.findViewById(R.id.btnSend).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        // Accepting the notice with an empty subject runs validation, which answers with a toast.
        notice.findViewById(R.id.positive_button).performClick();
        assertEquals("Subject is empty", toast());
        // Checks run in order: subject present, subject of at least 3 characters ("ab" has 2),
        // description of at least 3 ("ok" has 2), then every choice; picking the make_choice
        // placeholder counts as no choice.
        Reports.fill(form, "ab", "ok");
        assertEquals("Subject: at least 3 characters", send(form));
        Reports.fill(form, "Reboots at night", "ok");
        assertEquals("Description: at least 3 characters", send(form));
        Reports.fill(form, "Reboots at night", "It restarts around two.");
        Reports.choose(form, R.id.region, app.getString(R.string.make_choice));
        assertEquals("Please choose: Region", send(form));
        // Only one alert-style dialog was ever shown, so the notice is asked once per form and
        // later sends validate straight away.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.alert_title) != null).count());
        assertTrue(Posting.sent().isEmpty());
        assertFalse(form.isFinishing());
    }

    @Test
    public void anAppWithoutItsOwnAreaSendsTheAreaChosenInTheForm() {
        // Installs a package with no area of its own, so that it can appear in the More list.
        PackageInfo recorder = new PackageInfo();
        recorder.packageName = "com.miui.screenrecorder";
        recorder.applicationInfo = new ApplicationInfo();
        recorder.applicationInfo.packageName = recorder.packageName;
        shadowOf(app.getPackageManager()).installPackage(recorder);
        // Consent for feedback is stored, so this send skips the notice.
        PrivateManager.setPrivateProtectionFeedback();
        // Position 11 is the More cell of the software grid.
        grid(R.id.software_type).performItemClick(null, 11, 0);
        FeedbackEntryDetailActivity more = Screens.open(home, FeedbackEntryDetailActivity.class);
        ((AbsListView) more.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ComposeActivity form = Screens.open(more, ComposeActivity.class);
        Reports.fill(form, "Recording has no sound", "The recording is silent.");
        // The forum starts on the make_choice placeholder; the area chosen by the user decides the
        // fid of the posted topic.
        assertEquals(app.getString(R.string.make_choice), Reports.shown(form, R.id.forum));
        Reports.choose(form, R.id.forum, "Apps");
        form.findViewById(R.id.btnSend).performClick();
        Posting.runSyncService();
        assertEquals("52", server.find("topics", "subject", "Recording has no sound").get("fid").getAsString());
    }

    @Test
    public void aSentReportUploadsItsScreenshotAndItsTopicShowsTheAnswers() {
        Posting.gallery(Posting.picture("shot.png"));
        ComposeActivity form = compose(R.id.software_type, 0);
        Reports.fill(form, "Pages stop loading", "Pages stop loading after a minute.");
        attach(form, 1);
        // Feedback consent is set after filling and before sending, so the send goes out without
        // the notice.
        PrivateManager.setPrivateProtectionFeedback();
        form.findViewById(R.id.btnSend).performClick();

        // runSyncService returns the actions it handled, here a single post_feedback.
        assertEquals(List.of("post_feedback"), Posting.runSyncService());
        assertEquals(app.getString(R.string.upload_success), title(3));
        assertNull(shadowOf(notifications).getNotification(1));
        // The saved draft is cleared once the report is posted.
        assertFalse(PreferencesUtil.hasFeedbackDraft(app));
        JsonObject topic = server.find("topics", "subject", "Pages stop loading");
        // The stored topic carries the entry's type id, the signed-in author and one uploaded
        // image.
        assertEquals(List.of("843", "alice", "1"), List.of(topic.get("fid").getAsString(), topic.get("author").getAsString(),
                String.valueOf(topic.getAsJsonArray("images").size())));

        ActionUtil.viewTopic(home, topic.get("tid").getAsString(), null);
        ForumViewActivity view = Screens.open(home, ForumViewActivity.class);
        List<String> answers = List.of("Phone 4", "V8.2.1", "Stable", "Always", "Pages stop loading after a minute.", "Nothing");
        // The topic page renders after loading, so the test waits until its text holds every
        // answer, including device and version.
        StandIns.waitFor("the report's answers", () -> answers.stream().allMatch(Screens.describe(view).toString()::contains));
    }

    @Test
    public void aRefusedReportShowsRetryWhichSendsItAgain() {
        PrivateManager.setPrivateProtectionFeedback();
        ComposeActivity form = compose(R.id.hardware_type, 0);
        Reports.fill(form, "Reboots at night", "It restarts around two.");
        form.findViewById(R.id.btnSend).performClick();
        JsonObject alice = server.find("users", "userId", "20001");
        // Changing the user's token on the stub makes it refuse the send: notification 2 appears,
        // there is no success notification, and no topic is stored.
        alice.addProperty("serviceToken", "revoked");
        Posting.runSyncService();
        assertEquals(app.getString(R.string.upload_fail), title(2));
        assertNull(shadowOf(notifications).getNotification(3));
        assertNull(server.find("topics", "subject", "Reboots at night"));

        // Restoring the token lets Retry on notification 2 queue the same report again, which then
        // posts and raises notification 3.
        alice.addProperty("serviceToken", "st-20001-3f9a");
        retry(2);
        assertEquals(List.of("post_feedback"), Posting.runSyncService());
        assertEquals(app.getString(R.string.upload_success), title(3));
        assertEquals("969", server.find("topics", "subject", "Reboots at night").get("fid").getAsString());
    }

    @Test
    public void aTickedLogIsAskedOfTheDeviceAndSentWithTheReport() throws Exception {
        Intent timer = sendWithLog();
        assertEquals(DumpBugreportTimerService.class.getName(), timer.getComponent().getClassName());
        // A small file in the external cache stands for the finished log; the completion broadcast
        // names it by file URI, and delivering that broadcast queues the action for the sync run.
        File report = new File(app.getExternalCacheDir(), "bugreport-2024-05-01-101500.zip");
        Files.write(report.toPath(), new byte[] {'P', 'K', 3, 4, 0, 0});
        app.sendBroadcast(new Intent("miui.intent.action.BUGREPORT_COMPLETE", Uri.fromFile(report)));
        Space.deliverBroadcasts();
        assertEquals(List.of("miui.intent.action.BUGREPORT_COMPLETE"), Posting.runSyncService());
        // The latest toast is put into the assertion message so that a failed upload shows what
        // the forum answered.
        assertEquals("the forum answered: " + toast(), app.getString(R.string.upload_success), title(3));
        JsonObject topic = server.find("topics", "subject", "Reboots at night");
        // The topic's feedback object holds the upload's aid under one key; the upload found by
        // that aid must carry the written file's name.
        JsonObject log = server.find("uploads", "aid", topic.getAsJsonObject("feedback").get("78").getAsString());
        assertEquals(report.getName(), log.get("name").getAsString());
    }

    @Test
    public void noLogInTimeShowsARetryThatAsksForItAgain() {
        Intent timer = sendWithLog();
        // Runs the timer service by hand with the intent from sendWithLog, then advances 121
        // seconds of main-looper time so that its wait runs out without a log.
        Robolectric.buildService(DumpBugreportTimerService.class, timer).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        Space.deliverBroadcasts();
        assertEquals(app.getString(R.string.fail_to_get_bugreport), text(4));
        // The building flag drops back to false and no topic is posted, so a timed-out report is
        // held back entirely.
        assertFalse(BbsReceiver.mIsBuildingLog);
        assertNull(server.find("topics", "subject", "Reboots at night"));
        // Retry on notification 4 queues the same draft again, this time asking for the log.
        retry(4);
        Intent again = Posting.sent().get(0);
        assertTrue(again.getBooleanExtra("need_bugreport", false));
        assertEquals("Reboots at night", FeedbackDraft.fromJson(again.getStringExtra("feedback_draft")).getSubject());
    }

    /** Composes a report with the log box ticked, sends it, and runs it; the device's timer intent. */
    private Intent sendWithLog() {
        PrivateManager.setPrivateProtectionFeedback();
        ComposeActivity form = compose(R.id.hardware_type, 0);
        Reports.fill(form, "Reboots at night", "It restarts around two.");
        CheckBox log = form.findViewById(android.R.id.checkbox);
        // The log box is visible for this hardware entry.
        assertEquals(View.VISIBLE, log.getVisibility());
        // Ticking the box starts a permission request for result; the answer is delivered in the
        // extras Android uses for permission results, after which the box stays ticked.
        log.performClick();
        Intent ask = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(form).receiveResult(ask, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        assertTrue(log.isChecked());
        // Ticking alone sends nothing.
        assertTrue(Posting.sent().isEmpty());

        form.findViewById(R.id.btnSend).performClick();
        // Running the send broadcasts ACTION_DUMPLOG and starts the timer service, whose intent is
        // returned.
        assertEquals(List.of("post_feedback"), Posting.runSyncService());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> FeedbackBroadcastUtil.ACTION_DUMPLOG.equals(i.getAction())));
        return shadowOf(app).getNextStartedService();
    }

    /** Picks that many of the gallery's pictures in the image picker the form opens. */
    private static ImagePickerActivity attach(ComposeActivity form, int pictures) {
        form.findViewById(R.id.attach_screenshot).performClick();
        // Selects pictures in the picker, then hands its result back to the form so that the
        // container fills.
        ImagePickerActivity picker = Posting.pick(form, pictures);
        Posting.returnResult(form, picker);
        return picker;
    }

    private AbsListView grid(int id) {
        return home.findViewById(id);
    }

    /**
     * The cell is an adapter position; the tap makes the home screen start the compose form, which
     * is opened and returned.
     */
    private ComposeActivity compose(int grid, int cell) {
        grid(grid).performItemClick(null, cell, 0);
        return Screens.open(home, ComposeActivity.class);
    }

    private static String send(ComposeActivity form) {
        form.findViewById(R.id.btnSend).performClick();
        // After a send tap, the validation answer is read as the latest toast.
        return toast();
    }

    private static String toast() {
        // Idling first lets toasts posted during the tap appear before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static Map<String, Object> options(String json) {
        try {
            // Values stay Strings only while the draft stores them as JSON strings, because Gson
            // reads raw numbers as doubles; a parse error becomes an AssertionError that carries
            // the JSON.
            return new com.google.gson.Gson().fromJson(json, Map.class);
        } catch (RuntimeException e) {
            throw new AssertionError(json, e);
        }
    }

    private String title(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        // Returns null when no notification has this id; a notification without a title yields the
        // string "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String text(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Taps the notification's Retry. */
    private void retry(int id) {
        try {
            // Fires the first action's PendingIntent; a missing notification or a failed send
            // becomes an AssertionError.
            shadowOf(notifications).getNotification(id).actions[0].actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
