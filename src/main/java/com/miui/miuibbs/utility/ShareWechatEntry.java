/*
 * Wraps one WeChat share target (a chat session or the timeline) as a ShareEntry that shares a web
 * page link. resolveEntry queries the WeChat package for its two share activities and builds one
 * entry for each activity it finds. The constructor picks the WeChat scene from the activity's
 * class name. A click on an entry starts a background task that downloads and shrinks the preview
 * image, then sends the page, title, description and thumbnail to WeChat on the main thread.
 */
package com.miui.miuibbs.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.miui.miuibbs.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareWechatEntry extends ShareEntry {

    private static final String PACKAGE_WECHAT = "com.tencent.mm";
    private static final String ACTIVITY_INFO_WE_CHAT_SESSION = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String ACTIVITY_INFO_WE_CHAT_TIMELINE = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    private static final String WE_CHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Static, so it holds the share URL of whichever entry was constructed last, across all
     * instances.
     */
    public static String URL;
    private int scene;
    private String imageUrl;
    private String shareDescription;

    public ShareWechatEntry(ActivityInfo activityInfo, Context context, String shareTitle, String shareUrl,
                            String imageUrl, String shareDescription) {
        // A null activityInfo leaves every field at its default, so such an entry shares with null
        // title and URL and scene 0.
        if (activityInfo != null) {
            entryIcon = activityInfo.loadIcon(context.getPackageManager());
            if (ACTIVITY_INFO_WE_CHAT_SESSION.equals(activityInfo.name)) {
                entryLabel = activityInfo.loadLabel(context.getPackageManager());
                scene = SendMessageToWX.Req.WXSceneSession;
            } else if (ACTIVITY_INFO_WE_CHAT_TIMELINE.equals(activityInfo.name)) {
                entryLabel = context.getString(R.string.timeline);
                scene = SendMessageToWX.Req.WXSceneTimeline;
            } else {
                // An activity matching neither class name still gets the chat-session scene, but
                // its label is never set here.
                scene = SendMessageToWX.Req.WXSceneSession;
            }
            this.shareTitle = shareTitle;
            this.shareUrl = shareUrl;
            this.imageUrl = imageUrl;
            this.shareDescription = shareDescription;
            URL = shareUrl;
        }
    }

    @NonNull
    public static List<ShareEntry> resolveEntry(Context context, String shareUrl, String shareTitle, String imageUrl,
                                                String shareDescription) {
        // The image MIME type and the WeChat package narrow the query to WeChat's send activities;
        // the class-name filter below then keeps only the session and timeline screens.
        Intent intentWeChat = new Intent(Intent.ACTION_SEND).setPackage(PACKAGE_WECHAT).setType("image/*");
        String[] filterClassNamesWeChat = new String[]{
                ACTIVITY_INFO_WE_CHAT_SESSION, ACTIVITY_INFO_WE_CHAT_TIMELINE
        };
        List<ActivityInfo> activityInfosWeChat = ShareEntry.resolveActivityInfo(context, intentWeChat,
                filterClassNamesWeChat);
        ArrayList<ShareEntry> result = new ArrayList<ShareEntry>();
        for (ActivityInfo activityInfo : activityInfosWeChat) {
            result.add(new ShareWechatEntry(activityInfo, context, shareTitle, shareUrl, imageUrl, shareDescription));
        }
        // Empty when WeChat is not installed or exposes neither activity.
        return result;
    }

    @Override
    public void onClick(Context context) {
        shareToWX(context, shareTitle, shareUrl, imageUrl, shareDescription);
    }

    protected void shareToWX(final Context context, final String title, final String url,
                             final String imageUrl, final String shareDescription) {
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // With no image URL, or when the download or decode fails, control falls through
                // to the bundled share icon below.
                if (imageUrl != null) {
                    Bitmap bitmap = null;
                    Bitmap thumb = null;
                    try {
                        bitmap = BitmapFactory.decodeStream(new java.net.URL(imageUrl).openStream());
                        if (bitmap != null) {
                            // Both sides are THUMB_LENGTH, so a non-square image is stretched to a
                            // square rather than cropped.
                            thumb = Bitmap.createScaledBitmap(bitmap, BitmapUtil.THUMB_LENGTH, BitmapUtil.THUMB_LENGTH, true);
                            return thumb;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // the downloaded original is only needed to build the thumbnail
                        if (bitmap != null && bitmap != thumb) {
                            bitmap.recycle();
                        }
                    }
                }

                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app_share);
            }

            @Override
            protected void onPostExecute(Object o) {
                Bitmap bitmap = (Bitmap) o;
                IWXAPI api = WXAPIFactory.createWXAPI(context, WE_CHAT_APP_ID, false);
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage();
                msg.title = title;
                if (shareDescription != null) {
                    msg.description = shareDescription;
                }
                // The thumbnail is turned into bytes for the message; the true flag is passed on
                // to BitmapUtil unchanged.
                msg.thumbData = BitmapUtil.bmpToByteArray(bitmap, true);
                msg.mediaObject = webpage;
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds serves as the request's transaction id.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.scene = scene;
                req.message = msg;
                api.sendReq(req);
            }
        }.execute();
    }
}
