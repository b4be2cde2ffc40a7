/*
 * Runs the write screens under Robolectric to check what happens when the server refuses a new
 * topic. failedDraft composes a topic for Off-topic, closes that forum by setting its allowpost to
 * "0" in the test server's data, and runs the queued post so that it fails. Each test then reopens
 * the forum by setting allowpost back to "1" and sends the draft again: one through the resend
 * button on the draft's row, the other through the floating draft hint and the compose screen. The
 * server, app and home screen come from WriteScreens. The forum must be reopened before the
 * resend, or the resend is refused again.
 */
package com.miui.miuibbs.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.ComposeActivity;
import com.miui.miuibbs.testing.Posting;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.testing.WriteScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A topic the server refuses stays a draft: the forum tab sends it again, and the draft hint restores it. */
@RunWith(RobolectricTestRunner.class)
public class TopicDraftTest extends WriteScreens {

    @Test
    public void aRefusedTopicIsKeptAsADraftAndSentAgainFromTheForumTab() {
        failedDraft("Lost and found", "Posted while the forum was closed.");
        // The refusal shows as the post_fail toast and leaves no topic on the server, so the draft
        // row is the only copy of the text.
        assertEquals(app.getString(R.string.post_fail, "HTTP ERROR"), ShadowToast.getTextOfLatestToast());
        assertNull(server.find("topics", "subject", "Lost and found"));

        // Reopens the forum before the resend. Without this step the server refuses again and the
        // lookup on the next lines finds no topic.
        offTopic().addProperty("allowpost", "1");
        statusButton("Lost and found", R.id.post_status_left).performClick();
        // Exactly one post_topic job must run, so the button queues a single send and not a
        // duplicate.
        assertEquals(List.of("post_topic"), Posting.runSyncService());
        assertEquals("Posted while the forum was closed.", server.find("topics", "subject", "Lost and found").get("message").getAsString());
        // The row changes after the sync, so it is polled until the resend marker leaves the first
        // row rather than checked once.
        StandIns.waitFor("the draft marked sent", () -> !rows().get(0).contains(app.getString(R.string.topic_resend)));
    }

    @Test
    public void theDraftHintRestoresTheRefusedTopicIntoCompose() {
        failedDraft("Second try", "The forum was closed.");
        // The draft hint is checked only after the forum tab is refreshed.
        refreshForumTab();
        TextView hint = home.findViewById(R.id.floating_hint_text);
        StandIns.waitFor("the draft hint", () -> hint.isShown() && hint.getText().toString().equals(app.getString(R.string.topic_drafts_hint)));
        // The hint's container must size to its content height.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, ((View) hint.getParent()).getLayoutParams().height);

        offTopic().addProperty("allowpost", "1");
        hint.performClick();
        ComposeActivity compose = Screens.open(home, ComposeActivity.class);
        assertEquals("Second try", ((EditText) compose.findViewById(R.id.subject)).getText().toString());
        // The message is trimmed before the comparison, so only its words have to survive the
        // restore.
        assertEquals("The forum was closed.", ((EditText) compose.findViewById(R.id.message)).getText().toString().trim());
        compose.findViewById(R.id.btnSend).performClick();
        assertEquals(List.of("post_topic"), Posting.runSyncService());
        assertNotNull(server.find("topics", "subject", "Second try"));
    }

    /** A topic for Off-topic, which closes to new topics before SyncService sends it (the server answers 403). */
    private void failedDraft(String subject, String message) {
        ComposeActivity compose = composeIn("Community", "Off-topic");
        NewTopicTest.fill(compose, subject, message);
        List<Intent> sent = post(compose);
        // The forum is closed after post() has queued the intents but before Posting.run delivers
        // them, so the compose screen accepts the topic and only the server refuses it.
        offTopic().addProperty("allowpost", "0");
        assertEquals(List.of("post_topic"), Posting.run(sent));
        // A failed draft shows as the first row, holding the subject followed by " | " and the
        // resend label.
        StandIns.waitFor("the failed draft", () -> rows().get(0).contains(subject + " | ")
                && rows().get(0).contains(app.getString(R.string.topic_resend)));
    }

    private JsonObject offTopic() {
        // The first child of the first forum in the server's "forums" array; the tests set its
        // allowpost property to close and reopen it.
        return server.array("forums").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject();
    }
}
