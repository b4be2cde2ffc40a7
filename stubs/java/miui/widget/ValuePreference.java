// Stand-in for the system UI library's value preference: a Preference that shows a value text and
// an optional right-hand arrow in its widget area.
package miui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ValuePreference extends Preference {

    private static final String VALUE_TAG = "miui.widget.ValuePreference.value";
    private static final String ARROW_TAG = "miui.widget.ValuePreference.arrow";

    private CharSequence mValue;
    private int mRightArrowRes;

    public ValuePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValuePreference(Context context) {
        super(context);
    }

    public void setValue(CharSequence value) {
        if (!TextUtils.equals(mValue, value)) {
            mValue = value;
            notifyChanged();
        }
    }

    public void setValue(int resId) {
        setValue(getContext().getText(resId));
    }

    public CharSequence getValue() {
        return mValue;
    }

    /** Drawable resource shown right of the value; 0 shows none. */
    public void setRightArrowRes(int resId) {
        if (mRightArrowRes != resId) {
            mRightArrowRes = resId;
            notifyChanged();
        }
    }

    public int getRightArrowRes() {
        return mRightArrowRes;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (frame == null) {
            return;
        }
        TextView valueView = (TextView) frame.findViewWithTag(VALUE_TAG);
        if (valueView == null) {
            valueView = new TextView(getContext());
            valueView.setTag(VALUE_TAG);
            valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            frame.addView(valueView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        valueView.setText(mValue);
        valueView.setVisibility(TextUtils.isEmpty(mValue) ? View.GONE : View.VISIBLE);

        ImageView arrowView = (ImageView) frame.findViewWithTag(ARROW_TAG);
        Drawable arrow = mRightArrowRes != 0 ? getContext().getDrawable(mRightArrowRes) : null;
        if (arrow != null && arrowView == null) {
            arrowView = new ImageView(getContext());
            arrowView.setTag(ARROW_TAG);
            frame.addView(arrowView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (arrowView != null) {
            arrowView.setImageDrawable(arrow);
            arrowView.setVisibility(arrow == null ? View.GONE : View.VISIBLE);
        }
        frame.setVisibility(View.VISIBLE);
    }
}
