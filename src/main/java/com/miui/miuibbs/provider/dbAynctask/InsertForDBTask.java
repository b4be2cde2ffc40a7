/*
 * Inserts one row through ContentResolver.insert on a worker thread, then reports on the main
 * thread whether the provider returned a row URI. The context and listener are held by
 * SoftReference, so a cleared reference skips the insert or the callback.
 */
package com.miui.miuibbs.provider.dbAynctask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.SoftReference;

public class InsertForDBTask extends AsyncTask<ContentValues, Void, Boolean> {
    private SoftReference<Context> mContextRef;
    private Uri mUri;
    private SoftReference<OnInsertFinishListener> mOnInsertFinishListenerRef;

    public InsertForDBTask(Context context, Uri uri, OnInsertFinishListener onInsertFinishListener) {
        mContextRef = new SoftReference<Context>(context);
        mUri = uri;
        mOnInsertFinishListenerRef = new SoftReference<OnInsertFinishListener>(onInsertFinishListener);
    }

    @Override
    protected Boolean doInBackground(ContentValues... params) {
        boolean tResultStatus = false;
        // Only params[0] is inserted, and any further ContentValues passed to execute are ignored.
        // A missing first value leaves the result false.
        if (mContextRef != null && mContextRef.get() != null && mUri != null && params != null
                && params.length != 0 && params[0] != null) {
            ContentResolver tResolver = mContextRef.get().getContentResolver();
            Uri tInsertUri = tResolver.insert(mUri, params[0]);
            // A null URI from the provider is treated as failure and reported through
            // onInsertFail.
            tResultStatus = tInsertUri != null;
        }
        return tResultStatus;
    }

    @Override
    protected void onPostExecute(Boolean resultStatus) {
        if (mOnInsertFinishListenerRef != null && mOnInsertFinishListenerRef.get() != null
                && mContextRef != null && mContextRef.get() != null) {
            if (resultStatus) {
                mOnInsertFinishListenerRef.get().onInsertSuccess();
            } else {
                mOnInsertFinishListenerRef.get().onInsertFail();
            }
        }
    }

    public interface OnInsertFinishListener {
        void onInsertSuccess();

        void onInsertFail();
    }

    /**
     * No-op implementation to subclass when only one callback is needed.
     */
    public static class OnSimpleInsertFinishListener implements OnInsertFinishListener {
        @Override
        public void onInsertSuccess() {

        }

        @Override
        public void onInsertFail() {

        }
    }
}
