/*
 * Lets the user page through images, toggle which ones stay selected, and then returns the
 * selection to the caller. The list from the intent becomes the live selection, and a copy of it
 * becomes the fallback for cancel. The list's starting size fixes the denominator of the title. An
 * ImagePagerFragment displays the pages and calls back through the ItemCheckedController methods
 * to query and change the selection and to report the viewed position; registered DataSetObservers
 * are told after each change.
 */
package com.miui.miuibbs.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;

import com.miui.miuibbs.R;
import com.miui.miuibbs.ui.ImagePagerFragment;
import com.miui.miuibbs.ui.utility.ImageItem;
import com.miui.miuibbs.ui.utility.ItemCheckedController;
import com.miui.miuibbs.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends ActionModeActivity
        implements ItemCheckedController<ImageItem> {

    public static final String TAG = "PhotoViewActivity";

    private int mPosition;
    private ArrayList<ImageItem> mImageList;
    /**
     * The list as it came in, returned when the user cancels.
     */
    private ArrayList<ImageItem> mOriginList;
    /**
     * Fixed at creation, so the title keeps the original count while items are unchecked.
     */
    private int mOriginSize;
    private List<DataSetObserver> mCheckedSetObservers = new ArrayList<DataSetObserver>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initIntent();
        updateTitle(mPosition);
        setPositiveButton(R.string.done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PhotoViewActivity.this;
                if (mImageList.size() > 0) {
                    activity.setResult(RESULT_OK,
                            new Intent().putParcelableArrayListExtra("image_list", mImageList));
                } else {
                    activity.setResult(RESULT_CANCELED);
                }
                activity.finish();
            }
        });

        setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PhotoViewActivity.this;
                // Swapping in the copy made in initIntent means the finish override returns the
                // list as it arrived, which undoes any toggles.
                mImageList = mOriginList;
                activity.setResult(RESULT_CANCELED);
                activity.finish();
            }
        });
        showPagerView();
    }

    private void updateTitle(int position) {
        mPosition = position;
        // Evaluated left to right, position + 1 is added as numbers before the string is joined:
        // position 2 with mOriginSize 5 gives "3/5".
        setTitle(position + 1 + "/" + mOriginSize);
    }

    private void initIntent() {
        Intent tIntent = getIntent();
        if (null != tIntent) {
            mImageList = tIntent.getParcelableArrayListExtra("image_list");
            if (mImageList.size() == 0) finish();
            mPosition = tIntent.getIntExtra("image_position", 0);
            mOriginSize = mImageList.size();
            // This is a separate ArrayList, so adding or removing items in mImageList leaves the
            // copy untouched.
            mOriginList = new ArrayList<ImageItem>(mImageList);
        }
    }

    public void showPagerView() {
        ImagePagerFragment fragment =
                (ImagePagerFragment) getFragmentManager().findFragmentByTag(ImagePagerFragment.TAG);
        // A fragment already attached under the tag is reused; the controller is set on it either
        // way, so it calls back into this instance.
        if (null == fragment) {
            fragment = ImagePagerFragment.getInstance(mPosition);
        }
        fragment.setCheckedController(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(getContentPaneId(), fragment, ImagePagerFragment.TAG);
        transaction.addToBackStack(ImagePagerFragment.TAG).commitAllowingStateLoss();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int getContentPaneId() {
        return R.id.content_pane;
    }

    /**
     * Every exit ends here, so the caller always gets RESULT_OK with the current list; cancel has
     * put the incoming list back.
     */
    @Override
    public void finish() {
        Intent tIntent = new Intent();
        tIntent.putParcelableArrayListExtra("image_list", mImageList);
        setResult(RESULT_OK, tIntent);
        super.finish();
    }

    @Override
    public boolean isItemChecked(ImageItem object) {
        return mImageList.contains(object);
    }

    @Override
    public void onItemCheckedChange(ImageItem object, boolean checked) {
        if (checked && !mImageList.contains(object)) {
            // Over the limit, the method returns before notifying observers, so nothing is added
            // or reported.
            if (object.getSize() > 10) {
                UiUtil.showToast(getString(R.string.info_max_size, 10));
                return;
            } else {
                mImageList.add(object);
            }
        }
        if (!checked && mImageList.contains(object)) {
            mImageList.remove(object);
        }
        // Observers run on every call that gets this far, even when the state was already as
        // requested, such as checking an item that is already in the list.
        for (DataSetObserver observer : mCheckedSetObservers) {
            observer.onChanged();
        }
    }

    @Override
    public int getCheckedCount() {
        return mImageList.size();
    }

    @Override
    public void onItemViewed(int position) {
        updateTitle(position);
    }

    @Override
    public ArrayList<ImageItem> getCheckedItemList() {
        // Returns the live list, not a copy, so callers that modify it change the result passed
        // back at finish.
        return mImageList;
    }

    @Override
    public void addCheckedSetObserver(DataSetObserver observer) {
        mCheckedSetObservers.add(observer);
    }

    @Override
    public void removeCheckedSetObserver(DataSetObserver observer) {
        mCheckedSetObservers.remove(observer);
    }

}
