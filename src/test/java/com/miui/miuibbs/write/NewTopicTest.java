/*
 * Robolectric tests of writing a new topic from the home screen's forum tab. The compose screen is
 * opened in a chosen forum, filled in, given a picture from the gallery or the camera, and sent.
 * Sending hands intents to SyncService, and Posting.run executes them and returns their actions.
 * The ForumServer store and request log then show what was posted or refused, and the forum list's
 * rows show the sending, failed or listed topic. The screens and helpers used here but not
 * declared here (app, server, home, rows, composeIn, post, statusButton) are inherited from
 * WriteScreens.
 */
package com.miui.miuibbs.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.ComposeActivity;
import com.miui.miuibbs.testing.Posting;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.testing.WriteScreens;
import com.miui.miuibbs.ui.ImagePickerActivity;
import com.miui.miuibbs.widget.ComposeEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A new topic from the forum tab: forum, type, subject, message and pictures, then SyncService posts it. */
@RunWith(RobolectricTestRunner.class)
public class NewTopicTest extends WriteScreens {

    @Test
    public void topicWithAGalleryPictureIsPostedThenListedAndOpens() {
        // Puts one picture, beach.png, into the gallery the picker will list.
        Posting.gallery(Posting.picture("beach.png"));
        // Picks Devices, Phones and Phone 4 in turn. The stored topic below ends up with fid 483.
        ComposeActivity compose = composeIn("Devices", "Phones", "Phone 4");
        chooseType(compose, "Tips");
        fill(compose, "Sunset at the beach", "Taken with the Phone 4.");
        compose.findViewById(R.id.attach_image).performClick();
        ImagePickerActivity picker = Screens.open(compose, ImagePickerActivity.class);
        AbsListView grid = picker.findViewById(R.id.grid_view);
        // The picker's grid must show exactly the one gallery picture before it is tapped.
        StandIns.waitFor("the gallery", () -> grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.findViewById(R.id.btn_preview).performClick();
        // Waits for the preview's checkbox to be checked, showing the tapped picture is selected
        // there too.
        StandIns.waitFor("the pager", () -> ((CheckBox) picker.findViewById(R.id.checkbox)).isChecked());
        picker.findViewById(R.id.btnSend).performClick();
        // Passes the picker's result back to the compose screen, which inserts the picture into
        // the message as one image span.
        Posting.returnResult(compose, picker);
        ComposeEditText message = compose.findViewById(R.id.message);
        StandIns.waitFor("the picture in the message", () -> message.getImageSpanCount() == 1);

        // post sends the form and returns the SyncService intents without running them. While they
        // are still unrun, the first row shows the topic with the sending label.
        List<Intent> sent = post(compose);
        StandIns.waitFor("the topic being sent", () -> rows().get(0).contains("Sunset at the beach")
                && rows().get(0).contains(app.getString(R.string.topic_sending)));
        // Running them performs exactly one action, post_topic.
        assertEquals(List.of("post_topic"), Posting.run(sent));
        JsonObject topic = server.find("topics", "subject", "Sunset at the beach");
        // The stored topic has fid 483, the recorded author, typeid 2 for "Tips", and the plain
        // message text. The picture is stored as an upload record with the topic's tid, and that
        // record's url is the topic's first image.
        assertEquals(List.of("483", "alice", "2", "Taken with the Phone 4."), List.of(topic.get("fid").getAsString(),
                topic.get("author").getAsString(), topic.get("typeid").getAsString(), topic.get("message").getAsString()));
        assertEquals(server.find("uploads", "tid", topic.get("tid").getAsString()).get("url"), topic.getAsJsonArray("images").get(0));

        refreshForumTab();
        // After a refresh the list holds 10 rows with the new topic first. The click position adds
        // the header count because list headers occupy the first positions.
        StandIns.waitFor("the topic listed by the forum", () -> rows().size() == 10 && rows().get(0).contains("Sunset at the beach"));
        forumList().performItemClick(null, forumList().getHeaderViewsCount(), 0);
        ForumViewActivity shown = Screens.open(home, ForumViewActivity.class);
        // The opened topic screen receives the new topic's tid as a string extra.
        assertEquals(topic.get("tid").getAsString(), shown.getIntent().getStringExtra("tid"));
        StandIns.waitFor("the topic's page", () -> Screens.describe(shown).toString().contains("Sunset at the beach"));
    }

    @Test
    public void subjectAndMessageAreCheckedAndCancelLeavesWithoutPosting() {
        ComposeActivity compose = composeIn("Community", "Off-topic");
        // Each refused send shows a toast and keeps the screen open. Traced in order: an empty
        // subject gets the field-empty warning; "Hi" (2 characters) gets the minimum of 3; 81 x's
        // get the maximum of 80; 80 x's pass the subject check, so the 2-character message "ab"
        // gets the message-minimum warning.
        fill(compose, "", "A message");
        assertRefused(compose, app.getString(R.string.warning_field_empty, app.getString(R.string.subject_label)));
        fill(compose, "Hi", "A message");
        assertRefused(compose, app.getResources().getQuantityString(R.plurals.remark_min_error, 3, app.getString(R.string.subject_label), "3"));
        fill(compose, "x".repeat(81), "A message");
        assertRefused(compose, app.getResources().getQuantityString(R.plurals.remark_max_error, 80, app.getString(R.string.subject_label), "80"));
        fill(compose, "x".repeat(80), "ab");
        assertRefused(compose, app.getString(R.string.min_error, app.getString(R.string.message_label)));

        // Up asks before leaving, with a dialog titled for the new-topic screen.
        compose.findViewById(android.R.id.home).performClick();
        Dialog giveUp = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ensure_give_up_title, app.getString(R.string.new_topic)),
                ((TextView) giveUp.findViewById(R.id.alert_title)).getText().toString());
        // Confirming finishes the screen with RESULT_CANCELED, and no intent is handed to
        // SyncService.
        giveUp.findViewById(R.id.positive_button).performClick();
        assertTrue(compose.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(compose).getResultCode());
        assertTrue(Posting.sent().isEmpty());
    }

    @Test
    public void aComposeWithNoForumStillOpensItsForm() {
        // Built with only the COMPOSE_TOPIC action and no forum extras; both the subject and
        // message fields must still be shown.
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class,
                new Intent(app, ComposeActivity.class).setAction(ComposeActivity.COMPOSE_TOPIC)).setup().get();
        assertTrue(compose.findViewById(R.id.subject).isShown() && compose.findViewById(R.id.message).isShown());
    }

    @Test
    public void aPhotoTheForumRefusesPostsNothingAndTheFailedDraftCanBeDeleted() {
        // Prepares the camera that the attach-photo button will ask for.
        Posting.camera();
        ComposeActivity compose = composeIn("Community", "Off-topic");
        fill(compose, "Night sky", "Too big to upload.");
        compose.findViewById(R.id.attach_photo).performClick();
        Intent camera = shadowOf(compose).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // 3 << 20 is 3,145,728 bytes (3 MB), above the 2 MB named in the expected refusal.
        Posting.takePhoto(camera, 3 << 20);
        // Robolectric starts no camera, so the OK result is delivered by hand.
        shadowOf(compose).receiveResult(camera, Activity.RESULT_OK, null);
        ComposeEditText message = compose.findViewById(R.id.message);
        StandIns.waitFor("the photo in the message", () -> message.getImageSpanCount() == 1);

        // The post_topic action still runs; the refusal arrives as the server's text inside the
        // error_upload toast.
        assertEquals(List.of("post_topic"), Posting.run(post(compose)));
        String refusal = app.getString(R.string.error_upload, "The picture is larger than 2 MB");
        StandIns.waitFor("the refusal", () -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        // No topic is stored and the Path1/NEW_TOPIC path was never requested, so the failure
        // stopped the post before the topic itself was sent.
        assertNull(server.find("topics", "subject", "Night sky"));
        assertFalse(server.log().stream().anyMatch(r -> r.contains(server.path("Path1/NEW_TOPIC"))));

        // The failed draft stays as the first row, marked with the resend label. Its right status
        // button reads delete and removes the row.
        StandIns.waitFor("the failed draft", () -> rows().get(0).contains("Night sky | ") && rows().get(0).contains(app.getString(R.string.topic_resend)));
        TextView delete = statusButton("Night sky", R.id.post_status_right);
        assertEquals(app.getString(R.string.topic_delete), delete.getText().toString());
        delete.performClick();
        StandIns.waitFor("the draft deleted", () -> !rows().toString().contains("Night sky"));
    }

    private void assertRefused(ComposeActivity compose, String toast) {
        // Reset first, so a toast left by an earlier attempt cannot satisfy the wait below.
        ShadowToast.reset();
        compose.findViewById(R.id.btnSend).performClick();
        // Waits for any toast and then compares it, so a wrong message fails showing both texts.
        StandIns.waitFor("the warning", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
    }

    /**
     * Both fields are overwritten on every call, so each validation step starts from exactly the
     * given subject and message.
     */
    static void fill(Activity compose, String subject, String message) {
        ((EditText) compose.findViewById(R.id.subject)).setText(subject);
        ((EditText) compose.findViewById(R.id.message)).setText(message);
    }
}
