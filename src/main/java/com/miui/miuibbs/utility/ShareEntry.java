/*
 * Base for share targets that hold a label, icon, title and URL, with each subclass defining what
 * a click does. recordShare posts a share record to the server through the application's Volley
 * queue, and only when the user is logged in. resolveEntry gathers the WeChat entries first and
 * then the Weibo entries, and resolveActivityInfo narrows the activities that can handle an intent
 * to a given set of class names.
 */
package com.miui.miuibbs.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.UriUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ShareEntry {
    /**
     * Platform codes sent as the platform parameter in recordShare.
     */
    public static final String SHARE_PLATFORM_WEICHAT = "2";
    public static final String SHARE_PLATFORM_WEIBO = "1";

    public static final String ID = "id";
    public static final String URL = "url";
    public static final String PLATFORM = "platform";
    public static final String TIME = "time";

    protected CharSequence entryLabel;
    protected Drawable entryIcon;

    protected String shareUrl;
    protected String shareTitle;

    public ShareEntry() {
    }

    public ShareEntry(CharSequence label, Drawable icon, String shareTitle, String shareUrl) {
        this.entryLabel = label;
        this.entryIcon = icon;
        this.shareTitle = shareTitle;
        this.shareUrl = shareUrl;
    }

    public CharSequence getLabel() {
        return entryLabel;
    }

    public Drawable getIcon() {
        return entryIcon;
    }

    public abstract void onClick(Context context);

    public static void recordShare(Context ctx, String url, String platform) {
        BbsAccountManager am = BbsAccountManager.getInstance(ctx);
        // When no one is logged in, nothing is sent and no error is raised.
        if (am.isLogin()) {
            String share = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_ON_SHARE)).toString();
            String xiaomiId = am.queryAccountInfo().getXiaomiAccount();

            Map<String, String> params = new HashMap<>();
            params.put(ID, xiaomiId);
            params.put(URL, url);
            params.put(PLATFORM, platform);
            // Time is sent as epoch milliseconds in decimal text.
            params.put(TIME, String.valueOf(System.currentTimeMillis()));

            RequestQueue queue = ((BbsApplication) ctx.getApplicationContext()).getQueue();
            // The request is queued with no listeners, so its result and any failure are ignored
            // here.
            queue.add(new CookieRequest(Request.Method.POST, share, params, null, null, null));
        }
    }

    @NonNull
    public static List<ShareEntry> resolveEntry(Context context, String text, String title, String imageUrl, String description) {
        List<ShareEntry> list = new ArrayList<>();
        // List order is all WeChat entries followed by all Weibo entries; the Weibo resolver gets
        // no description.
        list.addAll(ShareWechatEntry.resolveEntry(context, text, title, imageUrl, description));

        list.addAll(ShareWeiboEntry.resolveEntry(context, text, title, imageUrl));

        return list;
    }

    public static List<ActivityInfo> resolveActivityInfo(Context ctx, Intent intent, String[] activities) {
        PackageManager pm = ctx.getPackageManager();
        // Only activities matching the default category are returned.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        List<ActivityInfo> ai = new ArrayList<>();

        for (ResolveInfo info : list) {
            for (String name : activities) {
                // Matching is by exact fully qualified class name; results follow the query's
                // order, and a name repeated in activities adds the same activity more than once.
                if (name.equals(info.activityInfo.name)) {
                    ai.add(info.activityInfo);
                }
            }
        }

        return ai;
    }
}
