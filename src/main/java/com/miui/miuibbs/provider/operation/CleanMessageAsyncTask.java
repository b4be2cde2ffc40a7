/*
 * Deletes every row behind seven BbsProvider content URIs on the AsyncTask background thread.
 * params[0] must be a Context, whose ContentResolver performs each delete with no selection. The
 * task returns null, so nothing reaches onPostExecute.
 */
package com.miui.miuibbs.provider.operation;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import com.miui.miuibbs.provider.BbsProvider;

public class CleanMessageAsyncTask extends AsyncTask<Object, Void, Object> {

    @Override
    protected Object doInBackground(Object... params) {
        // A missing first parameter throws ArrayIndexOutOfBoundsException, and a first parameter
        // that is not a Context throws ClassCastException.
        final Context context = (Context) params[0];
        final ContentResolver resolver = context.getContentResolver();
        resolver.delete(BbsProvider.sPCUri, null, null);
        resolver.delete(BbsProvider.sPMUri, null, null);
        resolver.delete(BbsProvider.sNotifyUri, null, null);
        resolver.delete(BbsProvider.sMyForumUri, null, null);
        resolver.delete(BbsProvider.sMyPostUri, null, null);
        resolver.delete(BbsProvider.sMyLikeUri, null, null);
        resolver.delete(BbsProvider.sMyFavoriteUri, null, null);
        return null;
    }

}
