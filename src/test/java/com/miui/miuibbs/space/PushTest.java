/*
 * Robolectric tests for push messages handled by PushMessageReceiver. `push` builds a message of a
 * given notify id and JSON type, delivers it for an arrived or clicked event, and flushes the
 * pending broadcasts. An arrived pm leads the next sync to fetch conversations and public
 * messages. A clicked one starts MySpaceActivity on the matching link, found by `opened` among the
 * started intents, or a web page when the screen was never launched.
 */
package com.miui.miuibbs.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonObject;
import com.miui.miuibbs.MyConversationFragment;
import com.miui.miuibbs.MyNotificationFragment;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.CommonWebViewActivity;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.Space;
import com.miui.miuibbs.testing.StandIns;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends SignedInSpaceTest {

    @Test
    public void anArrivedMessageIsFetchedAndAClickOnANotificationOpensItsMySpaceScreen() {
        Space.launch();
        Screens.runSyncService();
        // The new message is stored on the server first, so the sync that the push triggers has
        // something to fetch.
        JsonObject pm = new JsonObject();
        pm.addProperty("pmid", "9100");
        pm.addProperty("fromuid", "104");
        pm.addProperty("touid", "101");
        pm.addProperty("message", "Fixed it, thanks!");
        pm.addProperty("dateline", 1700200000);
        pm.addProperty("new", "1");
        server.array("pms").add(pm);

        push(2, "pm", PushMessageReceiver.EVENT_ARRIVED);
        // An arrived pm must make the next sync run exactly these two actions, in this order.
        assertEquals(List.of("fetch_private_conversation", "fetch_public_message"), Screens.runSyncService());
        StandIns.waitFor("the new message", () -> {
            // A conversation's provider row id joins the two uids, 101-104.
            try (android.database.Cursor c = app.getContentResolver().query(BbsProvider.sPCUri, null, "id=?", new String[] {"101-104"}, null)) {
                return c.moveToFirst() && "Fixed it, thanks!".equals(c.getString(c.getColumnIndex("message")));
            }
        });

        // A clicked pm opens the private message link with MyConversationFragment; a clicked
        // system push opens the public notification link on pager item 1.
        push(2, "pm", PushMessageReceiver.EVENT_CLICKED);
        MySpaceActivity messages = opened(MySpaceActivity.sPrivateMessageUri.toString());
        assertTrue(messages.getFragmentManager().findFragmentById(R.id.content_pane) instanceof MyConversationFragment);
        push(3, "system", PushMessageReceiver.EVENT_CLICKED);
        MySpaceActivity notes = opened(MySpaceActivity.sPublicNotificationUri.toString());
        assertTrue(notes.getFragmentManager().findFragmentById(R.id.content_pane) instanceof MyNotificationFragment);
        assertEquals(1, ((ViewPager) notes.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void withoutTheServersDeepLinkListAClickOpensTheLinkAsAWebPage() {
        // Without Space.launch, no sync has run; the loop skips other started activities until it
        // finds CommonWebViewActivity, whose data must be the private message link.
        push(2, "pm", PushMessageReceiver.EVENT_CLICKED);
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !CommonWebViewActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MySpaceActivity.sPrivateMessageUri, next.getData());
    }

    /** The push service shows (or the user taps) a message notification of that id and type. */
    private void push(int notifyId, String type, String event) {
        MiPushMessage message = new MiPushMessage();
        // Message type 2, and content JSON whose type field the receiver reads, for example
        // {"type":"pm"}.
        message.setMessageType(2);
        message.setNotifyId(notifyId);
        message.setContent("{\"type\":\"" + type + "\"}");
        PushMessageReceiver.deliver(app, message, event);
        // Broadcasts sent by the receiver are delivered here, before the test checks started
        // activities or runs a sync.
        Space.deliverBroadcasts();
    }

    /** The My space screen the app started for that link. */
    private MySpaceActivity opened(String link) {
        // Each started intent is consumed as it is read, so earlier non-MySpace intents are
        // dropped; it fails with AssertionError when no MySpaceActivity was started.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (MySpaceActivity.class.getName().equals(next.getComponent().getClassName())) {
                assertEquals(link, next.getDataString());
                return Robolectric.buildActivity(MySpaceActivity.class, next).setup().get();
            }
        }
        throw new AssertionError("no My space screen for " + link);
    }
}
