/*
 * Shares a title, a link and an optional image to Weibo through its share SDK, then closes. For
 * the "share" action only, onCreate registers the app, builds a message whose text is the title
 * followed by the URL, and sends it either at once or after Glide has loaded the image. The SDK's
 * reply arrives through onNewIntent and is passed to onResponse, which shows a toast, records a
 * successful share for mUrl and finishes. mApi and mMessage are set only on the share path, and
 * onNewIntent uses mApi, so it expects the activity to have been started with that action.
 */
package com.miui.miuibbs.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.miui.miuibbs.R;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ShareEntry;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class ShareWeiboActivity extends AppCompatBaseActivity implements IWeiboHandler.Response {
	public static final String TAG = "ShareWeiboActivity";

	public static final String ACTION_SHARE = "share";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_IMAGE = "image";

	/**
	 * Created in onCreate for the share action; used by sendRequest and onNewIntent.
	 */
	private IWeiboShareAPI mApi;

	/**
	 * Built once per share; the image callback fills in imageObject before the message is sent.
	 */
	private WeiboMultiMessage mMessage;
	private String mUrl;

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mApi.handleWeiboResponse(intent, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final String action = intent.getAction();

		if (ACTION_SHARE.equals(action)) {
			final String title = intent.getStringExtra(EXTRA_TITLE);
			mUrl = intent.getStringExtra(EXTRA_URL);
			final String image = intent.getStringExtra(EXTRA_IMAGE);

			mApi = WeiboShareSDK.createWeiboAPI(this,
					"YOUR_WEIBO_APP_KEY");
			mApi.registerApp();

			mMessage = new WeiboMultiMessage();

			final TextObject textObject = new TextObject();
			// Title and URL are joined with no separator between them.
			textObject.text = title + mUrl;

			mMessage.textObject = textObject;

			// With no image extra, the message goes out at once as text only.
			if (!TextUtils.isEmpty(image)) {
				// Attach the image before sending once it is loaded
				Glide.with(this).load(image).asBitmap().dontAnimate()
						.into(new SimpleTarget<Bitmap>() {

							@Override
							public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

								final ImageObject imageObject = new ImageObject();
								imageObject.setImageObject(resource);

								mMessage.imageObject = imageObject;

								sendRequest();
							}

							@Override
							public void onLoadFailed(Exception e, Drawable errorDrawable) {
								// Share the text alone when the image cannot be loaded
								sendRequest();
							}
						});
			} else {
				sendRequest();
			}
		}
	}

	private void sendRequest() {
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// Tags the request with the send time in milliseconds, written as text.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = mMessage;
		mApi.sendRequest(this, request);
	}

	@Override
	public void onResponse(BaseResponse response) {
		// errCode 0 counts as success and 1 as cancel; any other code shows no toast, but the
		// activity still finishes.
		switch (response.errCode) {
		case 0:
			UiUtil.showToast(this,R.string.share_success);
			// Only a successful share is recorded, under the shared URL.
			ShareEntry.recordShare(this, mUrl, "1");
			break;
		case 1:
			UiUtil.showToast(this, R.string.share_cancel);
			break;
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled result closes the activity; other result codes are ignored, and super
		// is not called.
		switch (resultCode) {
		case RESULT_CANCELED:
			finish();
			break;
		}
	}
}
