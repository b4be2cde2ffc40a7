/*
 * Shows a swipeable pager of full-size images, titled "n/total", with a popup menu that saves the
 * current image or decodes a QR code in it. onCreate turns the intent's image list into URLs once.
 * The pager adapter builds each page from that list, and the page-change listener keeps the
 * position field in step, so the title and the menu actions refer to the page on screen. Each page
 * shows a progress bar until Glide delivers the image, then attaches PhotoView zooming to it.
 */
package com.miui.miuibbs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.ImageUrl;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.widget.ActionMenu;
import com.miui.miuibbs.widget.TitleActionBar;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * This activity contains logic for image view activity.
 */
public class ImageViewActivity extends AppCompatBaseActivity
		implements ViewPager.OnPageChangeListener {
	public static final String TAG = "ImageViewActivity";

	/**
	 * Index into mImageList of the page on screen; written only by updatePosition and read by the
	 * menu actions.
	 */
	private int position;
	private ViewPager mViewPager;
	private ArrayList<String> mImageList;

	/**
	 * Tapping the action-bar image opens the popup menu that onCreate sets up with
	 * mActionCallBack.
	 */
	private View.OnClickListener actionBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			getTitleActionBar().showActionMenu();
		}
	};

	private ActionMenu.PopupMenuCallBack mActionCallBack = new ActionMenu.PopupMenuCallBack() {

		@Override
		public void onCreatePopupMenu(PopupMenu popupMenu) {
			popupMenu.getMenuInflater().inflate(R.menu.image_menu,
					popupMenu.getMenu());
		}

		@Override
		public void onPreparePopupMenu(PopupMenu popupMenu) {
		}

		@Override
		public boolean onPopupItemSelected(MenuItem menuItem) {
			switch (menuItem.getItemId()) {
			case R.id.save:
				// Acts on the selected page through the position field, which onPageSelected keeps
				// current.
				ImageUtils.saveImageToGallery(ImageViewActivity.this,
						mImageList.get(position));
				break;
			case R.id.qrcode:
				ImageUtils.decodeQRcode(ImageViewActivity.this,
						mImageList.get(position));
				break;
			default:
				break;
			}
			return false;
		}
	};

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);

		TitleActionBar actionBar = getTitleActionBar();
		actionBar.setImageAction(R.drawable.action_bar_menu_bg);
		actionBar.setOnActionClickListener(actionBarListener);
		actionBar.initActionMenu(mActionCallBack);

		Intent intent = getIntent();
		// "image_list" is required: getCount and updatePosition read its size. "image_position"
		// defaults to 0 and must lie within the list. It holds ImageUrl parcelables
		// (ActionUtil.viewImageList); each page shows the image's big URL.
		mImageList = new ArrayList<String>();
		for (ImageUrl image : intent.<ImageUrl>getParcelableArrayListExtra("image_list")) {
			mImageList.add(image.getBigImageUrl());
		}
		position = intent.getIntExtra("image_position", 0);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

		mViewPager.setAdapter(new ViewPagerAdapter());
		// The listener is added only after the start page is selected, so no onPageSelected call
		// comes for it, and updatePosition is called directly below to set the title and position.
		mViewPager.setCurrentItem(position);
		mViewPager.addOnPageChangeListener(this);

		updatePosition(position);
	}

	private void updatePosition(int position) {
		this.position = position;
		// The title is 1-based: position 0 in a list of 5 images shows "1/5".
		setTitle(position + 1 + "/" + mImageList.size());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		updatePosition(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String imageUrl = mImageList.get(position);

			// Inflated without a parent; container.addView below attaches it, and destroyItem
			// removes the same view.
			final ViewGroup layout = (ViewGroup) LayoutInflater.from(
					ImageViewActivity.this).inflate(R.layout.image_layout, null);
			final ImageView imageView = (ImageView) layout
					.findViewById(R.id.image_view);
			final ProgressBar progressBar = (ProgressBar) layout
					.findViewById(android.R.id.progress);

			ImageUtils.loadLimitImage(imageView, imageUrl, new RequestListener<String, GlideDrawable>() {
				@Override
				public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
					// Returning false leaves the failure to Glide's normal handling; the progress
					// bar stays visible because only onResourceReady hides it.
					return false;
				}

				@Override
				public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					progressBar.setVisibility(View.GONE);
					// Enable zooming once the image is shown
					PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
					// update makes the attacher recompute its zoom state for the image now in the
					// view.
					attacher.update();
					// Returning false lets Glide still deliver the drawable to the target as
					// usual.
					return false;
				}
			});

			container.addView(layout);
			return layout;
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own views, since instantiateItem returns the layout it
			// added.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added for this position.
			container.removeView((ViewGroup) object);
		}
	}

}
