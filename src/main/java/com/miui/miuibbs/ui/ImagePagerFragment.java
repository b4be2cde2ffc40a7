/*
 * Shows the images that are currently checked in a shared ItemCheckedController as a swipeable
 * pager, with a checkbox to untick or retick each one. The controller must be passed in through
 * setCheckedController before onActivityCreated, which copies its checked list so the pages stay
 * fixed while the user unticks items. Swiping reports the viewed index to the controller and syncs
 * the checkbox, and clicking the checkbox sends the new state back. Between onStart and onStop an
 * observer refreshes the count hint whenever the controller reports a change.
 */
package com.miui.miuibbs.ui;

import android.app.Fragment;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.miui.miuibbs.R;
import com.miui.miuibbs.ui.utility.ImageItem;
import com.miui.miuibbs.ui.utility.ItemCheckedController;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.widget.HackViewPager;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePagerFragment extends Fragment implements ViewPager.OnPageChangeListener,View.OnClickListener {
    private static final String KEY_CURRENT_POSITION = "image_position";
    public static final String TAG = ImagePagerFragment.class.getSimpleName();

    /*
    * 将当前位置保存在Bundle中
    * */
    public static ImagePagerFragment getInstance(int currentPosition) {
        // The start page goes into the arguments, and onCreate reads it back only when there is no
        // saved state.
        ImagePagerFragment tFragment = new ImagePagerFragment();
        Bundle tBundle = new Bundle();
        tBundle.putInt(KEY_CURRENT_POSITION, currentPosition);
        tFragment.setArguments(tBundle);
        return tFragment;
    }
    public class ViewPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are indexed into the copied list rather than the live checked set, so an
            // unticked image keeps its page and the page count does not shrink.
            String imageUrl = mInitImagesList.get(position).getData();
            // The page is inflated without a parent and then added to the container by hand, and
            // the same view is returned as the key that isViewFromObject matches.
            ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.image_layout, null);
            final ImageView ivImage = (ImageView) view.findViewById(R.id.image_view);
            final ProgressBar pbProgress = (ProgressBar) view.findViewById(android.R.id.progress);
            TextView orignShow = (TextView) view.findViewById(R.id.show_ori_image);
            orignShow.setVisibility(View.GONE);
            ImageUtils.loadLimitImage(ivImage, imageUrl, new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false lets Glide handle the failure as usual, and the progress bar
                    // stays visible because only the success path hides it.
                    return false;
                }
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    pbProgress.setVisibility(View.GONE);
                    // Zoom is attached only once the drawable is ready, and update() makes the
                    // attacher measure the image that was just set.
                    PhotoViewAttacher attacher = new PhotoViewAttacher(ivImage);
                    attacher.update();
                    return false;
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return mInitImagesList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This is an identity check, because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ViewGroup) object);
        }
    }

    private HackViewPager mViewPager;
    private CheckBox mCheckBoxChoose;
    private int mCurrentPosition;
    private ViewPagerAdapter mAdapter;
    private TextView mTextHint;

    /*
    * 已选择的图片
    * */
    private ArrayList<ImageItem> mInitImagesList;
    private ItemCheckedController<ImageItem> mCheckedController;
    private DataSetObserver mCheckedSetObserver;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_POSITION, mCurrentPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, and if neither exists the position keeps
        // its default of 0.
        if(savedInstanceState == null){
            if(getArguments() != null){
                mCurrentPosition = getArguments().getInt(KEY_CURRENT_POSITION);
            }
        }else {
            mCurrentPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION);
        }
        mAdapter = new ViewPagerAdapter();
        mCheckedSetObserver = new CheckedSetObserver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_pager,container,false);
        mViewPager = (HackViewPager) rootView.findViewById(R.id.view_pager);
        mCheckBoxChoose = (CheckBox) rootView.findViewById(R.id.checkbox);
        mTextHint = (TextView) rootView.findViewById(R.id.text_hint);
        mViewPager.addOnPageChangeListener(this);
        mCheckBoxChoose.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*
        * 注意，必须在复制list之前判断mCheckedController != null，否则就有可能没调用
        * setCheckedController就调用onActivityCreated而找不到图片
        * */
        if(mCheckedController==null){
            throw new RuntimeException("you must set a ItemCheckedController for ImagePagerFragment!");
        }
        // The list is copied so that later check changes in the controller cannot change the
        // adapter's data behind the pager.
        mInitImagesList = new ArrayList<ImageItem>(mCheckedController.getCheckedItemList());
        mViewPager.setAdapter(mAdapter);
        // The adapter is set first so that the stored position refers to real pages.
        mViewPager.setCurrentItem(mCurrentPosition);
        updateByDataSet();
        // Every item in the copy came from the checked list, so the box starts ticked.
        mCheckBoxChoose.setChecked(true);
    }

    private void updateByDataSet() {
        Resources tRes = getResources();
        int tCheckCount = mCheckedController.getCheckedCount();
        // The count both selects the plural form and fills in the format argument, so a count of 3
        // gives the plural form for 3 with the number 3 in it.
        String tChooseHint = tRes.getQuantityString(R.plurals.choose_hint,tCheckCount,tCheckCount);
        mTextHint.setText(tChooseHint);
        UiUtil.setMiuiStatusBarLightMode(getActivity().getWindow(),true);
    }
    @Override
    public void onStart() {
        super.onStart();
        // The observer is registered only while the fragment is started, and the matching removal
        // in onStop stops the controller from calling back into a stopped fragment.
        mCheckedController.addCheckedSetObserver(mCheckedSetObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        mCheckedController.removeCheckedSetObserver(mCheckedSetObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        BBSMiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        BBSMiStatInterface.recordPageEnd();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
    /*
    * 当移动了该Viewpager之后，更新mCheckedController的状态
    * */
    @Override
    public void onPageSelected(int position) {
        updateByPosition(position);
    }

    private void updateByPosition(int position) {
        // The controller is given the page index within the copied list, not the item itself.
        mCheckedController.onItemViewed(position);
        // The checkbox is synced only when the current page is within the copied list.
        if(mViewPager.getCurrentItem() < mInitImagesList.size()){
            mCheckBoxChoose.setChecked(mCheckedController.isItemChecked(mInitImagesList.get(mViewPager.getCurrentItem())));
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.checkbox:
                // The checkbox has already toggled when the click arrives, so isChecked() gives
                // the new state, and the image keeps its page even after it is unticked.
                mCheckedController.onItemCheckedChange(mInitImagesList.get(mViewPager.getCurrentItem()),mCheckBoxChoose.isChecked());
                break;
        }
    }
    /**
     * This must be called before onActivityCreated, or that method throws a RuntimeException.
     */
    public void setCheckedController(ItemCheckedController<ImageItem> mCheckedController) {
        this.mCheckedController = mCheckedController;
    }
    private class CheckedSetObserver extends DataSetObserver{

        @Override
        public void onChanged() {
            // This runs on every change the controller reports, including changes made by this
            // pager's own checkbox, and it refreshes the count hint.
            updateByDataSet();
        }
    }
}
