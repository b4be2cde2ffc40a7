/*
 * Fetches the account cookie off the main thread, using the first Activity passed to execute as
 * the context.
 */
package com.miui.miuibbs.utility;

import android.app.Activity;
import android.os.AsyncTask;

import com.miui.miuibbs.BbsAccountManager;

public class LoadCookieAsyncTask extends AsyncTask<Activity, Void, Object> {

    @Override
    protected Object doInBackground(Activity... params) {
        return BbsAccountManager.getInstance(params[0]).getAccountCookie();
    }
}
