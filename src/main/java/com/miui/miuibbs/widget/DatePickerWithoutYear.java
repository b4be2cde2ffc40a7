/*
 * Shows a dialog with two wheel pickers, month and day, whose values are zero-based indices (0–11
 * and 0–30), and passes the one-based month and day to an OnDateChangedListener when OK is
 * pressed. initView builds both pickers from an initial Date, or from today when none is given.
 * The day picker's upper bound tracks DAYS for the current month. Scrolling the day wheel past its
 * end or start moves the month forward or back, and changing the month clamps the day to the new
 * month's last day.
 */
package com.miui.miuibbs.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.miui.miuibbs.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog to Select MONTH and DAY
 */
public class DatePickerWithoutYear extends AlertDialog implements NumberPicker.Formatter {

    /**
     * Offset between picker indices and the one-based month and day given to the listener; for
     * example, month index 0 becomes 1.
     */
    private static final int CALENDER_MONTH_AND_DAY_SHIFT = 1;

    /**
     * Two-digit labels where index i shows i + 1. Both pickers use them, so the month picker,
     * limited to 0–11, shows only the first twelve.
     */
    private static final String[] DAYS_OF_MONTH_31 = new String[]{"01", "02",
            "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13",
            "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24",
            "25", "26", "27", "28", "29", "30", "31"};

    /**
     * Highest zero-based day index for each month index, one less than that month's day count: 30
     * allows 31 days, February's 28 allows day 29, and April's 29 allows 30.
     */
    private static final int[] DAYS = new int[]{30, 28, 30, 29, 30, 29, 30,
            30, 29, 30, 29, 30};

    private NumberPicker mMonthSpinner;

    private NumberPicker mDaySpinner;

    private OnDateChangedListener mDateSetListener;

    private Date mDate;

    private DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both buttons share this listener, but only OK reports a date.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                int tMonth = mMonthSpinner.getValue() + CALENDER_MONTH_AND_DAY_SHIFT;
                int tDay = mDaySpinner.getValue() + CALENDER_MONTH_AND_DAY_SHIFT;
                if (mDateSetListener != null) {
                    mDateSetListener.onDateChanged(DatePickerWithoutYear.this, tMonth, tDay);
                }
            }
            // Either button dismisses the dialog, whether or not a listener is set.
            DatePickerWithoutYear.this.dismiss();
        }

    };

    public DatePickerWithoutYear(Context context) {

        super(context);
        initView();
    }

    public DatePickerWithoutYear(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected DatePickerWithoutYear(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    public DatePickerWithoutYear(Context context, int themeResId, Date initDate, OnDateChangedListener listener) {
        super(context, themeResId);
        mDateSetListener = listener;
        // Both fields must be set before initView runs, because it reads mDate. The other
        // constructors leave mDate null, so they start on today.
        mDate = initDate;
        initView();
    }

    public interface OnDateChangedListener {
        public void onDateChanged(DatePickerWithoutYear view, int month, int day);
    }

    private void initView() {
        Context themeContext = getContext();

        View view = LayoutInflater.from(themeContext).inflate(
                R.layout.date_picker_custom, null);

        setView(view);

        setButton(BUTTON_POSITIVE, themeContext.getString(android.R.string.ok), mClickListener);
        setButton(BUTTON_NEGATIVE, themeContext.getString(android.R.string.cancel), mClickListener);

        mMonthSpinner = (NumberPicker) view.findViewById(R.id.month);
        mDaySpinner = (NumberPicker) view.findViewById(R.id.day);

        if (mDate == null) {
            mDate = Calendar.getInstance().getTime();
        }
        // Date.getMonth is already zero-based, matching the month picker; getDate is one-based, so
        // the 15th becomes index 14.
        int tCurrentMonth = mDate.getMonth();
        int tCurrentDay = mDate.getDate() - 1;

        mMonthSpinner.setMinValue(0);
        mMonthSpinner.setMaxValue(11);
        mMonthSpinner.setDisplayedValues(DAYS_OF_MONTH_31);
        mMonthSpinner.setValue(tCurrentMonth);
        mMonthSpinner.setOnLongPressUpdateInterval(200);
        mMonthSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setMonthAndDayOnMonthChange(newVal);
            }
        });

        mDaySpinner.setMinValue(0);
        // The bound is set before setValue so that the initial day index lies within the current
        // month's range.
        mDaySpinner.setMaxValue(DAYS[tCurrentMonth]);
        mDaySpinner.setDisplayedValues(DAYS_OF_MONTH_31);
        mDaySpinner.setValue(tCurrentDay);
        mDaySpinner.setOnLongPressUpdateInterval(100);
        mDaySpinner.setFormatter(this);
        mDaySpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A jump to 0 from anything but 1 is taken as the wheel wrapping past the last day
                // (for example, 30 to 0 in January), so the month advances. A jump from 0 to
                // anything but 1 is taken as wrapping backward, so the month steps back.
                if (newVal == 0 && oldVal != 1) {
                    setMonthAndDayOnDayChange(1);
                } else if (oldVal == 0 && newVal != 1) {
                    setMonthAndDayOnDayChange(-1);
                }
            }
        });
    }

    /**
     * Called when Month changed
     */
    private void setMonthAndDayOnMonthChange(int newValue) {
        int tDay = mDaySpinner.getValue();
        // Clamp first: day index 30 (the 31st) moving to April, whose limit is 29, becomes the
        // 30th.
        if (DAYS[newValue] < tDay) {
            tDay = DAYS[newValue];
        }

        mDaySpinner.setMaxValue(DAYS[newValue]);
        mDaySpinner.setValue(tDay);
    }

    /**
     * Called when Day changed
     */
    private void setMonthAndDayOnDayChange(int add) {
        int tMonth = mMonthSpinner.getValue();
        if (add > 0) {
            // Moving forward from December wraps to January.
            if (tMonth != 11) {
                tMonth = tMonth + add;
            } else {
                tMonth = 0;
            }
            // NumberPicker.setValue does not fire the month picker's change listener, so the day
            // bound is updated here directly. The day stays at index 0, the first.
            mMonthSpinner.setValue(tMonth);

            mDaySpinner.setMaxValue(DAYS[tMonth]);
        } else {
            if (tMonth != 0) {
                tMonth += add;
            } else {
                // Stepping back from January wraps to December.
                tMonth = 11;
            }
            mMonthSpinner.setValue(tMonth);

            mDaySpinner.setMaxValue(DAYS[tMonth]);

            // A backward wrap lands on the last day of the new month; for example, January 1 goes
            // back to December 31 (index 30).
            int tDay = DAYS[tMonth];
            mDaySpinner.setValue(tDay);
        }
    }

    /**
     * Pads single-digit values to two digits: 7 becomes "07" and 12 stays "12".
     */
    @Override
    public String format(int value) {
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }
}
