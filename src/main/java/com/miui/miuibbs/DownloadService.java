/*
 * Starts a file download for the url and optional filename carried by an intent. Each intent first
 * sends a HEAD request through the application's Volley queue with the account cookies. When that
 * response is parsed, the file name is taken from the intent or guessed from the headers, and the
 * transfer is handed to the system DownloadManager. Errors go to onErrorResponse, which reports a
 * 302 as a permission problem and a missing response as a network error.
 */
package com.miui.miuibbs;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.HttpHeaderParser;
import com.miui.miuibbs.util.HttpUtil;
import com.miui.miuibbs.util.UiUtil;

import java.io.File;
import java.util.Map;

public class DownloadService extends IntentService implements Response.ErrorListener {
    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Per-intent values that each onHandleIntent overwrites; DownloadRequest copies them when
     * constructed because its response is parsed later on a Volley thread.
     */
    private String mUrl;
    private String mFilename;
    private Map<String, String> mCookies;

    public DownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mUrl = intent.getStringExtra("url");
        mFilename = intent.getStringExtra("filename");
        mCookies = BbsAccountManager.getInstance(this).getAccountCookie();
        RequestQueue queue = ((BbsApplication) getApplicationContext()).getQueue();
        // onHandleIntent returns right after queueing; the success listener is null, so only
        // parseNetworkResponse and the error listener act on the result.
        queue.add(new DownloadRequest(Request.Method.HEAD, mUrl, null, mCookies, null, this));
    }

    private void download(String url, String fileName, Map<String, String> cookie) {
        UiUtil.showToast(this, R.string.info_download_start);
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));

        // The account cookies go into a Cookie header, so DownloadManager sends the same cookies
        // as the HEAD request.
        if (cookie != null)
            req.addRequestHeader("Cookie", HttpUtil.buildCookie(cookie));
        req.setTitle(fileName);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Only the base name is used as the destination inside the public Downloads directory.
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, baseName(fileName));
        downloadManager.enqueue(req);
    }

    private static String baseName(String fileName) {
        if (fileName == null)
            return null;
        // Backslashes become slashes so File.getName drops directories for either separator:
        // "a\b/c.txt" gives "c.txt"; "." becomes "_" and ".." becomes "__".
        String name = new File(fileName.replace('\\', '/')).getName();
        if (name.equals(".") || name.equals(".."))
            name = name.replace('.', '_');
        return name;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            // Any other status with a response shows nothing.
            if (error.networkResponse.statusCode == 302) {
                UiUtil.showToast(this, R.string.info_permission_required);
            }
        } else {
            UiUtil.showToast(this, R.string.error_network);
        }
    }

    private class DownloadRequest extends CookieRequest {
        // Values of the intent this request was created for.
        private final String mRequestUrl = mUrl;
        private final String mRequestFilename = mFilename;
        private final Map<String, String> mRequestCookies = mCookies;

        public DownloadRequest(int method, String url, Map<String, String> params, Map<String, String> cookies,
                Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, params, cookies, listener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // The intent's filename wins; the response headers are consulted only when it is null.
            String fileName = mRequestFilename != null ? mRequestFilename : guessFileName(response);

            // The download is queued in the parse step, before the response reaches any listener.
            download(mRequestUrl, fileName, mRequestCookies);
            return super.parseNetworkResponse(response);
        }

        private String guessFileName(NetworkResponse response) {
            // Falls back to the last path segment of the request url, so ".../files/report?x=1"
            // gives "report"; a MIME type whose extension the name lacks is appended, turning
            // "report" with application/pdf into "report.pdf".
            String filename = HttpHeaderParser.parseFileName(response.headers);
            if (filename == null) {
                Uri url = Uri.parse(getUrl());
                filename = url.getLastPathSegment();
            }

            String contentType  = HttpHeaderParser.parseMimeType(response.headers);
            if (contentType != null) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                if (ext != null && ext.length() > 0 && !filename.endsWith(ext))
                    filename = filename + "." + ext;
            }
            return filename;
        }
    }
}
