/*
 * ArrayAdapter of GridEntry items that pads the list with GridEntry.EMPTY so the last row of the
 * grid is full. Subclass views call handleEntry to hide padding cells and pick a left or right
 * background by column. setNumColumns must be called with a positive count before fillGrid,
 * fillAll or handleEntry, since a zero count makes the % operator throw ArithmeticException.
 */
package com.miui.miuibbs.utility;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.UiUtil;

import java.util.Collection;

public class GridAdapter extends ArrayAdapter<GridEntry> {

    private int mNumColumns;

    public GridAdapter(Context context, int res) {
        super(context, res);
    }

    public void setNumColumns(int numColumns) {
        this.mNumColumns = numColumns;
    }

    /**
     * Appends EMPTY entries until the count is a multiple of the column count. Example: 7 items
     * and 3 columns give remainder 1, so 2 entries are added, for 9. Calling it again adds
     * nothing.
     */
    public void fillGrid() {
        int count = getCount();
        int remainder = count % mNumColumns;
        if (remainder != 0) {
            for (int i = remainder; i < mNumColumns; i++) {
                add(GridEntry.EMPTY);
            }
        }
    }

    /**
     * Replaces the contents and pads in one step; calling addAll directly would leave the last row
     * unpadded.
     */
    public void fillAll(Collection<GridEntry> collection) {
        clear();
        addAll(collection);
        fillGrid();
    }

    /**
     * Returns true for padding cells, whose children are hidden. The last column gets the right
     * background: with 3 columns, position 5 gives 5 % 3 = 2, so it is right; position 4 gives 1,
     * so it is left.
     */
    protected boolean handleEntry(ViewGroup container, int position) {
        boolean empty = getItem(position) == GridEntry.EMPTY;
        if (empty) {
            UiUtil.hideChildView(container);
            container.setBackgroundResource(
                    position % mNumColumns == mNumColumns - 1 ?
                            R.drawable.grid_item_right_bg_normal
                            : R.drawable.grid_item_left_bg_normal
            );
        } else {
            UiUtil.showChildView(container);
            container.setBackgroundResource(
                    position % mNumColumns == mNumColumns - 1 ?
                            R.drawable.grid_item_right_bg
                            : R.drawable.grid_item_left_bg
            );
        }
        return empty;
    }
}
