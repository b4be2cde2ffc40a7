/*
 * Robolectric tests for the settings screen and the screens it opens, checking the values that
 * reach MiPushClient and the server. Settings open from their link through an ActivityController,
 * so the test can pause, stop and destroy each screen and then check what the push service holds.
 * Silent hours are edited in a time picker, the message switch toggles the push account, and
 * subscription ticks are saved to the user's server record and to the push topics. `topics` turns
 * a JSON array into a set so that order does not matter.
 */
package com.miui.miuibbs.space;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.Space;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.util.PreferencesUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SignedInSpaceTest {

    @Test
    public void silentHoursAndTheMessageSwitchReachThePushServiceWhenTheirScreensClose() {
        ActivityController<MySpaceActivity> settings = Space.link("setting");
        ListView rows = settings.get().findViewById(android.R.id.list);
        Space.clickRow(rows, "enable_time");
        // The enable_time row starts a second MySpaceActivity for silent hours, which is built
        // from the started intent; its start row shows 22:00.
        ActivityController<MySpaceActivity> silent = Robolectric.buildActivity(MySpaceActivity.class,
                Screens.started(settings.get(), MySpaceActivity.class)).setup();
        ListView times = silent.get().findViewById(android.R.id.list);
        assertTrue(Screens.texts(Space.row(times, "start_time")).contains("22:00"));
        Space.clickRow(times, "start_time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.texts(Space.row(times, "start_time")).contains("23:30"));
        // The push accept time is checked only after the silent-hours screen is destroyed; the
        // array then holds 8, 0, 23 and 30, in that order.
        silent.pause().stop().destroy();
        assertArrayEquals(new int[] {8, 0, 23, 30}, MiPushClient.getAcceptTime(app));

        // Push account 20001 is registered while messages are on; turning enable_msg off and
        // closing settings removes it.
        assertTrue(MiPushClient.getAllUserAccount(app).contains("20001"));
        Space.clickRow(rows, "enable_msg");
        settings.pause().stop().destroy();
        assertFalse(MiPushClient.getAllUserAccount(app).contains("20001"));
    }

    @Test
    public void subscriptionsShowTheServersTopicsAndATickIsSavedThere() {
        // Before any screen opens, the app must already have stored the server's subscriptions in
        // the preferences, marking topic-3 ticked.
        StandIns.waitFor("the server's topics", () -> PreferencesUtil.getDefaultPreferences(app).getBoolean("topic-3", false));
        ActivityController<MySpaceActivity> settings = Space.link("setting");
        Space.clickRow(settings.get().findViewById(android.R.id.list), "enable_subscribes");
        MySpaceActivity subscribes = Screens.open(settings.get(), MySpaceActivity.class);
        ListView topics = subscribes.findViewById(android.R.id.list);
        assertTrue(((android.widget.Checkable) Space.row(topics, "topic-3").findViewById(android.R.id.checkbox)).isChecked());
        // Ticking topic-2 adds it to the server's set for uid 101, giving topic-1, topic-2 and
        // topic-3, and the push topics must then include topic-0 to topic-3.
        Space.clickRow(topics, "topic-2");
        StandIns.waitFor("the new topic saved", () -> topics(server.find("users", "uid", "101").getAsJsonArray("subscribes"))
                .equals(Set.of("topic-1", "topic-2", "topic-3")));
        StandIns.waitFor("the push topics", () -> MiPushClient.getAllTopic(app).containsAll(List.of("topic-0", "topic-1", "topic-2", "topic-3")));
    }

    private static Set<String> topics(JsonArray array) {
        Set<String> out = new HashSet<>();
        array.forEach(e -> out.add(e.getAsString()));
        return out;
    }
}
