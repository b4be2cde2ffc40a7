/*
 * Lets the user pick images from the device's media store in a four-column grid and hands each tap
 * to the host activity, which owns the checked set. A loader queries JPEG and PNG images newest
 * first and fills the adapter. The activity decides whether a tap is accepted and notifies a
 * registered observer, which redraws the grid's check marks and updates the preview button's
 * label. The host activity must implement ItemCheckedController and must be an
 * ImagePickerActivity, because both are reached through casts.
 */
package com.miui.miuibbs.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.miui.miuibbs.R;
import com.miui.miuibbs.ui.utility.ImageItem;
import com.miui.miuibbs.ui.utility.ItemCheckedController;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.SqlCriteriaBuilder;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    public static final String TAG = ImageGalleryFragment.class.getSimpleName();

    /**
     * Loader id; onCreateLoader and onLoadFinished only act on this id.
     */
    private static final int LOADER_ALBUM_ALL = 0;

    private GalleryAdapter mAdapter;
    private ItemCheckedController<ImageItem> mCheckedController;
    private DataSetObserver mCheckedSetObserver;

    private GridView mGridView;
    private Button mButtonPreview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host activity does not implement ItemCheckedController.
        mCheckedController = (ItemCheckedController<ImageItem>) getActivity();
        mAdapter = new GalleryAdapter(getActivity());
        mCheckedSetObserver = new CheckedSetObserver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_gallery, container, false);
        mGridView = (GridView) rootView.findViewById(R.id.grid_view);
        mButtonPreview = (Button) rootView.findViewById(R.id.btn_preview);

        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(this);
        mButtonPreview.setOnClickListener(this);

        mGridView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.title_choose_image);

        // Started here rather than in onCreate so that getActivity() is available for the
        // CursorLoader and the adapter is already attached to the grid.
        getLoaderManager().initLoader(LOADER_ALBUM_ALL, null, mLoaderCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer is registered only between onStart and onStop, so checked-set changes made
        // while the fragment is stopped reach neither the grid nor the button.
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
        // Paired with recordPageEnd in onPause so that page time covers only the resumed period.
        MiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    /**
     * Runs after each accepted check change, so the checkbox overlays and the button count always
     * reflect the controller's list.
     */
    private class CheckedSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            mAdapter.notifyDataSetChanged();
            updateButtonPreview();
        }
    }

    private void updateButtonPreview() {
        // For example, 3 checked enables the button and appends the formatted count to the label,
        // while 0 disables it and shows the bare label.
        int count = mCheckedController.getCheckedCount();
        mButtonPreview.setEnabled(count > 0);

        String suffix = count > 0 ? getString(R.string.count, count) : "";
        mButtonPreview.setText(getString(R.string.button_preview) + suffix);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View checkBox = UiUtil.findById(view, R.id.checkbox);
        // The checkbox's visibility is the current checked state: a hidden box requests checking
        // and a shown box requests unchecking. The controller may refuse, leaving the view
        // unchanged.
        mCheckedController.onItemCheckedChange(mAdapter.getItem(position), !checkBox.isShown());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_preview:
                ((ImagePickerActivity) getActivity()).showPagerView();
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading pauses during a fling so that thumbnails are not fetched for rows that
        // scroll past, and resumes on idle or touch scroll.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            Glide.with(getActivity()).pauseRequests();
        } else {
            Glide.with(getActivity()).resumeRequests();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private static class GalleryAdapter extends ArrayAdapter<ImageItem> {
        /**
         * Same host activity as the fragment's controller, obtained from the adapter's context.
         */
        private final ItemCheckedController mImageController;
        private final int mItemMaxSize;

        public GalleryAdapter(Context context) {
            super(context, 0);
            mImageController = (ItemCheckedController) getContext();
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

            mItemMaxSize = dm.widthPixels / 4;  // 每个 item 宽 = 屏幕宽/4
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_image, parent, false);

            ImageItem item = getItem(position);

            ImageView image = UiUtil.findImageViewById(itemView, R.id.image);
            // Requests a thumbnail bounded to a quarter of the screen width in both dimensions.
            ImageUtils.loadImage(image, item.getData(), 0, mItemMaxSize, mItemMaxSize);

            // Recomputed on each bind because recycled views keep the previous item's visibility.
            UiUtil.findById(itemView, R.id.checkbox).setVisibility(
                    mImageController.isItemChecked(item) ? View.VISIBLE : View.GONE);

            return itemView;
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback =
            new LoaderManager.LoaderCallbacks<Cursor>() {

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    CursorLoader loader = null;
                    switch (id) {
                        case LOADER_ALBUM_ALL:
                            // The two placeholders take the MIME types from params in order.
                            String criteria = new SqlCriteriaBuilder()
                                    .where("_size>0")
                                    .andWhere("mime_type=?")
                                    .orWhere("mime_type=?")
                                    .build();

                            String[] params = new String[]{"image/jpeg", "image/png"};

                            loader = new CursorLoader(
                                    getActivity(),
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    null,
                                    criteria,
                                    params,
                                    MediaStore.Images.Media.DATE_ADDED + " DESC");
                            break;
                    }
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    List<ImageItem> imageItemList;
                    switch (loader.getId()) {
                        case LOADER_ALBUM_ALL:
                            // A null or empty cursor leaves the adapter's current contents
                            // unchanged.
                            if (data != null && data.moveToFirst()) {
                                imageItemList = new ArrayList<>();
                                do {
                                    try {
                                        ImageItem item = new ImageItem(data);
                                        imageItemList.add(item);
                                    } catch (Exception ignored) {

                                    }
                                } while (data.moveToNext());

                                // Cleared before adding so that a reload replaces the list instead
                                // of appending duplicates.
                                mAdapter.clear();
                                mAdapter.addAll(imageItemList);
                            }
                            break;
                    }

                    // Called on every load so that the button matches any items checked before the
                    // load finished.
                    updateButtonPreview();
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                }
            };
}
