package com.miui.miuibbs.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.miui.miuibbs.R;

/**
 * A preference row with an optional label, content, message, right arrow and dividers. By default
 * only the arrow and the top divider are shown.
 */
public class LabelPreference extends Preference {

	/**
	 * Arrow that indicates user can click the item
	 */
	private View mRightArrow;

	/**
	 * label of the preference
	 */
	private View mLabel;

	/**
	 * the display value of the preference
	 */
	private TextView mContent;

	/**
	 * the message view of the preference
	 */
	private TextView mMessage;

	private String mValue;

	private String mMessageValue;

	private boolean mShowLabel;

	private boolean mShowContent;

	private boolean mShowArrow = true;

	private boolean mShowMessage;

	private View vDividerTop;
	private boolean mShowDividerTop = true;
	private View vDividerBottom;

	private boolean mShowDividerBottom;

	public LabelPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LabelPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.labelPreferenceStyle);
	}

	public LabelPreference(Context context) {
		this(context, null);
	}

	/**
	 * Set the preference show/hide the label of preference
	 * 
	 * @param show
	 *            true to show it
	 */
	public void showLabel(boolean show) {
		// Each setter calls notifyChanged so the row is bound again with the new value.
		mShowLabel = show;
		notifyChanged();
	}

	/**
	 * Set the preference show/hide the arrow of the preference
	 * 
	 * @param showArrow
	 *            true to show it
	 */
	public void showArrow(boolean showArrow) {
		mShowArrow = showArrow;
		notifyChanged();
	}

	public void showContent(boolean show) {
		mShowContent = show;
		notifyChanged();
	}

	/**
	 * Setting null leaves the content view's existing text.
	 */
	public void setContent(String content) {
		mValue = content;
		notifyChanged();
	}

	/**
	 * Set the preference show/hide the message of the preference
	 * 
	 * @param showMessage
	 *            true to show it
	 */
	public void showMessage(boolean showMessage) {
		mShowMessage = showMessage;
		notifyChanged();
	}

	/**
	 * Set the message of the preference
	 * 
	 * @param message
	 *            the item value
	 */
	public void setMessage(String message) {
		mMessageValue = message;
		notifyChanged();
	}

	/**
	 * set isVisible top divider
	 * */
	public void setDividerTopVisible(boolean isVisible) {
		mShowDividerTop = isVisible;
		notifyChanged();
	}

	/**
	 * set isVisible bottom divider
	 * */
	public void setDividerBottomVisible(boolean isVisible) {
		mShowDividerBottom = isVisible;
		notifyChanged();
	}

	/**
	 * The layout must contain the label, arrow, content and divider ids, because these lookups are
	 * used without a null check.
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		mLabel = view.findViewById(R.id.message_label);
		mRightArrow = view.findViewById(R.id.arrow_right);
		mContent = (TextView) view.findViewById(R.id.content);
		mMessage = (TextView) view.findViewById(android.R.id.message);

		mMessage.setVisibility(mShowMessage ? View.VISIBLE : View.GONE);
		mLabel.setVisibility(mShowLabel ? View.VISIBLE : View.GONE);
		mContent.setVisibility(mShowContent ? View.VISIBLE : View.GONE);
		mRightArrow.setVisibility(mShowArrow ? View.VISIBLE : View.GONE);

		// With no value set, the content view keeps whatever text it already has.
		if (mValue != null) {
			mContent.setText(mValue);
		}

		if (mMessage != null) {
			mMessage.setText(mMessageValue);
		}

		vDividerTop = view.findViewById(R.id.v_divider_top);
		vDividerTop.setVisibility(mShowDividerTop ? View.VISIBLE : View.GONE);

		vDividerBottom = view.findViewById(R.id.v_divider_bottom);
		vDividerBottom.setVisibility(mShowDividerBottom ? View.VISIBLE : View.GONE);
	}
}
