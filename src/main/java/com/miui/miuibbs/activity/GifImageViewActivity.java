/*
 * Shows one GIF from a URL passed in the launching intent, with a spinner until loading ends and
 * an action-bar popup menu for saving the GIF or decoding a QR code from it. The static
 * startActivity helper stores the URL under the same extra key that initIntent reads. onCreate
 * orders its setup so that the URL and the views exist before the load starts. Saving to the
 * gallery needs storage permission, so the save either runs at once or waits for
 * onRequestPermissionsResult under request code 3.
 */
package com.miui.miuibbs.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.miui.miuibbs.R;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.PermissionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.widget.ActionMenu;

import pl.droidsonroids.gif.GifImageView;

public class GifImageViewActivity extends AppCompatBaseActivity {

    public static final String TAG = "GifImageViewActivity";
    private GifImageView gifImageView;
    private String mImageUrl;
    private ProgressBar progressBar;

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * The extra key must match the one read in initIntent; a null or empty URL is stored as given
     * and later causes loading to be skipped.
     */
    public static void startActivity(Context context, String gifImageUrl) {
        Intent tIntent = new Intent(context, GifImageViewActivity.class);
        tIntent.putExtra("gif_image_url", gifImageUrl);
        context.startActivity(tIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_image_view_layout);
        // initIntent and initView must run before downLoadGif, which reads mImageUrl, gifImageView
        // and progressBar.
        initIntent();
        initNavigationBar();
        initView();
        downLoadGif();
        setFitsSystemWindows(false);
    }

    private void initIntent() {
        Intent tIntent = getIntent();
        if (null != tIntent) {
            mImageUrl = tIntent.getStringExtra("gif_image_url");
        }
    }

    private void initNavigationBar() {
        // mActionBarListener and mActionCallBack are field initializers, set when the instance is
        // constructed, so they are non-null here even though they are declared further down.
        getTitleActionBar().setImageAction(R.drawable.action_bar_menu_bg);
        getTitleActionBar().setOnActionClickListener(mActionBarListener);
        getTitleActionBar().initActionMenu(mActionCallBack);
    }

    private void initView() {
        gifImageView = (GifImageView) findViewById(R.id.gif_image_view);
        gifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatusBarAndTitleBarStatus();
            }
        });
        progressBar = (ProgressBar) findViewById(android.R.id.progress);
    }

    private void downLoadGif() {
        // With no URL nothing is requested, so the progress bar is never hidden.
        if (!TextUtils.isEmpty(mImageUrl)) {
            ImageUtils.loadLimitGifImage(gifImageView.getContext().getApplicationContext(), mImageUrl, new RequestListener<String, GifDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    // Returning false lets Glide carry on with its normal handling of the failure;
                    // only the spinner is changed here.
                    return false;
                }

                @Override
                public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            }, gifImageView);
        }
    }

    private View.OnClickListener mActionBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getTitleActionBar().showActionMenu();
        }
    };

    private ActionMenu.PopupMenuCallBack mActionCallBack = new ActionMenu.PopupMenuCallBack() {

        @Override
        public void onCreatePopupMenu(PopupMenu popupMenu) {
            popupMenu.getMenuInflater().inflate(R.menu.image_menu, popupMenu.getMenu());
        }

        @Override
        public void onPreparePopupMenu(PopupMenu popupMenu) {

        }

        @Override
        public boolean onPopupItemSelected(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.save:
                    // Request code 3 ties this request to the matching case in
                    // onRequestPermissionsResult; when this call returns true, the save is left to
                    // that callback.
                    boolean isRequested = PermissionUtil.checkAndRequestPermission(GifImageViewActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
                    if(!isRequested) {
                        ImageUtils.saveImageToGallery(GifImageViewActivity.this,mImageUrl);
                    }
                    break;
                case R.id.qrcode:
                    ImageUtils.decodeQRcode(GifImageViewActivity.this, mImageUrl);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3 : {
                // An empty result array, as when the request is interrupted, is treated as a
                // denial and shows a toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImageUtils.saveImageToGallery(GifImageViewActivity.this,mImageUrl);
                } else {
                    String permissionName = getString(R.string.permission_display_storage);
                    UiUtil.showToast(getString(R.string.permission_denied, permissionName));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the drawable drops the view's reference to the loaded GIF once the screen is
        // gone.
        gifImageView.setImageDrawable(null);
    }
}
