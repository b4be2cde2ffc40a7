/*
 * Builds share-sheet entries that send a page's title, URL and image to the Weibo app.
 * resolveEntry matches activities for a plain-text ACTION_SEND intent limited to the Weibo package
 * and its composer activity name, and wraps each match with the share data. onClick then passes
 * that data to ShareWeiboActivity instead of launching the matched activity.
 */
package com.miui.miuibbs.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;

import com.miui.miuibbs.activity.ShareWeiboActivity;

import java.util.ArrayList;
import java.util.List;

public class ShareWeiboEntry extends ShareEntry {
    public static final String WEIBO_SHARE_APPKEY = "YOUR_WEIBO_APP_KEY";
    private static final String PACKAGE_SINA_WEIBO = "com.sina.weibo";
    private static final String ACTIVITY_INFO_WEIBO = "com.sina.weibo.composerinde.ComposerDispatchActivity";

    private String mImageUrl;

    public ShareWeiboEntry(ActivityInfo info, Context context, String shareTitle, String shareUrl, String imageUrl) {
        // The icon comes from the matched activity, but the label comes from its owning
        // application, so the entry shows the app's name.
        entryIcon = info.loadIcon(context.getPackageManager());
        entryLabel = info.applicationInfo.loadLabel(context.getPackageManager());
        this.shareTitle = shareTitle;
        this.shareUrl = shareUrl;
        mImageUrl = imageUrl;
    }

    @NonNull
    public static List<ShareEntry> resolveEntry(Context context, String url, String title, String imageUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(PACKAGE_SINA_WEIBO).setType("text/plain");
        String[] names = new String[]{
                ACTIVITY_INFO_WEIBO
        };
        List<ActivityInfo> infos = resolveActivityInfo(context, intent, names);
        List<ShareEntry> entries = null;
        if (infos != null && !infos.isEmpty()) {
            entries = new ArrayList<>();
            for (ActivityInfo info : infos) {
                entries.add(new ShareWeiboEntry(info, context, title, url, imageUrl));
            }
        }
        // Callers never get null: when no activity matches, the result is an empty list.
        if (entries == null) {
            entries = new ArrayList<>();
        }
        return entries;
    }

    @Override
    public void onClick(Context context) {
        // ShareWeiboActivity receives the share data under the "share" action with the extras
        // "title", "url" and "image".
        context.startActivity(new Intent(context, ShareWeiboActivity.class).setAction("share")
                .putExtra("title", shareTitle)
                .putExtra("url", shareUrl)
                .putExtra("image", mImageUrl)
        );
    }
}
