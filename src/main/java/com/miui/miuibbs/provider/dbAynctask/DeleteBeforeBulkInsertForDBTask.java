/*
 * Replaces rows under one URI on a worker thread. It deletes the rows matching mWhere and
 * mSelectionArgs, then bulk-inserts params[0], and reports through a softly held listener on the
 * main thread. The delete and the insert are separate resolver calls, so a failed insert leaves
 * the matching rows already deleted.
 */
package com.miui.miuibbs.provider.dbAynctask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.SoftReference;

public class DeleteBeforeBulkInsertForDBTask extends AsyncTask<ContentValues[], Void, Integer> {

    private SoftReference<Context> mContextRef;
    private Uri mUri;
    private String mWhere;
    private String[] mSelectionArgs;
    private SoftReference<OnDeleteBeforeBulkInsertFinishListener> mOnDeleteBeforeBulkInsertFinishListener;

    public DeleteBeforeBulkInsertForDBTask(Context context, Uri uri, String where,
                                           String[] selectionArg, OnDeleteBeforeBulkInsertFinishListener
                                                   onDeleteBeforeBulkInsertFinishListener) {
        mContextRef = new SoftReference<Context>(context);
        mUri = uri;
        mWhere = where;
        mSelectionArgs = selectionArg;
        mOnDeleteBeforeBulkInsertFinishListener = new SoftReference<OnDeleteBeforeBulkInsertFinishListener>(
                onDeleteBeforeBulkInsertFinishListener);
    }

    @Override
    protected Integer doInBackground(ContentValues[]... params) {
        // The value -1 marks failure. It stays when the context is gone, when there is nothing to
        // insert, or when the insert throws SQLiteFullException. In the empty case the delete has
        // still run.
        int tResult = -1;
        if (mContextRef != null && mContextRef.get() != null && mUri != null) {
            ContentResolver tResolver = mContextRef.get().getContentResolver();
            // The delete runs even when params holds no rows, so an empty array simply clears the
            // matching rows.
            tResolver.delete(mUri, mWhere, mSelectionArgs);
            if (params != null && params.length != 0 && params[0] != null && params[0].length != 0) {
                try {
                    tResult = tResolver.bulkInsert(mUri, params[0]);
                } catch (SQLiteFullException e) {
                    // 数据库存储空间不足，按插入失败处理
                    e.printStackTrace();
                }
            }
        }

        return tResult;
    }

    @Override
    protected void onPostExecute(Integer newRows) {
        if (mOnDeleteBeforeBulkInsertFinishListener != null
                && mOnDeleteBeforeBulkInsertFinishListener.get() != null
                && mContextRef != null && mContextRef.get() != null) {
            // Any count from 0 up counts as success, so bulkInsert returning 0 still calls
            // onBulkInsertSuccess. Only -1 reaches onDealFail.
            if (newRows >= 0) {
                mOnDeleteBeforeBulkInsertFinishListener.get().onBulkInsertSuccess();
            } else {
                mOnDeleteBeforeBulkInsertFinishListener.get().onDealFail();
            }
        }
    }

    public interface OnDeleteBeforeBulkInsertFinishListener {
        void onBulkInsertSuccess();

        void onDealFail();
    }

    /**
     * No-op listener to subclass when only one callback matters.
     */
    public static class OnSimpleDeleteBeforeBulkInsertFinishListener
            implements OnDeleteBeforeBulkInsertFinishListener{
        @Override
        public void onBulkInsertSuccess() {

        }

        @Override
        public void onDealFail() {

        }
    }

}
