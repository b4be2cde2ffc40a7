/*
 * A compound view showing a titled group of hot search words in a HorizontalFallWaterLayout, each
 * word given a background from a set of four colour pairs that repeats by position. Unlike the
 * topic view, it does not handle item taps itself: callers register a listener through
 * setOnItemClickListener and can map the position to a word through getHotWordAdapter. Data
 * arrives through updateHotWord, which ignores null or empty arrays.
 */
package com.miui.miuibbs.search.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.utility.ShapeBuilder;
import com.miui.miuibbs.widget.HorizontalFallWaterLayout;
import com.miui.miuibbs.widget.SimpleAdapter;
import com.miui.miuibbs.widget.SimpleListView;

public class HotWordView extends FrameLayout {
    private SearchTitleView mWordTitleView;
    private HorizontalFallWaterLayout mWordLayout;
    private HotWordAdapter mHotWordAdapter;

    /**
     * Every constructor reaches init through the three-argument one, so the fields are always set
     * after construction.
     */
    public HotWordView(Context context) {
        this(context, null);
    }

    public HotWordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotWordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.hot_word_view, this);
        mWordTitleView = (SearchTitleView) root.findViewById(R.id.search_recommend_word_title);
        mWordTitleView.setTitle(R.string.hot_word);
        mWordTitleView.setIcon(R.drawable.search_hot_update);

        mWordLayout = (HorizontalFallWaterLayout) root.findViewById(R.id.search_recommend_word);
        mHotWordAdapter = new HotWordAdapter(getContext());
        mWordLayout.setAdapter(mHotWordAdapter);
    }

    /**
     * Exposed so a click listener can turn the reported position into a word with getItem.
     */
    public HotWordAdapter getHotWordAdapter() {
        return mHotWordAdapter;
    }

    public void setOnIconClickListener(OnClickListener onClickListener) {
        mWordTitleView.setOnIconClickListener(onClickListener);
    }

    public void setOnItemClickListener(SimpleListView.OnItemClickListener listener) {
        mWordLayout.setOnItemClickListener(listener);
    }

    public void updateHotWord(String[] words) {
        // A null or empty array keeps the previous words rather than clearing them.
        if (mHotWordAdapter != null && words != null && words.length > 0) {
            mHotWordAdapter.clear();
            mHotWordAdapter.addAll(words);
        }
    }

    public static class HotWordAdapter extends SimpleAdapter<String> {
        private int mStrokeWidth;
        /**
         * The two arrays are parallel colour resource ids: entry i of the background array pairs
         * with entry i of the stroke array. getView indexes both with the same value taken modulo
         * the background array's length, so they must stay the same length.
         */
        private static final int[] WORDS_BG_COLOR = {R.color.word_bg_gray, R.color.word_bg_yellow, R.color.word_bg_green, R.color.word_bg_red};
        private static final int[] WORDS_STROKE_COLOR = {R.color.word_stroke_gray, R.color.word_stroke_yellow, R.color.word_stroke_green, R.color.word_stroke_red};

        public HotWordAdapter(Context context) {
            super(context);
            // Read once in pixels and reused for every item's stroke.
            mStrokeWidth = getContext().getResources().getDimensionPixelSize(R.dimen.small_btn_stroke_width);
        }

        @Override
        public View getView(ViewGroup parent, int position) {
            View item = LayoutInflater.from(getContext()).inflate(R.layout.search_hot_word_view, parent, false);
            String word = getItem(position);
            TextView wordText = (TextView) item.findViewById(R.id.search_hot_word_textview);
            wordText.setText(word);
            // Example: with four colours, position 5 gives index 1, so the sixth word gets
            // word_bg_yellow with word_stroke_yellow.
            int index = position % WORDS_BG_COLOR.length;

            // Each row gets a new drawable built from the base rectangle resource, with its fill
            // colour and its stroke width and colour replaced.
            Drawable drawable = new ShapeBuilder(getContext(),
                    R.drawable.small_black_stroke_rectangle).setSolidColor(
                            WORDS_BG_COLOR[index]).setStrokeColor(mStrokeWidth,
                            WORDS_STROKE_COLOR[index]).create();
            wordText.setBackgroundDrawable(drawable);
            return item;
        }

    }
}
