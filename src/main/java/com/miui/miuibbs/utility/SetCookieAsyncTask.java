/*
 * Runs a cookie sync on a background thread: it fetches the signed-in account's cookie and hands
 * it, with the url, to Util.setCookie.
 */
package com.miui.miuibbs.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.miui.miuibbs.BbsAccountManager;

/**
 * Reads the account cookie off the main thread and puts it into the web view cookie store for a
 * url. Execute with (Context, String url).
 */
public class SetCookieAsyncTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        // The params are untyped: index 0 must be a Context and index 1 the url String, or the
        // casts throw ClassCastException.
        Context context = (Context) params[0];
        String url = (String) params[1];
        Util.setCookie(context, url, BbsAccountManager.getInstance(context).getAccountCookie());
        return null;
    }
}
