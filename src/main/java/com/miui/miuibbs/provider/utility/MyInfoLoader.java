/*
 * Fetches the user profile and parses it with Gson into MyInfo. Its cache provider reads and
 * writes the profile kept by BbsAccountManager instead of a file.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.MyInfo;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ICacheProvider;

/**
 * Loads the signed-in user's profile from the user API. The cache is the MyInfo that
 * BbsAccountManager keeps, so a load shows the stored profile and remoteLoad refreshes it.
 */
public class MyInfoLoader extends SoapLoader {

    public MyInfoLoader(Context context) {
        super(context, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_USER)).toString());
        // All three methods call getContext() each time, so they always see the profile the
        // account manager currently holds.
        setCacheProvider(new ICacheProvider<String>() {
            @Override
            public boolean isCacheAvailable() {
                // Any stored profile counts as available, whatever its age.
                return BbsAccountManager.getInstance(getContext()).queryMyInfo() != null;
            }

            @Override
            public String readCache() {
                // The stored profile is turned back into JSON so that parseContent reads cached
                // text and network text the same way.
                return new Gson().toJson(BbsAccountManager.getInstance(getContext()).queryMyInfo());
            }

            /**
             * Only a profile with a username is stored, as in ConfirmAccountTask.
             */
            @Override
            public boolean writeCache(String content) {
                // A fresh answer that fails to parse returns false and leaves the stored profile
                // in place.
                try {
                    MyInfo info = new Gson().fromJson(content, MyInfo.class);
                    if (info != null && info.getUsername() != null) {
                        BbsAccountManager.getInstance(getContext()).updateMyInfo(info);
                        return true;
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    @Override
    protected Object parseContent(String content) {
        if (content == null) return null;
        try {
            return new Gson().fromJson(content, MyInfo.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
