/*
 * Runs ContentResolver.bulkInsert for one array of rows on a worker thread and reports the result
 * through a listener on the main thread. The context and listener are held by SoftReference, so if
 * either is cleared, the insert or the callback is skipped without notice.
 * OnSimpleBulkInsertFinishListener is a no-op base for callers who override only one callback.
 */
package com.miui.miuibbs.provider.dbAynctask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.SoftReference;

public class BulkInsertForDBTask extends AsyncTask<ContentValues[], Void, Integer> {

    private SoftReference<Context> mContextRef;
    private Uri mUri;
    private SoftReference<OnBulkInsertFinishListener> mOnBulkInsertFinishListenerRef;

    public BulkInsertForDBTask(Context context, Uri uri
            , OnBulkInsertFinishListener onBulkInsertFinishListener) {
        mContextRef = new SoftReference<Context>(context);
        mUri = uri;
        mOnBulkInsertFinishListenerRef = new SoftReference<OnBulkInsertFinishListener>(
                onBulkInsertFinishListener);
    }

    @Override
    protected Integer doInBackground(ContentValues[]... params) {
        int tResult = 0;
        // Only params[0] is used. A null or empty array leaves the result at 0, which
        // onPostExecute reports as a failure.
        if (mContextRef != null && mContextRef.get() != null && mUri != null
                && params != null && params.length != 0
                && params[0] != null && params[0].length != 0) {
            ContentResolver tResolver = mContextRef.get().getContentResolver();
            tResult = tResolver.bulkInsert(mUri, params[0]);
        }
        return tResult;
    }

    @Override
    protected void onPostExecute(Integer newRows) {
        if (mOnBulkInsertFinishListenerRef != null
                && mOnBulkInsertFinishListenerRef.get() != null
                && mContextRef != null && mContextRef.get() != null) {
            // Success needs at least one inserted row. A result of 0 rows, including the skipped
            // case, calls onBulkInsertFail.
            if (newRows > 0) {
                mOnBulkInsertFinishListenerRef.get().onBulkInsertSuccess();
            } else {
                mOnBulkInsertFinishListenerRef.get().onBulkInsertFail();
            }
        }
    }

    public interface OnBulkInsertFinishListener {
        void onBulkInsertSuccess();

        void onBulkInsertFail();
    }

    public static class OnSimpleBulkInsertFinishListener
            implements  OnBulkInsertFinishListener{
        @Override
        public void onBulkInsertSuccess() {

        }

        @Override
        public void onBulkInsertFail() {

        }
    }
}
