// Stand-in for the image picker library's file utilities: downLoadFile really downloads a URL on a
// background thread into the shared Pictures folder (or the app's own pictures folder when that
// can't be written) and asks the media scanner to index the new file.
package me.nereo.multi_image_selector.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final int TIMEOUT_MS = 15000;

    private FileUtils() {
    }

    /** Starts downloading url; a null or empty url is ignored. */
    public static void downLoadFile(Context context, final String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = pictureDir(appContext);
                if (dir == null) {
                    Log.w(TAG, "no folder to save " + url);
                    return;
                }
                try {
                    final File file = download(url, dir);
                    MediaScannerConnection.scanFile(appContext,
                            new String[]{file.getAbsolutePath()}, null, null);
                } catch (IOException e) {
                    Log.w(TAG, "download failed: " + url, e);
                }
            }
        }, "FileUtils-download").start();
    }

    /** Copies what url points at into a new file in dir and returns that file. */
    static File download(String url, File dir) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        File target = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
            }
            in = connection.getInputStream();
            target = uniqueFile(dir, fileName(url, connection.getContentType()));
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return target;
        } catch (IOException e) {
            if (target != null) {
                closeQuietly(out);
                out = null;
                target.delete();
            }
            throw e;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private static File pictureDir(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                dir = null;
            }
            if (dir != null && !dir.canWrite()) {
                dir = null;
            }
        }
        if (dir == null) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                dir = null;
            }
        }
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                dir = null;
            }
        }
        return dir;
    }

    /** The last path segment of the url, with an extension from the content type if it has none. */
    static String fileName(String url, String contentType) {
        String name = null;
        try {
            name = Uri.parse(url).getLastPathSegment();
        } catch (RuntimeException ignored) {
            // fall back to a generated name
        }
        if (name != null) {
            name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        }
        if (TextUtils.isEmpty(name)) {
            name = "IMG_" + System.currentTimeMillis();
        }
        if (name.lastIndexOf('.') <= 0 && contentType != null) {
            String mime = contentType.split(";")[0].trim();
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (!TextUtils.isEmpty(ext)) {
                name = name + "." + ext;
            }
        }
        return name;
    }

    private static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        if (!file.exists()) {
            return file;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            file = new File(dir, base + "(" + i + ")" + ext);
            if (!file.exists()) {
                return file;
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
    }
}
