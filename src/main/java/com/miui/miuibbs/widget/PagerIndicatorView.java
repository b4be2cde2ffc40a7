/*
 * A row of tab buttons for a pager. init inflates a three- or four-button layout chosen by a
 * styled attribute, collects the buttons from its container and gives each a click listener that
 * holds its index. Clicks forward that index to the OnItemSelectListener. setTitles labels the
 * buttons and setSelectItem marks one as activated; neither method notifies the listener, so the
 * host keeps selection and pager in step.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.miui.miuibbs.R;

public class PagerIndicatorView extends RelativeLayout {

    private Button[]         itemViews;
    private ViewGroup        rootView;
    private String[]         mTitles;
    private OnItemSelectListener mListener;

    public PagerIndicatorView(Context context) {
        this(context, null);
    }
    
    public PagerIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public PagerIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.PagerIndicatorView);
        // Attribute index 0 selects the layout; when it is absent the four-button layout is used.
        int type = ta.getInteger(0, 4);
        switch(type){
        case 4:
            inflate(context, R.layout.quadruple_pager_title, this);
            break;
        case 3:
            inflate(context, R.layout.triple_pager_title, this);
            break;
        }
        
        rootView = (ViewGroup) findViewById(R.id.container);
        // The array is sized from the container's children, so its length sets the valid indices
        // for setTitles and setSelectItem.
        itemViews = new Button[rootView.getChildCount()];
        for (int index = 0; index < rootView.getChildCount(); index++) {
            // Every child of the container must be a Button for this cast to hold.
            itemViews[index] = (Button) rootView.getChildAt(index);
            itemViews[index].setOnClickListener(new OnItemClickListener(index));
        }
    }

    public void setListener(OnItemSelectListener listener) {
        mListener = listener;
    }
    
    public void setTitles(String[] titles) {
        mTitles = titles;
        // Titles beyond the button count are ignored; if there are fewer titles, the remaining
        // buttons keep their text.
        for (int index = 0; index < titles.length; index++) {
            if(index >= 0 && index < itemViews.length)
                itemViews[index].setText(titles[index]);
        }
    }
    
    public void setSelectItem(int index) {
        // An out-of-range index returns early and leaves the current highlight unchanged.
        if(!(index >= 0 && index < itemViews.length)){
            return;
        }
        for (int i=0; i < itemViews.length; i++) {
            // Exactly one button ends up activated, and all others are cleared.
            itemViews[i].setActivated(index == i);
        }
    }

    public interface OnItemSelectListener {
        void onSelected(View v, int position);
    }

    class OnItemClickListener implements View.OnClickListener {
        
        /**
         * The button's position, fixed when init creates the listener.
         */
        private int sIndex;
        
        public OnItemClickListener(int index) {
            sIndex = index;
        }
        
        @Override
        public void onClick(View v) {
            // With no listener set, clicks do nothing.
            if(mListener != null)
                mListener.onSelected(v, sIndex);
        }

    }

}
