/*
 * Tests the mission, prize and credits market screens using the app and server fields inherited
 * from SignedInSpaceTest. Each screen is opened from its My Space link and waited on until the
 * server's data shows. Rows are then read with column, which gives one TextView's text per data
 * row, and single views with text, while the server's user row is checked for the credits a
 * claimed prize adds.
 */
package com.miui.miuibbs.space;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.myspace.CreditsMarketActivity;
import com.miui.miuibbs.myspace.MissionInfoActivity;
import com.miui.miuibbs.myspace.MyMissionActivity;
import com.miui.miuibbs.myspace.MyPrizeActivity;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.Space;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.RefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest extends SignedInSpaceTest {

    @Test
    public void aMissionIsAcceptedAndAnotherOnesPrizeClaimedWhichThenShowsAmongMyPrizes() {
        MyMissionActivity missions = Screens.open(Space.link("myMission").get(), MyMissionActivity.class);
        ListView normal = missions.findViewById(R.id.normal_mission);
        ListView advanced = missions.findViewById(R.id.advanced_misison);
        StandIns.waitFor("the missions", () -> Space.rows(normal) == 2 && Space.rows(advanced) == 1);
        assertEquals(List.of("Accept", "Claim prize"), column(normal, android.R.id.button1));

        // Positions 1 and 2 are the Accept and Claim prize missions that column listed above;
        // column skips the header rows these positions count.
        normal.performItemClick(null, 1, 0);
        MissionInfoActivity first = Screens.open(missions, MissionInfoActivity.class);
        StandIns.waitFor("the mission", () -> "Accept".equals(text(first, android.R.id.button1)));
        assertEquals("Check in three days", text(first, R.id.mission_name));
        // The button text is the mission's state: Accept, then In progress once accepted, or Claim
        // prize, then Done once claimed.
        first.findViewById(android.R.id.button1).performClick();
        StandIns.waitFor("accepted", () -> "In progress".equals(text(first, android.R.id.button1)));
        assertEquals(app.getString(R.string.recieve_mission_success), ShadowToast.getTextOfLatestToast());

        // Clicking the row's own button, not the row, also opens the mission info.
        normal.getAdapter().getView(2, null, normal).findViewById(android.R.id.button1).performClick();
        MissionInfoActivity second = Screens.open(missions, MissionInfoActivity.class);
        StandIns.waitFor("the mission", () -> "Claim prize".equals(text(second, android.R.id.button1)));
        second.findViewById(android.R.id.button1).performClick();
        StandIns.waitFor("claimed", () -> "Done".equals(text(second, android.R.id.button1)));
        assertEquals(View.VISIBLE, second.findViewById(R.id.mission_status).getVisibility());
        // Claiming the prize raises the user's credits on the server to 330.
        assertEquals("330", server.find("users", "uid", "101").get("credits").getAsString());

        // button1 on the missions screen opens My Prizes.
        missions.findViewById(android.R.id.button1).performClick();
        MyPrizeActivity prizes = Screens.open(missions, MyPrizeActivity.class);
        RefreshListView list = prizes.findViewById(android.R.id.list);
        StandIns.waitFor("the first page", () -> Space.rows(list.getListView()) == 3);
        assertEquals("Forum sticker pack", column(list.getListView(), android.R.id.title).get(0));
        assertEquals(app.getString(R.string.info_prize_status, 5), text(prizes, android.R.id.text1));
    }

    @Test
    public void prizePagesAppendUntilTheLastAndAPullStartsOver() {
        MyPrizeActivity prizes = Screens.open(Space.link("myPrize").get(), MyPrizeActivity.class);
        RefreshListView list = prizes.findViewById(android.R.id.list);
        StandIns.waitFor("page 0", () -> Space.rows(list.getListView()) == 3);
        List<String> answered = Screens.answered();
        for (int page = 1; page <= 2; page++) {
            String asked = "page=" + page;
            // Each scroll to the end must ask for the next page; endsWith rather than contains
            // keeps page=1 from matching page=10.
            Space.scrollToEnd(list);
            StandIns.waitFor("page " + page, () -> answered.stream().anyMatch(u -> u.endsWith(asked)));
        }
        // After pages 1 and 2 the list holds exactly these titles, in this order.
        assertEquals(List.of("Earphones", "Sticker pack", "Phone case", "Forum T-shirt"), column(list.getListView(), android.R.id.title));
        // A pull drops the appended pages and shows page 0's three rows again.
        Space.pull(list);
        StandIns.waitFor("page 0 again", () -> Space.rows(list.getListView()) == 3);
    }

    @Test
    public void theCreditsMarketShowsTheWealthBannersAndEntries() {
        CreditsMarketActivity market = Screens.open(Space.link("creditMarket").get(), CreditsMarketActivity.class);
        // The wealth value 58 shows the market's data has arrived.
        StandIns.waitFor("the market", () -> "58".equals(text(market, R.id.wealth_value)));
        assertEquals(List.of("Lucky draw"), column(market.findViewById(android.R.id.list), android.R.id.title));
        assertEquals(2, ((AbsListView) market.findViewById(R.id.grid_view)).getCount());
        market.findViewById(R.id.left_banner).performClick();
        // The left banner opens topic 1009 in ForumViewActivity.
        assertEquals("1009", Screens.started(market, ForumViewActivity.class).getStringExtra("tid"));
    }

    private static List<String> column(AbsListView list, int id) {
        List<String> out = new ArrayList<>();
        // Header rows are skipped at the start and footer rows at the end; lists other than
        // ListView have neither.
        int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        for (int i = headers; i < list.getCount() - (list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0); i++) {
            // getView with a null convert view builds each row fresh, so rows off screen are read
            // too.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
