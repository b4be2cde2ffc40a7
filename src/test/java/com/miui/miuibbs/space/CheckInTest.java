/*
 * Tests the check-in screen and its reminder for a user signed in with SignIn.as and signed out
 * after each test. The status card, the week grid and the two rank pages are read through small
 * helpers, while the StandIns server is changed or inspected directly for credits, refusals and
 * the requests sent. Rank lists load only when Screens.runSyncService runs, and the reminder is
 * followed from the alarm set on closing settings, through its broadcast and sync action, to the
 * notification that opens check-in.
 */
package com.miui.miuibbs.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.miui.miuibbs.R;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.myspace.CheckInActivity;
import com.miui.miuibbs.myspace.CheckInRecordActivity;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.provider.CheckStatusInfo;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.Space;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.RefreshListView;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    private Application app;
    private ForumServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
    }

    @After
    public void signOut() {
        SignIn.nobody();
    }

    @Test
    public void checkingInChangesTheCardTheWeekAndTheRanks() {
        SignIn.as("20001", "alice-pass1");
        MySpaceActivity space = Space.fromHome();
        Space.clickRow(space.findViewById(android.R.id.list), "check_in");
        CheckInActivity checkIn = Screens.open(space, CheckInActivity.class);
        StandIns.waitFor("the status", () -> app.getString(R.string.check_in_now).equals(text(checkIn, R.id.text1)));
        assertEquals(quantity(R.plurals.message_check_in_rank_before, 2), text(checkIn, R.id.rank_before));
        // Sign "0" marks today's week cell as not yet checked in; weekDay finds that cell from
        // today's weekday.
        assertEquals("0", weekDay(checkIn, LocalDate.now()).getSign());
        // The rank lists load through the sync service, so it is run before they are read.
        Screens.runSyncService();
        ListView today = ranks(checkIn, R.id.page_one).getListView();
        ListView total = ranks(checkIn, R.id.page_two).getListView();
        StandIns.waitFor("the ranks", () -> Space.rows(today) == 1 && Space.rows(total) == 3);
        assertEquals("bob", cell(total, 0, R.id.author));
        // bob leads the total ranks, shown as having risen one place.
        assertEquals(app.getString(R.string.message_check_in_rank_up, "1"), cell(total, 0, R.id.num_change));

        // Tapping the card sends the check-in; the card text, the rank line and today's week cell
        // then change together.
        checkIn.findViewById(R.id.info_view).performClick();
        StandIns.waitFor("the check-in", () -> quantity(R.plurals.message_check_in_last_2, 3).equals(text(checkIn, R.id.text2)));
        assertEquals(app.getString(R.string.message_check_in_rank_today, "2"), text(checkIn, R.id.rank_before));
        assertEquals("1", weekDay(checkIn, LocalDate.now()).getSign());
        PopupWindow prize = shadowOf(app).getLatestPopupWindow();
        assertTrue(prize.isShowing());
        ImageView digit = prize.getContentView().findViewById(R.id.prize_num0);
        assertEquals(R.drawable.num_white_5, shadowOf(digit.getDrawable()).getCreatedFromResId());
        // The server's user row for uid 101 holds the credits after the check-in.
        assertEquals("325", server.find("users", "uid", "101").get("credits").getAsString());

        Space.pull(ranks(checkIn, R.id.page_one));
        Space.pull(ranks(checkIn, R.id.page_two));
        // Pulling both pages asks for fresh ranks, which again arrive only once the sync service
        // runs.
        Screens.runSyncService();
        StandIns.waitFor("the ranks again", () -> Space.rows(today) == 2 && "alice".equals(cell(total, 0, R.id.author)));
        // Today's list keeps check-in order: bob, already checked in, then alice.
        assertEquals(List.of("bob", "alice"), List.of(cell(today, 0, R.id.author), cell(today, 1, R.id.author)));
    }

    @Test
    public void aUserCheckedInTodaySeesTheAwardAndATapSendsNoSecondCheckIn() {
        SignIn.as("20002", "bob-pass2");
        CheckInActivity checkIn = Screens.open(Space.link("checkIn").get(), CheckInActivity.class);
        StandIns.waitFor("the status", () -> quantity(R.plurals.message_check_in_last_2, 3).equals(text(checkIn, R.id.text2)));
        assertEquals(app.getString(R.string.message_check_in_rank_today, "1"), text(checkIn, R.id.rank_before));
        checkIn.findViewById(R.id.info_view).performClick();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        // Both forms of the check-in URL are ruled out, with a query string and without, so no
        // second check-in request was made.
        assertFalse(server.log().stream().anyMatch(r -> r.contains("/checkin/checkin?") || r.endsWith("/checkin/checkin")));
    }

    @Test
    public void aCheckInTheServerRefusesLeavesTheCardAsItWas() {
        SignIn.as("20001", "alice-pass1");
        CheckInActivity checkIn = Screens.open(Space.link("checkIn").get(), CheckInActivity.class);
        StandIns.waitFor("the status", () -> app.getString(R.string.check_in_now).equals(text(checkIn, R.id.text1)));
        // A check-in today for uid 101 is added on the server only after the card loaded, so the
        // screen still offers check_in_now while the server refuses the tap.
        JsonObject elsewhere = new JsonObject();
        elsewhere.addProperty("uid", "101");
        elsewhere.addProperty("daysAgo", 0);
        elsewhere.addProperty("time", "06:00");
        server.array("checkins").add(elsewhere);
        List<String> answered = Screens.answered();
        checkIn.findViewById(R.id.info_view).performClick();
        // The wait is on the answered request, since the refusal changes nothing visible.
        StandIns.waitFor("the refusal", () -> answered.stream().anyMatch(u -> u.endsWith("/checkin/checkin")));
        assertEquals(app.getString(R.string.check_in_now), text(checkIn, R.id.text1));
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void theWeekOpensTheMonthRecordWithEveryDayCheckedIn() {
        SignIn.as("20001", "alice-pass1");
        CheckInActivity checkIn = Screens.open(Space.link("checkIn").get(), CheckInActivity.class);
        StandIns.waitFor("the status", () -> text(checkIn, R.id.text1).length() > 0);
        checkIn.findViewById(R.id.info_view).performClick();
        StandIns.waitFor("the check-in", () -> "1".equals(weekDay(checkIn, LocalDate.now()).getSign()));

        GridView week = checkIn.findViewById(R.id.week_grid);
        week.performItemClick(null, 0, 0);
        // Clicking position 0 of the week grid must start CheckInRecordActivity; that intent is
        // then used to build the record screen.
        Intent open = Screens.started(checkIn, CheckInRecordActivity.class);
        assertTrue(open.getBooleanExtra("check", false));
        CheckInRecordActivity record = Robolectric.buildActivity(CheckInRecordActivity.class, open).setup().get();
        GridView month = record.findViewById(R.id.month_grid);
        LocalDate today = LocalDate.now();
        // The month grid has one cell per day, so its full length shows the month has loaded.
        StandIns.waitFor("the month", () -> month.getCount() == today.lengthOfMonth());
        List<Integer> checked = new ArrayList<>();
        for (int day = 1; day <= month.getCount(); day++) {
            // Item day - 1 holds that day's mark; the Integer 1 means checked in.
            if (Integer.valueOf(1).equals(month.getAdapter().getItem(day - 1))) {
                checked.add(day);
            }
        }
        List<Integer> expected = new ArrayList<>();
        // The expected marks are today and the two days before, kept only inside the current month
        // and in ascending order; on the 2nd, for example, ago 2 falls in the previous month, so
        // the list is just 1 and 2.
        for (int ago = 2; ago >= 0; ago--) {
            if (today.minusDays(ago).getMonth() == today.getMonth()) {
                expected.add(today.minusDays(ago).getDayOfMonth());
            }
        }
        assertEquals(expected, checked);

        List<String> answered = Screens.answered();
        LocalDate before = today.minusMonths(1);
        // The left tab goes back one month; a request naming that month's number and a grid
        // resized to its length show the earlier month loaded.
        record.findViewById(R.id.tab_left_btn).performClick();
        StandIns.waitFor("the month before", () -> answered.stream().anyMatch(u -> u.contains("month=" + before.getMonthValue())));
        StandIns.waitFor("its days", () -> month.getCount() == before.lengthOfMonth());
    }

    @Test
    public void closingSettingsSetsTheDailyReminderWhichOpensCheckInUntilTheUserCheckedIn() {
        SignIn.as("20001", "alice-pass1");
        // Taking the settings screen through pause, stop and destroy is what schedules the daily
        // alarm.
        Space.link("setting").pause().stop().destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        remind(alarm);
        StandIns.waitFor("the reminder", () -> shadowOf(notifications).getNotification(1) != null);
        Notification reminder = shadowOf(notifications).getNotification(1);
        // The saved intent behind the notification's PendingIntent must open CheckInActivity.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(CheckInActivity.class.getName(), open.getComponent().getClassName());
        CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class, open).setup().get();
        StandIns.waitFor("the status", () -> text(checkIn, R.id.text1).length() > 0);
        checkIn.findViewById(R.id.info_view).performClick();
        StandIns.waitFor("the check-in", () -> "1".equals(weekDay(checkIn, LocalDate.now()).getSign()));

        // Notifications are cleared so a second reminder would show up again as id 1.
        notifications.cancelAll();
        List<String> answered = Screens.answered();
        remind(alarm);
        // After the check-in the reminder still asks checkinfo, but posts nothing once the answer
        // arrives.
        StandIns.waitFor("the check-in question", () -> answered.stream().anyMatch(u -> u.contains("/checkin/checkinfo")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1));
    }

    /** The alarm goes off: its broadcast reaches the app, which asks the server through SyncService. */
    private static void remind(ShadowAlarmManager.ScheduledAlarm alarm) {
        try {
            // PendingIntent.send throws a checked exception; wrapping it in AssertionError fails
            // the test without declaring it.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm's broadcast is queued, so it is delivered before the sync service is run.
        Space.deliverBroadcasts();
        // What runSyncService reports must include query_check_status, the status question behind
        // the reminder.
        assertTrue(Screens.runSyncService().contains("query_check_status"));
    }

    private static CheckStatusInfo.WeekSignInfo weekDay(CheckInActivity checkIn, LocalDate day) {
        GridView week = checkIn.findViewById(R.id.week_grid);
        // getDayOfWeek gives 1 for Monday to 7 for Sunday, so the index runs 0 to 6 from Monday; a
        // Wednesday reads item 2.
        return (CheckStatusInfo.WeekSignInfo) week.getAdapter().getItem(day.getDayOfWeek().getValue() - 1);
    }

    private static RefreshListView ranks(Activity checkIn, int page) {
        // Each rank page holds its own refresh_listview, so the page's view is searched first.
        return checkIn.findViewById(page).findViewById(R.id.refresh_listview);
    }

    private static String cell(ListView list, int row, int id) {
        // A null convert view makes the adapter build a fresh row, so any position can be read, on
        // screen or not.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private String quantity(int plurals, int n) {
        // n picks the plural form and is also passed, as text, as the format argument.
        return app.getResources().getQuantityString(plurals, n, String.valueOf(n));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
