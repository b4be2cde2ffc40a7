/*
 * Drives the topic screen on a simulated device to check two things: tapping a picture in a post
 * opens the paged image viewer, or the GIF viewer for a GIF, and tapping an attachment link asks
 * for confirmation, hands the download to DownloadService and reports start and completion in
 * toasts. Each test first calls openTopic1007, which opens topic 1007 through Browser and keeps
 * the activity and its list in the topic and list fields. position and the assertions then read
 * those fields. images and texts pick the direct children of a message view by type. start
 * prepares the server and permissions before every test, and signOut clears any sign-in
 * afterwards.
 */
package com.miui.miuibbs.read;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.miui.miuibbs.DownloadService;
import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.GifImageViewActivity;
import com.miui.miuibbs.activity.ImageViewActivity;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.testing.Browser;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.Space;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.widget.DownloadableSpan;
import com.miui.miuibbs.widget.FirstPostView;
import com.miui.miuibbs.widget.RefreshListView;
import com.miui.miuibbs.widget.UrlImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A topic's pictures and attachments: the image viewers and the download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MediaTest {

    private Application app;
    /**
     * Set by openTopic1007 and null until it runs, so position and the list lookups rely on that
     * call coming first.
     */
    private ForumViewActivity topic;
    private ListView list;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Gives the app a forum server to load topics from; the returned server isn't needed in
        // this class.
        StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
        // Phone state is granted as in the other read tests; the download test also needs write
        // access to external storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void signOut() {
        // Runs even after a failed test, so a signed-in account never carries into the next test.
        SignIn.nobody();
    }

    @Test
    public void anImageOpensTheViewerOverTheTopicsImagesAndAGifItsOwnViewer() {
        FirstPostView first = openTopic1007();
        // Index 1 is the second of the first post's two pictures; openTopic1007 waits for exactly
        // two, so the index is in range.
        images(first.getMessage()).get(1).performClick();
        ImageViewActivity viewer = Screens.open(topic, ImageViewActivity.class);
        // The title reads position/count: tapping the second of the topic's two pictures gives
        // 2/2, so the viewer starts at the tapped picture.
        assertEquals("2/2", viewer.getTitle().toString());
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The page is ready once its progress view inside the first child is hidden.
        StandIns.waitFor("the picture", () -> pager.getChildCount() > 0 && !pager.getChildAt(0).findViewById(android.R.id.progress).isShown());

        int row = position("40010");
        // getView builds a fresh row for reply 40010 with no recycled view; the first picture in
        // its message is the GIF.
        images((ViewGroup) list.getAdapter().getView(row, null, list).findViewById(R.id.message)).get(0).performClick();
        GifImageViewActivity gif = Screens.open(topic, GifImageViewActivity.class);
        ImageView picture = gif.findViewById(R.id.gif_image_view);
        // The GIF is loaded once the image view holds a GifDrawable from Glide.
        StandIns.waitFor("the GIF", () -> picture.getDrawable() instanceof GifDrawable);
    }

    @Test
    public void anAttachmentLinkDownloadsTheFileAndTellsWhenItIsDone() throws Exception {
        // The attachment test signs in first; signOut undoes it afterwards.
        SignIn.as("20001", "alice-pass1");
        FirstPostView first = openTopic1007();
        // The third text child of the first post is the attachment link; openTopic1007 waits for
        // exactly three texts.
        TextView link = (TextView) texts(first.getMessage()).get(2);
        // The link's clickable text carries a DownloadableSpan, and calling its onClick does what
        // a tap on that text would.
        DownloadableSpan span = ((Spanned) link.getText()).getSpans(0, link.length(), DownloadableSpan.class)[0];
        span.onClick(link);
        // Confirms the dialog that the span's click opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        Intent download = null;
        // Walks through every service started so far and keeps the last one aimed at
        // DownloadService, skipping any others the screen started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            download = DownloadService.class.getName().equals(started.getComponent().getClassName()) ? started : download;
        }
        // Robolectric doesn't run started services by itself, so the intent is handed to
        // DownloadService here and handled on this thread.
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();

        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // Waits until the service has put a request on the shadow DownloadManager before checking
        // the start toast.
        StandIns.waitFor("the download queued", () -> shadowOf(downloads).getRequestCount() > 0);
        // Runs the main thread's pending work so the start toast gets shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.info_download_start), ShadowToast.getTextOfLatestToast());
        // Browser.runDownloads completes the queued requests and returns the saved files, whose
        // name and contents are checked against the attachment.
        List<File> files = Browser.runDownloads();
        assertEquals("notes-7.2.txt", files.get(0).getName());
        assertEquals("Phone 4 update 7.2: longer battery life, fewer Wi-Fi drops.", new String(Files.readAllBytes(files.get(0).toPath())));
        // Delivering the pending broadcasts must leave the completion message as the latest toast.
        Space.deliverBroadcasts();
        assertEquals(app.getString(R.string.info_download_complete), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private FirstPostView openTopic1007() {
        // Opens the topic from its link and waits for reply 40010 at a row past 0, then builds row
        // 0 as a fresh FirstPostView and waits until it has two pictures and three texts.
        topic = Browser.open("http://forum.example/forum.php?tid=1007", ForumViewActivity.class);
        list = ((RefreshListView) topic.findViewById(R.id.refresh_listview)).getRefreshableView();
        StandIns.waitFor("the topic", () -> position("40010") > 0);
        FirstPostView first = (FirstPostView) list.getAdapter().getView(0, null, list);
        StandIns.waitFor("the first post", () -> images(first.getMessage()).size() == 2 && texts(first.getMessage()).size() == 3);
        return first;
    }

    /**
     * Linear scan for the Post with this pid. It returns -1 when the pid is absent, so callers
     * that wait on it compare the result with 0.
     */
    private int position(String pid) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Post && pid.equals(((Post) item).pid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks only at direct children, in layout order, so pictures nested deeper in the message are
     * not counted.
     */
    private static List<UrlImageView> images(ViewGroup group) {
        List<UrlImageView> out = new java.util.ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof UrlImageView) {
                out.add((UrlImageView) group.getChildAt(i));
            }
        }
        return out;
    }

    /**
     * instanceof also matches subclasses of TextView, so any such view among the direct children
     * is counted.
     */
    private static List<View> texts(ViewGroup group) {
        List<View> out = new java.util.ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                out.add(group.getChildAt(i));
            }
        }
        return out;
    }
}
