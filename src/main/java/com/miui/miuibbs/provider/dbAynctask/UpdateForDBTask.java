/*
 * Updates the rows matching a where clause under one URI with the first ContentValues passed to
 * execute, on a worker thread, then reports on the main thread through a listener. The context and
 * listener are held by SoftReference, so a cleared reference skips the update or the callback.
 */
package com.miui.miuibbs.provider.dbAynctask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.SoftReference;

public class UpdateForDBTask extends AsyncTask<ContentValues, Void, Integer> {

    private SoftReference<Context> mContextRef;
    private Uri mUri;
    private String mWhere;
    private String[] mSelectionArgs;
    private SoftReference<OnUpdateFinishListener> mOnUpdateFinishListenerRef;

    public UpdateForDBTask(Context context, Uri uri, String where, String[] selectionArg,
                           OnUpdateFinishListener onUpdateFinishListener) {
        mContextRef = new SoftReference<Context>(context);
        mUri = uri;
        mWhere = where;
        mSelectionArgs = selectionArg;
        mOnUpdateFinishListenerRef = new SoftReference<OnUpdateFinishListener>(onUpdateFinishListener);
    }

    @Override
    protected Integer doInBackground(ContentValues... params) {
        int tResult = -1;
        // The update needs a non-null params[0]. Without it, or without a context or URI, the
        // result stays -1.
        if (mContextRef != null && mContextRef.get() != null
                && mUri != null && params != null && params.length != 0 && params[0] != null) {
            ContentResolver tResolver = mContextRef.get().getContentResolver();
            tResult = tResolver.update(mUri, params[0], mWhere, mSelectionArgs);

        }
        return tResult;
    }

    @Override
    protected void onPostExecute(Integer updateIndex) {
        if (mOnUpdateFinishListenerRef != null && mOnUpdateFinishListenerRef.get() != null
                && mContextRef != null && mContextRef.get() != null) {
            // update returns a row count of 0 or more, so matching no rows still counts as
            // success. Only the skipped case reaches onUpdateFail.
            if (updateIndex >= 0) {
                mOnUpdateFinishListenerRef.get().onUpdateSuccess();
            } else {
                mOnUpdateFinishListenerRef.get().onUpdateFail();
            }
        }
    }

    public interface OnUpdateFinishListener {
        void onUpdateSuccess();

        void onUpdateFail();
    }

    /**
     * No-op implementation to subclass when only one callback matters.
     */
    public static class OnSimpleUpdateFinishListener implements OnUpdateFinishListener {

        @Override
        public void onUpdateSuccess() {

        }

        @Override
        public void onUpdateFail() {

        }
    }
}
