package com.miui.miuibbs.qanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.business.qanda.qandadetail.QAndADetailActivity;
import com.miui.miuibbs.business.qanda.qandalist.QAndAActivity;
import com.miui.miuibbs.testing.QandaScreens;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.StandIns;

import forumstub.ForumServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The Q&A list, reached by the home's link: three tabs of questions, paged by the server's Link header. */
@RunWith(RobolectricTestRunner.class)
public class QAndAListTest {

    private Application app;
    private ForumServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.server();
    }

    @Test
    public void threeTabsShowTheirRowKindsAndARowOpensItsQuestion() {
        QAndAActivity screen = QandaScreens.openList();
        assertTrue(Screens.texts(screen.findViewById(R.id.tabLayout)).containsAll(List.of(app.getString(R.string.q_and_a_list_fragment_title_recommend),
                app.getString(R.string.q_and_a_list_fragment_title_new), app.getString(R.string.q_and_a_list_fragment_title_high_reward))));
        ListView recommend = QandaScreens.tab(screen, 0);
        // The recommended tab holds three answered questions and an ad, the ad at position 1.
        StandIns.waitFor("the answered questions and the ad", () -> recommend.getCount() == 4);
        assertEquals(List.of("more pictures", "ad", "one picture", "more pictures"), kinds(recommend));
        // A row's texts are its title, its latest reply, the reply's author and a count, in view
        // order.
        assertEquals(List.of("Favourite apps this month", "Reply 1 to: Favourite apps this month", "carol", "2"), texts(recommend, 0));
        assertEquals(List.of("Gallery shows duplicates", "2 likes Reply 1 to: Gallery shows duplicates", "dave", "1"), texts(recommend, 3));

        ListView latest = QandaScreens.tab(screen, 1);
        StandIns.waitFor("the newest questions", () -> latest.getCount() == 3);
        assertEquals(List.of("only title", "more pictures", "one picture"), kinds(latest));
        // A row in the newest tab shows the question's title through start_blank_title, its reward
        // of 20 and its asker.
        assertTrue(texts(latest, 0).containsAll(List.of(app.getString(R.string.start_blank_title, "Wi-Fi drops at night"), "20", "dave")));
        ListView rewarded = QandaScreens.tab(screen, 2);
        StandIns.waitFor("the open rewarded questions", () -> rewarded.getCount() == 1);

        latest.performItemClick(QandaScreens.row(latest, 0), 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(QAndADetailActivity.class.getName(), open.getComponent().getClassName());
        // Row 0 of the newest tab is question 1012, the one the detail tests accept an answer on.
        assertEquals("1012", open.getStringExtra("tid"));
    }

    @Test
    public void theEndOfAListLoadsTheNextPageWhileTheServerNamesOne() {
        ListView latest = QandaScreens.tab(QandaScreens.openList(), 1);
        StandIns.waitFor("page 1", () -> latest.getCount() == 3);
        QandaScreens.scrollToEnd(latest);
        // getCount includes the loading footer, so footers are subtracted: 3 rows of page 1 plus 1
        // of page 2 make 4.
        StandIns.waitFor("page 2 added", () -> latest.getCount() - latest.getFooterViewsCount() == 4);
        assertEquals(app.getString(R.string.start_blank_title, "Gallery shows duplicates"), texts(latest, 3).get(0));
        assertTrue(server.log().contains("GET api.forum.example/app/qanda/qandalist?type=new&page=2"));

        // The other tabs' loads are settled before answered is taken, so the refresh wait below
        // matches only the newest tab's reload.
        StandIns.waitFor("the other tabs' pages", StandIns::settled);
        List<String> answered = Screens.answered();
        QandaScreens.scrollToEnd(latest);
        // The refresh requests the list URL without a page parameter. page=3 never appears because
        // the server named no page after 2, and the rows fall back to page 1's 3.
        QandaScreens.pull(latest);
        StandIns.waitFor("the refresh", () -> answered.contains("https://api.forum.example/app/qanda/qandalist?type=new"));
        assertFalse(server.log().toString().contains("page=3"));
        StandIns.waitFor("page 1 again", () -> latest.getCount() - latest.getFooterViewsCount() == 3);
    }

    private static List<String> kinds(ListView list) {
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The ids are tested in order, so a row holding ivAd counts as an ad whatever else it
            // contains, and a row with none of the three is title only.
            kinds.add(row.findViewById(R.id.ivAd) != null ? "ad" : row.findViewById(R.id.ivImage) != null ? "one picture"
                    : row.findViewById(R.id.llImage) != null ? "more pictures" : "only title");
        }
        return kinds;
    }

    private static List<String> texts(ListView list, int position) {
        return Screens.texts(list.getAdapter().getView(position, null, list));
    }
}
