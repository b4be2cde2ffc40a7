/*
 * Builds a grid of selectable reward amounts under a current-wealth label. setData splits the
 * value array into rows of four, each row a WealthTableRow added to the inflated container.
 * setOnClickWealthTableItemListener then wraps every row's clicks so that at most one amount stays
 * selected. Call setCurrentWealth before setData, because rows decide which amounts are enabled
 * from the wealth value at the time they are filled. Call setData before attaching the listener,
 * which only reaches rows that already exist.
 */
package com.miui.miuibbs.business.qanda.askquestion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;

public class WealthTableLayout extends LinearLayout {

	private static final int ROW_NUM = 4; // 每行条目数
	
	/**
	 * Passed to setData, these eight amounts would fill exactly two rows of four.
	 */
	public static final int[] DEFAULT_VALUES = new int[] { 5, 10, 20, 30, 40, 50, 70, 100 };

	/**
	 * Read by updateValues when the first row is built; changing it later does not refresh rows
	 * already shown.
	 */
	private int mCurrentWealth = 0;

	private LinearLayout llWealthTableContainer;
	private TextView tvCurrentWealth;
	private int[] mValues;
	private int mRows;
	private WealthTableRow[] mWealthTableRows;

	public WealthTableLayout(Context context) {
		super(context);
		initView();
	}

	public WealthTableLayout(Context context,AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		// Inflates with this view as the root, so the layout's views become children of this
		// LinearLayout.
		View tView = LayoutInflater.from(getContext()).inflate(R.layout.wealth_table_layout, this);
		llWealthTableContainer = (LinearLayout) tView.findViewById(R.id.llWealthTableContainer);
		tvCurrentWealth = (TextView) tView.findViewById(R.id.tvCurrentWealth);

	}

	public void setData(int[] values) {
		if (values == null || values.length == 0) {
			return;
		}
		mValues = values;
		// Ceiling division: 8 values give 2 rows, while 9 values give 9 % 4 = 1, so 9 / 4 + 1 = 3
		// rows, the last holding one value.
		mRows = mValues.length % ROW_NUM == 0 ? mValues.length / ROW_NUM : mValues.length / ROW_NUM + 1;
		mWealthTableRows = new WealthTableRow[mRows];
		updateValues();
	}

	public void setOnClickWealthTableItemListener(final WealthTableRow.OnClickWealthTableItemListener onClickWealthTableItemListener) {
		// Before setData has run there are no rows, so the listener is silently dropped.
		if (mWealthTableRows == null || mWealthTableRows.length == 0) {
			return;
		}
		for (int i = 0; i < mWealthTableRows.length; i++) {
			mWealthTableRows[i].setOnClickWealthTableItemListener(new WealthTableRow.OnClickWealthTableItemListener() {
				@Override
				public void OnClickWealthTableItem(View v, String rewardvalue) {
					// Computed before the reset below also clears the clicked view, so tapping an
					// already selected amount deselects it.
					boolean tStatusNow = !v.isSelected();
					// Deselects every TextView in this layout, so at most one amount ends up
					// selected.
					getViewGroupChild(WealthTableLayout.this);
					v.setSelected(tStatusNow);
					if (onClickWealthTableItemListener != null) {
						// A deselection reports "0" instead of the amount.
						onClickWealthTableItemListener.OnClickWealthTableItem(v, tStatusNow? rewardvalue : "0");
					}
				}
			});
		}
	}

	/**
	 * 取消所有view 的状态
	 */
	private void getViewGroupChild(ViewGroup viewGroup) {
		// Walks the tree depth-first and clears every TextView it finds, the current-wealth label
		// included.
		int tCount = viewGroup.getChildCount();
		for (int i = 0; i < tCount; i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof ViewGroup) {
				getViewGroupChild((ViewGroup) view);
			} else if (view instanceof TextView) {
				view.setSelected(false);
			}
		}
	}

	private void updateValues() {
		WealthTableRow tWealthTableRow = new WealthTableRow(getContext());
		llWealthTableContainer.addView(tWealthTableRow);
		// Row 0 stores the wealth in a static field that every row reads, so it must be set before
		// this row's setRowData; later rows reuse the same value.
		tWealthTableRow.setCurrentWealth(mCurrentWealth);
		// The first row takes indexes 0 up to min(length, 4), for example 0..3 for eight values or
		// 0..1 for two.
		tWealthTableRow.setRowData(getRowData(0, getMinValue(mValues.length, ROW_NUM)));
		mWealthTableRows[0] = tWealthTableRow;
		
		if (mRows == 1) {
			return;
		}
		
		for (int i = 1; i < mRows; i++) {
			WealthTableRow tWealthTableRowHasMarginTop = new WealthTableRow(getContext());
			llWealthTableContainer.addView(tWealthTableRowHasMarginTop);
			int tStart = i * ROW_NUM;
			// For nine values, row 2 spans 8 to min(9, 12) = 9, which is a single value.
			int tEnd = getMinValue(mValues.length, (i + 1) * ROW_NUM);
			tWealthTableRowHasMarginTop.setRowData(getRowData(tStart, tEnd));
			// These are the LinearLayout.LayoutParams that the row set for itself in setRowData,
			// so the cast holds.
			LayoutParams tLayoutParams = (LayoutParams) tWealthTableRowHasMarginTop.getLayoutParams();
			// A top margin, in pixels, separates each row after the first.
			tLayoutParams.setMargins(0, 14, 0, 0);
			tWealthTableRowHasMarginTop.setLayoutParams(tLayoutParams);
			mWealthTableRows[i] = tWealthTableRowHasMarginTop;
		}

	}

	public void setCurrentWealth(int currentWealth) {
		mCurrentWealth = currentWealth;
		// Only the label is refreshed; rows keep the enabled states computed when they were built.
		tvCurrentWealth.setText(String.format(getResources().getString(R.string.wealth_value), String.valueOf(mCurrentWealth)));
	}

	private int[] getRowData(int startIndex, int endIndex) {
		int[] tRowData;
		// Callers clamp endIndex with getMinValue, so this branch copies from startIndex to the
		// end of the array.
		if (endIndex > mValues.length) {
			tRowData = new int[mValues.length - startIndex];
			for (int i = startIndex; i < mValues.length; i++) {
				tRowData[i - startIndex] = mValues[i];
			}
		} else {
			tRowData = new int[endIndex - startIndex];
			for (int i = startIndex; i < endIndex; i++) {
				tRowData[i - startIndex] = mValues[i];
			}
		}
		return tRowData;
	}

	private int getMinValue(int value1, int value2) {
		return value1 >= value2 ? value2 : value1;
	}

}
