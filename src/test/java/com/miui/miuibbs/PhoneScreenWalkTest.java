/*
 * Walks the app's main routes on a phone-sized screen using real touch events rather than
 * performClick. The route covers agreeing on the welcome screen, the three home pages, search, a
 * topic, and my space through to the sign-in form. Every tap goes through touch, which calls
 * reached to draw a frame and check size, bounds and that top finds the view under its centre. It
 * then dispatches a down and an up at the root and idles the main looper so the next screen has
 * started. shown and find locate a control by its visible text when no id singles it out, and
 * Screens.open builds the screen the previous one started.
 */
package com.miui.miuibbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.activity.WelcomeActivity;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.search.view.SearchActivity;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.StandIns;
import com.xiaomi.passport.ui.AddAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The ways in from the first screen on a phone of 360 by 740 dp, by touch: each control is on the
 * screen, has a size and takes a touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreenWalkTest {

    @Test
    public void eachWayInFromTheStartIsOnTheScreenAndTakesATouch() {
        // StandIns.server() comes first so that the screens' first requests have something to
        // answer them.
        StandIns.server();
        // Granted before any activity is built, so every screen starts with the phone-state
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Agreeing on the welcome screen is what starts the home screen that Screens.open then
        // builds from the welcome screen's intent.
        touch(welcome.findViewById(R.id.positive_button));
        BbsActivity home = Screens.open(welcome, BbsActivity.class);
        // The sync service only runs when called here, so the home lists fill after this call; the
        // wait needs more than one entry in every list on the screen.
        Screens.runSyncService();
        StandIns.waitFor("the home screen's lists", () -> Screens.lists(home.getWindow().getDecorView())
                .stream().allMatch(list -> list.getCount() > 1));

        ViewPager pages = home.findViewById(R.id.view_pager);
        // Tab titles indexed by page; the loop visits 1, 2 and then 0, so every tap moves the
        // pager, including the return to page 0, which would already be current if it came first.
        int[] tabs = {R.string.recommad_fragment_title, R.string.forum_fragment_title, R.string.feedback_fragment_title};
        for (int page : new int[] {1, 2, 0}) {
            touch(shown(home, home.getString(tabs[page])));
            assertEquals(page, pages.getCurrentItem());
        }

        touch(home.findViewById(R.id.search_bar));
        SearchActivity search = Screens.open(home, SearchActivity.class);
        reached(search.findViewById(R.id.search_textview));
        reached(search.findViewById(R.id.search_btn));
        // Leaving through the home layout must finish the search screen; later touches then go to
        // the home screen again.
        touch(search.findViewById(R.id.home_layout));
        assertTrue(search.isFinishing());

        // The topic is found by its shown title, so the touch lands on the row as it is drawn in
        // the list.
        touch(shown(home, "Welcome to the forum"));
        ForumViewActivity topic = Screens.open(home, ForumViewActivity.class);
        reached(topic.findViewById(R.id.text_hint));
        reached(topic.findViewById(android.R.id.button1));
        reached(topic.findViewById(android.R.id.button2));
        touch(topic.findViewById(android.R.id.home));
        assertTrue(topic.isFinishing());

        // The home control in the action bar leads to my space, and its sign-in view leads to the
        // account screen, whose fields are only checked for reach, not filled.
        touch(home.findViewById(android.R.id.home));
        MySpaceActivity space = Screens.open(home, MySpaceActivity.class);
        touch(space.findViewById(R.id.sign_in));
        Activity signIn = Screens.open(space, AddAccountActivity.class);
        reached(signIn.findViewById(R.id.input_phone_num));
        reached(signIn.findViewById(R.id.et_account_password));
        reached(signIn.findViewById(R.id.show_password_img));
        reached(signIn.findViewById(R.id.btn_login));
    }

    /** The visible text view that shows the text. */
    private static View shown(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        return view;
    }

    /**
     * Depth-first in child order, and an invisible view hides its whole subtree, so a label inside
     * a gone container is never found even if its own visibility is VISIBLE; returns the first
     * match or null.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test in the loop condition lets a plain view fall through to null without
        // a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view's centre as a finger would, once it is checked to be on the screen and on top. */
    private static void touch(View view) {
        float[] centre = reached(view);
        // Both events share one down time, and the up is stamped 50 ms later, well inside a tap
        // rather than a long press.
        long now = SystemClock.uptimeMillis();
        // Events go to the root, not the view, so they pass down through every parent, and any
        // view drawn over the target would take them instead.
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, centre[0], centre[1], 0));
        // One second of idle time lets click handlers, posted work and activity starts run before
        // the caller looks at the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Checks that the view has a size, lies inside its window and is the view (or holds the view)
     * that a touch at its centre lands on; returns that centre.
     */
    private static float[] reached(View view) {
        View root = view.getRootView();
        // A frame is drawn first, as the device does, so that scrolls in progress come to rest.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // Label for failure messages: the id's resource entry name, or the class name when the
        // view has no id, plus the text for text views.
        String name = (view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId()))
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "");
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // isShown also requires every ancestor to be visible, so a view inside a hidden parent
        // fails here even with its own size set.
        assertTrue(name + " has no size", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // Window coordinates against the root's size; for example, a view 100 px wide at x 300 in
        // a root 360 px wide ends at 400 and fails.
        assertTrue(name + " is off the screen at " + at[0] + "," + at[1], at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight());
        // The centre stays a float for the motion events and is truncated to whole pixels only for
        // the hit search.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View hit = top(root, (int) x, (int) y);
        // Climbs from the hit view through its parents; passing means the target is the hit view
        // or one of its ancestors, and reaching the view root (a parent that is not a View) first
        // means something else covers the centre.
        for (View v = hit; v != view; v = (View) v.getParent()) {
            assertTrue(name + " is covered by " + hit, v.getParent() instanceof View);
        }
        return new float[] {x, y};
    }

    /** The deepest visible view at that point of the window, the last drawn child first. */
    private static View top(View view, int x, int y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried last to first because later children draw over earlier ones,
            // matching which view a finger would reach.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int[] at = new int[2];
                child.getLocationInWindow(at);
                // Left and top edges are inclusive and right and bottom edges are exclusive, so a
                // point on a shared border goes to the view that starts there.
                if (child.getVisibility() == View.VISIBLE && x >= at[0] && x < at[0] + child.getWidth()
                        && y >= at[1] && y < at[1] + child.getHeight()) {
                    return top(child, x, y);
                }
            }
        }
        // When no visible child contains the point, the view itself is the deepest hit; the root's
        // own bounds are never checked.
        return view;
    }
}
