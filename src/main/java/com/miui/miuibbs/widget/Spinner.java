/*
 * Replaces a drop-down with a tappable text label that opens a bottom-anchored dialog listing an
 * ArrayAdapter's rows. setAdapter binds the adapter to the dialog's ListView and registers a
 * DataSetObserver that keeps the label in step with the data. A tap on this view shows the dialog;
 * a tap on a row goes through setSelection, closes the dialog and then notifies the listener.
 * mSelectedPosition is shared by the label, the list's checked row and getSelectedItem, and
 * adapter rows must be TextViews because the label copies their text.
 */
package com.miui.miuibbs.widget;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.UiUtil;

/**用来取代默认的Spinner*/
public class Spinner extends FrameLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private TextView mSpinnerView;
    private Dialog mSpinnerDialog;
    private ListView mSpinnerListView;
    private ArrayAdapter mAdapter;
    /**
     * Index into mAdapter of the current choice; it starts at 0 and is kept across setAdapter, so
     * a new adapter is read at the old index.
     */
    private int mSelectedPosition;
    private DataSetObserver mDataSetObserver;
    private AdapterView.OnItemSelectedListener mListener;

    public Spinner(Context context) {
        super(context);
        init();
    }

    /**
     * Shared by all three constructors: inflates the label layout into this view and builds the
     * dialog once, so each Spinner reuses one dialog on every tap.
     */
    private void init() {
        View spinner = LayoutInflater.from(getContext()).inflate(R.layout.bbs_spinner, this);
        mSpinnerView = UiUtil.findTextViewById(spinner, R.id.bbs_spinner_view);
        mSpinnerView.setGravity(Gravity.CENTER_VERTICAL);

        mSpinnerDialog = new Dialog(getContext(), R.style.Dialog);
        // A window feature has to be requested before setContentView below, or the dialog throws.
        mSpinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.bbs_spinner_list, null);
        Window window = mSpinnerDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.AlertDialogStyle);
        int pad = (int) getResources().getDimension(R.dimen.dialog_padding);
        window.getDecorView().setPadding(pad, pad, pad, pad);
        // Full width and content height, with the decor padding set above as the margin around the
        // list.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        mSpinnerDialog.setContentView(v);
        mSpinnerListView = (ListView) UiUtil.findViewById(v, R.id.bbs_spinner_listview);
        // Single choice lets setItemChecked mark the chosen row in the open list.
        mSpinnerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mSpinnerListView.setFooterDividersEnabled(false);

        this.setOnClickListener(this);
        mSpinnerListView.setOnItemClickListener(this);
        mSelectedPosition = 0;

        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // An empty or missing adapter leaves the label as it was.
                if (mAdapter == null || mAdapter.getCount() == 0) return;
                // A choice past the new rows' end falls back to the first row, as if none was made.
                if (mSelectedPosition >= mAdapter.getCount()) {
                    mSelectedPosition = 0;
                }
                // Builds a fresh row view only to read its text; the cast fails unless rows are
                // TextViews.
                TextView v = (TextView) mAdapter.getView(mSelectedPosition, null, mSpinnerListView);
                mSpinnerView.setText(v.getText());
            }

            @Override
            public void onInvalidated() {
                mSpinnerView.setText(null);
            }
        };
    }

    public Spinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Moves the observer from any previous adapter to the new one, so changes in the old data no
     * longer reach the label. The label is not refreshed here; it changes on the adapter's next
     * notifyDataSetChanged or on a setSelection call.
     */
    public void setAdapter(ArrayAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataSetObserver);
        mSpinnerListView.setAdapter(mAdapter);
    }

    public Object getSelectedItem() {
        return mAdapter.getItem(mSelectedPosition);
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    /**
     * Out-of-range positions and a missing adapter are ignored. The old row is unchecked before
     * the new one is checked, so only one row shows as chosen. No listener is notified, so calls
     * from code stay silent. Example: with 3 rows, setSelection(3) returns unchanged, while
     * setSelection(2) checks row 2 and shows its text.
     */
    public void setSelection(int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        mSpinnerListView.setItemChecked(mSelectedPosition, false);
        mSpinnerListView.setItemChecked(position, true);
        mSelectedPosition = position;
        TextView v = (TextView) mAdapter.getView(mSelectedPosition, null, mSpinnerListView);
        mSpinnerView.setText(v.getText());
    }

    @Override
    public void onClick(View v) {
        mSpinnerDialog.show();
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
        mListener = l;
    }

    /**
     * The parent and view handed to the listener come from the dialog's ListView, not from this
     * Spinner. The selection is applied and the dialog dismissed before the listener runs, so
     * getSelectedItemPosition already returns position inside the callback.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setSelection(position);
        mSpinnerDialog.dismiss();
        if (mListener != null) {
            mListener.onItemSelected(parent, view, position, id);
        }
    }

    /**
     * The value is taken as scale-independent pixels.
     */
    public void setTextSizeInsp(int insp) {
        mSpinnerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, insp);
    }

    /**
     * Takes a color resource id, not a color value.
     */
    public void setTextColor(int id) {
        mSpinnerView.setTextColor(getResources().getColor(id));
    }
}
