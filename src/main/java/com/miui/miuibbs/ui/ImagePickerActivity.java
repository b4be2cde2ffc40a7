/*
 * Hosts the image picker: it keeps the list of checked images, enforces a count limit and a
 * per-image size limit, and notifies registered observers after each accepted change. It first
 * shows the gallery fragment and switches to the pager fragment when asked. The done button
 * returns the checked images' data strings as the "image_list" extra, or RESULT_CANCELED if none
 * are checked.
 */
package com.miui.miuibbs.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;

import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.ActionModeActivity;
import com.miui.miuibbs.ui.utility.ImageItem;
import com.miui.miuibbs.ui.utility.ItemCheckedController;
import com.miui.miuibbs.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends ActionModeActivity implements ItemCheckedController<ImageItem> {
    public static final String EXTRA_MAX_COUNT = "max_images";

    @Override
    public String getTag() {
        return TAG;
    }
    private static final String TAG = "ImagePickerActivity";
    public static final int MAX_SIZE = 10;
    public static final int MAX_COUNT = 9;

    /**
     * The single source of truth for selection, shared with fragments through getCheckedItemList.
     */
    private ArrayList<ImageItem> mCheckedItems = new ArrayList<ImageItem>();
    private List<DataSetObserver> mCheckedSetObservers = new ArrayList<DataSetObserver>();

    /**
     * Static, so it is shared by all instances and overwritten by each onCreate from the intent
     * extra, which falls back to MAX_COUNT (9).
     */
    private static int mMaxCount = MAX_COUNT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMaxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, MAX_COUNT);

        setPositiveButton(R.string.done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> dataList = new ArrayList<>();
                for (ImageItem item : mCheckedItems) {
                    dataList.add(item.getData());
                }

                // An empty selection is reported as a cancel, not as an empty list.
                if (dataList.size() > 0) {
                    setResult(RESULT_OK, new Intent().putStringArrayListExtra("image_list", dataList));
                } else {
                    setResult(RESULT_CANCELED);
                }

                finish();
            }
        });

        setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        showGalleryView();
    }

    private int showGalleryView() {
        Fragment f = getFragmentManager().findFragmentByTag(ImageGalleryFragment.TAG);
        if (f == null) {
            f = new ImageGalleryFragment();
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // An existing fragment is reused by tag. The replace is not added to the back stack, and
        // the commit id is returned.
        return ft.replace(getContentPaneId(), f, ImageGalleryFragment.TAG).commitAllowingStateLoss();
    }

    public void showPagerView() {
        Fragment f = getFragmentManager().findFragmentByTag(ImagePagerFragment.TAG);
        if (f == null) {
            f = new ImagePagerFragment();
        }
        ((ImagePagerFragment) f).setCheckedController(this);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(getContentPaneId(), f, ImagePagerFragment.TAG)
                .addToBackStack(ImagePagerFragment.TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean isItemChecked(ImageItem item) {
        // Matching relies on ImageItem's equals.
        return mCheckedItems.contains(item);
    }

    @Override
    public void onItemCheckedChange(ImageItem item, boolean checked) {
        // The count limit is checked before the size limit. For example, with a limit of 9 and 9
        // items checked, any further check shows the count toast, leaves the list unchanged and
        // notifies no observer. Unchecking is never refused.
        if (checked && mCheckedItems.size() == mMaxCount) { // 选中,但是已达到最大数量-->不选中并提示
            String tip = getString(R.string.info_max_count, mMaxCount);
            UiUtil.showToast(this, tip);
        } else if (checked && item.getSize() > MAX_SIZE) { // 单个图片大小不超过MAX_SIZE
            String tip = getString(R.string.info_max_size, MAX_SIZE);
            UiUtil.showToast(this, tip);
        } else { // 更改成功
            if (checked) {
                // Not tested for duplicates. The gallery only asks to check items whose checkbox
                // is hidden.
                mCheckedItems.add(item);
            } else {
                mCheckedItems.remove(item);
            }

            // Observers run only after an accepted change, and they run synchronously.
            for (DataSetObserver o : mCheckedSetObservers) {
                o.onChanged();
            }
        }
    }

    @Override
    public int getCheckedCount() {
        return mCheckedItems.size();
    }

    @Override
    public void onItemViewed(int position) {
        // The picker keeps its title while paging through the checked images.
    }


    @Override
    public ArrayList<ImageItem> getCheckedItemList() {
        // Returns the live list rather than a copy, so callers that change it change the picker's
        // selection.
        return mCheckedItems;
    }

    @Override
    public void addCheckedSetObserver(DataSetObserver o) {
        mCheckedSetObservers.add(o);
    }

    @Override
    public void removeCheckedSetObserver(DataSetObserver o) {
        mCheckedSetObservers.remove(o);
    }
}
