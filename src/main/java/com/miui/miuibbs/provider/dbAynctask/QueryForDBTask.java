/*
 * Runs one ContentResolver query on a worker thread, using the projection, selection and sort
 * order given at construction. A non-empty cursor is handed to a listener on the main thread. The
 * listener is also called on the worker thread right after the query, before the result is
 * checked. The context and listener are held by SoftReference, and a cleared reference skips the
 * query or the callbacks.
 */
package com.miui.miuibbs.provider.dbAynctask;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.SoftReference;

public class QueryForDBTask extends AsyncTask<Object, Void, Cursor> {

    private SoftReference<Context> mContextRef;
    private Uri mUri;
    private String[] mProjection;
    private String mWhere;
    private String[] mSelectionArgs;
    private String mSortOrder;
    private SoftReference<OnQueryFinishListener> mOnQueryFinishListenerRef;

    public QueryForDBTask(Context context, Uri uri, String[] projection, String where,
                          String[] selectionArg, String sortOrder, OnQueryFinishListener onQueryFinishListener) {
        mContextRef = new SoftReference<Context>(context);
        mUri = uri;
        mProjection = projection;
        mWhere = where;
        mSelectionArgs = selectionArg;
        mSortOrder = sortOrder;
        mOnQueryFinishListenerRef = new SoftReference<OnQueryFinishListener>(onQueryFinishListener);
    }

    @Override
    protected Cursor doInBackground(Object... params) {
        Cursor tCursor = null;
        if (mContextRef != null && mContextRef.get() != null && mUri != null) {
            ContentResolver tResolver = mContextRef.get().getContentResolver();
            tCursor = tResolver.query(mUri, mProjection, mWhere, mSelectionArgs, mSortOrder);
            // onQuerySuccessThread fires whenever the query ran, even if it returned null or no
            // rows. It must therefore not assume a usable cursor, and it runs off the main thread.
            if (mOnQueryFinishListenerRef != null && mOnQueryFinishListenerRef.get() != null) {
                mOnQueryFinishListenerRef.get().onQuerySuccessThread();
            }
        }
        return tCursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        if (mContextRef != null && mContextRef.get() != null
                && mOnQueryFinishListenerRef != null && mOnQueryFinishListenerRef.get() != null) {
            // moveToFirst both checks for a row and positions the cursor there, so onQuerySuccess
            // receives the cursor at its first row. The task does not close that cursor; the
            // listener owns it.
            if (cursor != null && cursor.moveToFirst()) {
                mOnQueryFinishListenerRef.get().onQuerySuccess(cursor);
            } else {
                // An empty cursor is closed here because no listener receives it.
                if (cursor != null) {
                    cursor.close();
                }
                mOnQueryFinishListenerRef.get().onQueryFail();
            }
        }
    }

    public interface OnQueryFinishListener {
        /**
         * 运行在onPostExecute()中
         */
        void onQuerySuccess(Cursor cursor);

        /**
         * 运行在doInBackground()中
         */
        void onQuerySuccessThread();

        void onQueryFail();
    }

    public static class OnSimpleQueryFinishListener implements OnQueryFinishListener {

        @Override
        public void onQuerySuccess(Cursor cursor) {

        }

        @Override
        public void onQuerySuccessThread() {

        }

        @Override
        public void onQueryFail() {

        }
    }
}
