/*
 * Drives web pages and downloads in tests without a real WebView or download service. open()
 * follows a link from a throwaway activity to the screen it starts. page() then fetches what that
 * screen's WebView last loaded, sending the cookies the app stored, so that links() can list its
 * hrefs and tap() can hand one to the view's client. runDownloads() performs the requests queued
 * with DownloadManager over HTTP and announces each finished one by broadcast.
 */
package com.miui.miuibbs.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.miui.miuibbs.util.ActionUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plays the parts Robolectric leaves out: a WebView's page loads and link taps, and the system's downloads. */
public final class Browser {

    private Browser() {
    }

    /** Opens a link as the home screen's lists do (ActionUtil.viewUrl from a screen); returns the screen it starts, built. */
    public static <T extends Activity> T open(String url, Class<T> screen) {
        // A bare Activity, set up through resume, gives viewUrl a real context whose started
        // activities Robolectric records.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActionUtil.viewUrl(from, url);
        // Screens.open waits for the started intent and fails if it resolves to a different
        // screen.
        return Screens.open(from, screen);
    }

    /** The page the web view shows, fetched from the stand-in with the cookies the app set for it, as the WebView would. */
    public static String page(WebView view) throws IOException {
        String url = shadowOf(view).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // This is null when the app set no cookie for that URL, and then no Cookie header is sent.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = c.getInputStream()) {
            // The body is decoded as UTF-8 whatever charset the server declares, and an error
            // status makes getInputStream throw.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The links of a page, unescaped. */
    public static List<String> links(String page) {
        List<String> out = new ArrayList<>();
        // Only double-quoted href attributes match; for example href="/t?id=5&amp;p=2" yields
        // /t?id=5&p=2, and no other entity is unescaped.
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        while (m.find()) {
            out.add(m.group(1).replace("&amp;", "&"));
        }
        return out;
    }

    /** A tap on a link: the web view asks its client first; true when the app took the link. */
    public static boolean tap(WebView view, String url) {
        // Returns whatever the app's WebViewClient decides; the shadow loads nothing itself.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * The system's DownloadManager: fetches each queued download with its request headers into its
     * destination, marks it successful and broadcasts its completion. Returns the files written.
     */
    public static List<File> runDownloads() throws IOException {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        ShadowDownloadManager shadow = shadowOf(dm);
        List<File> out = new ArrayList<>();
        // Ids run from 0 up to the request count. Ids without a request and downloads already
        // marked successful are skipped, so a second call fetches only newly queued ones.
        for (long id = 0; id <= shadow.getRequestCount(); id++) {
            DownloadManager.Request queued = shadow.getRequest(id);
            ShadowDownloadManager.ShadowRequest request = queued == null ? null : shadowOf(queued);
            if (request == null || request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            HttpURLConnection c = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            // The app's own headers, such as a cookie, are copied so that the server sees the
            // download as the app's request.
            for (Pair<String, String> header : request.getRequestHeaders()) {
                c.setRequestProperty(header.first, header.second);
            }
            File file = new File(request.getDestination().getPath());
            // Parent directories are created first, since the destination directory may not exist
            // yet.
            file.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream()) {
                Files.write(file.toPath(), in.readAllBytes());
            }
            // The download is marked done before the broadcast, so a receiver that queries it sees
            // it finished.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            out.add(file);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return out;
    }
}
