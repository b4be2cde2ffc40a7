/*
 * Helpers for posting tests that mimic process boundaries and the media store. Intents pass
 * through parcelled() before a service or caller sees them: sent() collects SyncService intents as
 * copies, run() executes them, and returnResult() delivers an activity result the same way.
 * gallery() installs a new in-memory Media provider under the MediaStore authority and fills it
 * with pictures. camera() does the same empty setup and registers a capture activity, and
 * takePhoto() writes a PNG to the Uri the app passed. pick() drives the image picker over that
 * gallery.
 */
package com.miui.miuibbs.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.AbsListView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.ui.ImagePickerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the system's part in posting: intents cross processes as parcels (so a draft's picture
 * spans travel the way TextUtil writes them), results go back to the activity that asked, and the
 * device's pictures live in a MediaStore provider.
 */
public final class Posting {

    private Posting() {
    }

    /** The intent as the receiving side gets it: written to a parcel and read back. */
    public static Intent parcelled(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Reading starts where writing left off, so the position is reset to the start first.
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        // The copy is complete once it has been read, so the parcel can go back to the pool.
        p.recycle();
        // Bundle extras are unmarshalled lazily, and this loader lets them find the app's
        // Parcelable classes.
        copy.setExtrasClassLoader(Posting.class.getClassLoader());
        return copy;
    }

    /** The SyncService intents started so far, as parcels; run them later with run(). */
    public static List<Intent> sent() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> out = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so this loop drains the queue.
        // Intents for other services are dropped, and a later call sees only services started
        // after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (SyncService.class.getName().equals(i.getComponent().getClassName())) {
                out.add(parcelled(i));
            }
        }
        return out;
    }

    /** Runs the intents in SyncService as the system would; returns their actions. */
    public static List<String> run(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent i : intents) {
            // Each intent gets its own service instance, created and handed the intent on the test
            // thread, in list order.
            Robolectric.buildIntentService(SyncService.class, i).create().handleIntent();
            actions.add(i.getAction());
        }
        return actions;
    }

    /** Runs the SyncService intents started so far. */
    public static List<String> runSyncService() {
        // Unlike Screens.runSyncService, this runs the intents as parcelled copies.
        return run(sent());
    }

    /** Hands the finished callee's result to the caller that started it for a result. */
    public static void returnResult(Activity caller, Activity callee) {
        ShadowActivity result = shadowOf(callee);
        // A callee that set no result intent passes null data.
        Intent data = result.getResultIntent() == null ? null : parcelled(result.getResultIntent());
        // The callee's starting intent lets the shadow find the request code the caller used with
        // startActivityForResult.
        shadowOf(caller).receiveResult(callee.getIntent(), result.getResultCode(), data);
    }

    /** In the image picker that the caller opened: checks that many of the gallery's pictures and taps Done. */
    public static ImagePickerActivity pick(Activity caller, int pictures) {
        ImagePickerActivity picker = Screens.open(caller, ImagePickerActivity.class);
        AbsListView gallery = picker.findViewById(R.id.grid_view);
        // The grid must show exactly that many pictures before any of them is checked.
        StandIns.waitFor("the gallery", () -> gallery.getChildCount() == pictures);
        for (int i = 0; i < pictures; i++) {
            // Clicks positions 0 to pictures - 1; for example, 2 checks the first two cells.
            gallery.performItemClick(gallery.getChildAt(i), i, 0);
        }
        picker.findViewById(R.id.btnSend).performClick();
        return picker;
    }

    /** A picture (a real PNG) in the app's cache, as the gallery keeps it. */
    public static File picture(String name) {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The file gets the PNG with no padding.
            out.write(png(0));
            return file;
        } catch (IOException e) {
            // An IO failure fails the test instead of being declared as a checked exception.
            throw new AssertionError(e);
        }
    }

    /** A real PNG, padded by so many bytes. */
    private static byte[] png(int padding) throws IOException {
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/avatar_placeholder.png").toPath());
        // Arrays.copyOf fills the extra bytes with zeros after the image data. For example,
        // padding 100 on a 2,000-byte image gives 2,100 bytes, so photos can be told apart by
        // size.
        return Arrays.copyOf(png, png.length + padding);
    }

    /**
     * A camera app that takes photos (MediaStore.ACTION_IMAGE_CAPTURE) into the device's pictures,
     * which it sets up anew (call it before gallery(...)).
     */
    public static void camera() {
        // Every gallery() call builds a new provider with an empty table, which is why pictures
        // must be added after this call.
        gallery();
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(camera);
        // With this filter in place, resolving an image-capture intent finds the camera activity.
        pm.addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    /** The camera's part: a photo (a PNG padded by so many bytes) written where the app asked. */
    public static void takePhoto(Intent capture, int padding) {
        // For a content Uri of the Media provider below, the resolver reaches Media.openFile,
        // which opens the file recorded for that row.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            out.write(png(padding));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's pictures: a MediaStore images table the gallery's loader queries. */
    public static void gallery(File... pictures) {
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        for (File f : pictures) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, f.getPath());
            v.put(MediaStore.Images.Media.SIZE, f.length());
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // The store keeps seconds while lastModified is in milliseconds; for example, 5,000 ms
            // becomes 5.
            v.put(MediaStore.Images.Media.DATE_ADDED, f.lastModified() / 1000);
            // Each row gets a new _id, which content Uris and openFile use.
            media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
    }

    /** A MediaStore stand-in: one images table, queried with the caller's SQL selection. */
    public static class Media extends ContentProvider {
        /**
         * An in-memory database owned by this provider instance; it is gone once gallery()
         * replaces the provider.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The Uri is ignored: every query reads the single images table with the caller's
            // projection, selection and sort order.
            return db.query("images", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given Uri; a failed insert returns -1, which gives
            // a Uri ending in -1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        /** The media scanner: a new file becomes a picture of the store, named by its content Uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, arg);
            // The row records only the path and a JPEG type, so its size and date stay null.
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Bundle out = new Bundle();
            // The new row's content Uri is returned under EXTRA_STREAM for the caller to read.
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment is taken as the row id; for example, a Uri ending in /3 looks
            // up _id 3.
            try (Cursor c = db.query("images", null, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null)) {
                if (!c.moveToFirst()) {
                    // An unknown id fails the same way a missing file does.
                    throw new FileNotFoundException(uri.toString());
                }
                // The mode string, for example "w", is turned into open flags, so the same row
                // serves both reads and writes.
                return ParcelFileDescriptor.open(new File(c.getString(c.getColumnIndexOrThrow("_data"))),
                        ParcelFileDescriptor.parseMode(mode));
            }
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any Uri.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever deleted or updated; both methods report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
