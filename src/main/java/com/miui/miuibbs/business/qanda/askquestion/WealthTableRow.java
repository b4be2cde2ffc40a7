/*
 * Shows one horizontal row of reward amounts as TextViews. Each amount is labelled with a plus
 * sign and enabled only when it does not exceed the current wealth. setRowData inflates one
 * TextView per value, fills in text and tags, then hooks clicks that forward the view and its
 * tagged value to the registered listener. The wealth limit lives in a static field, so every row
 * shares it and it must be set before setRowData.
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

import java.util.ArrayList;
import java.util.List;

public class WealthTableRow extends LinearLayout {
	/**
	 * Static, so a value set through any row applies to every row filled afterwards.
	 */
	private static int sCurrentWealth = 0;

	private List<TextView> mTextViews = new ArrayList<>();
	private String mPrefix = "+";
	private int[] mValues;
	/**
	 * Number of TextViews built, equal to the length of the array passed to setRowData.
	 */
	public int mChildNum;
	private OnClickWealthTableItemListener mOnClickWealthTableItemListener;

	public WealthTableRow(Context context) {
		super(context);
	}

	public WealthTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentWealth(int currentWealth) {
		sCurrentWealth = currentWealth;
	}

	public void setRowData(int[] values) {
		// Null or empty input leaves the row unchanged.
		if (values == null || values.length == 0) {
			return;
		}
		mValues = values;
		mChildNum = mValues.length;
		// The views must exist before updateValues and initListener index into mTextViews.
		initView();
		updateValues();
		initListener();
	}

	private void initView() {
		// Full width and wrapped height; WealthTableLayout later adjusts these same params to add
		// a top margin.
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setOrientation(HORIZONTAL);
		removeAllViews();
		for (int i = 0; i < mChildNum; i++) {
			// Inflated without attaching, so the first TextView's margin can be adjusted before
			// addView.
			TextView tvValue = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.wealth_table_row, this, false);
			mTextViews.add(tvValue);
			if (i == 0) {
				// 因为 inflate 默认会给TextView margin，所以手动给 第一个TextView重置 leftMargin 为 0
				LayoutParams tLayoutParams = (LayoutParams) tvValue.getLayoutParams();
				tLayoutParams.leftMargin = 0;
				tvValue.setLayoutParams(tLayoutParams);
			}
			addView(tvValue);
		}
	}

	private void updateValues() {
		for (int i = 0; i < mChildNum; i++) {
			mTextViews.get(i).setText(mPrefix + mValues[i]);
			// The tag carries the plain number, without the prefix, to click listeners.
			mTextViews.get(i).setTag(String.valueOf(mValues[i]));
			// With a wealth of 30, amounts 5 to 30 are enabled and amounts of 40 or more are
			// disabled.
			if (mValues[i] <= sCurrentWealth) {
				mTextViews.get(i).setEnabled(true);
			} else {
				mTextViews.get(i).setEnabled(false);
			}
		}
	}

	private void initListener() {
		for (int i = 0; i < mChildNum; i++) {
			mTextViews.get(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks before a listener is set do nothing, and disabled amounts do not
					// reach onClick.
					if (mOnClickWealthTableItemListener != null) {
						mOnClickWealthTableItemListener.OnClickWealthTableItem(v , (String) v.getTag());
					}
				}
			});
		}
	}

	public void setOnClickWealthTableItemListener(OnClickWealthTableItemListener onClickWealthTableItemListener) {
		mOnClickWealthTableItemListener = onClickWealthTableItemListener;
	}

	public interface OnClickWealthTableItemListener {
		void OnClickWealthTableItem(View v, String rewardvalue);
	}

}
