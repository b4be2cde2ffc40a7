/*
 * Deletes the rows matching a where clause and its arguments under one URI on a worker thread,
 * then reports success or failure on the main thread. The context and listener are held by
 * SoftReference. If either is cleared, the delete or the callback is skipped.
 */
package com.miui.miuibbs.provider.dbAynctask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.SoftReference;

public class DeleteForDBTask extends AsyncTask<ContentValues, Void, Integer> {

    private SoftReference<Context> mContextRef;
    private Uri mUri;
    private String mWhere;
    private String[] mSelectionArgs;
    private SoftReference<OnDeleteFinishListener> mOnDeleteFinishListenerRef;

    public DeleteForDBTask(Context context, Uri uri, String where, String[] selectionArg
            , OnDeleteFinishListener onDeleteFinishListener) {
        mContextRef = new SoftReference<Context>(context);
        mUri = uri;
        mWhere = where;
        mSelectionArgs = selectionArg;
        mOnDeleteFinishListenerRef = new SoftReference<OnDeleteFinishListener>(
                onDeleteFinishListener);
    }

    @Override
    protected Integer doInBackground(ContentValues... params) {
        // The value -1 stays only when the context is gone or the URI is null, since delete
        // returns a row count of 0 or more.
        int tResult = -1;
        if (mContextRef != null && mContextRef.get() != null && mUri != null) {
            ContentResolver tResolver = mContextRef.get().getContentResolver();
            tResult = tResolver.delete(mUri, mWhere, mSelectionArgs);
        }
        return tResult;
    }

    @Override
    protected void onPostExecute(Integer deleteIndex) {
        if (mOnDeleteFinishListenerRef != null && mOnDeleteFinishListenerRef.get() != null
                && mContextRef != null && mContextRef.get() != null) {
            // Deleting zero rows still counts as success.
            if (deleteIndex >= 0) {
                mOnDeleteFinishListenerRef.get().onDeleteSuccess();
            } else {
                mOnDeleteFinishListenerRef.get().onDeleteFail();
            }
        }
    }

    public interface OnDeleteFinishListener {
        void onDeleteSuccess();

        void onDeleteFail();
    }

    public static class OnSimpleDeleteFinishListener implements OnDeleteFinishListener {
        @Override
        public void onDeleteSuccess() {

        }

        @Override
        public void onDeleteFail() {

        }
    }
}
