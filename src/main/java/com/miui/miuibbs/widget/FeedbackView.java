/*
 * Shows one Feedback's answers as text, turning the stored values of four select options into
 * display strings. initFeedbackOptions and setFeedback each store their input and call setOptions,
 * so they can run in either order. Text is filled only once the feedback and all four select
 * options are present. The Feedback's values are keyed by option id as a string, while the option
 * map uses Integer keys.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.Feedback;
import com.miui.miuibbs.provider.option.FeedbackOption;
import com.miui.miuibbs.provider.option.FeedbackSelectOption;

import java.util.Map;

public class FeedbackView extends LinearLayout {

    private TextView mPhoneModel;
    private TextView mVersion;
    private TextView mRomVersion;
    private TextView mProbability;
    private TextView mRetest;
    private TextView mDescription;

    private Feedback mFeedback;

    private FeedbackSelectOption mPhoneModelOption;
    private FeedbackSelectOption mVersionOption;
    private FeedbackSelectOption mProbabilityOption;
    private FeedbackSelectOption mRomVersionOption;

    private Map<Integer, FeedbackOption> mFeedbackOptions;

    public FeedbackView(Context context) {
        super(context);
    }

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // The text views are bound here after inflation; setOptions needs them once both the
        // feedback and the options are present.
        super.onFinishInflate();
        mPhoneModel = (TextView) findViewById(R.id.phone_model);
        mVersion = (TextView) findViewById(R.id.version);
        mRomVersion = (TextView) findViewById(R.id.stage);
        mProbability = (TextView) findViewById(R.id.probability);
        mDescription = (TextView) findViewById(R.id.description);
        mRetest = (TextView) findViewById(R.id.retest);
    }

    public void initFeedbackOptions(Map<Integer, FeedbackOption> options) {
        // A null map is ignored and the earlier options stay.
        if (options != null) {
            mFeedbackOptions = options;
            // Entries under the four keys read must be FeedbackSelectOption, or the cast throws. A
            // missing key leaves its field unchanged, which can keep setOptions from filling the
            // text.
            if(mFeedbackOptions.containsKey(69))
                mPhoneModelOption = (FeedbackSelectOption) mFeedbackOptions.get(69);
            if(mFeedbackOptions.containsKey(70))
                mVersionOption = (FeedbackSelectOption) mFeedbackOptions.get(70);
            if(mFeedbackOptions.containsKey(FeedbackOption.PROBABILITY))
                mProbabilityOption = (FeedbackSelectOption) mFeedbackOptions.get(FeedbackOption.PROBABILITY);
            if(mFeedbackOptions.containsKey(FeedbackOption.STAGE))
                mRomVersionOption = (FeedbackSelectOption) mFeedbackOptions.get(FeedbackOption.STAGE);
            setOptions();
        }
    }

    public void setFeedback(Feedback feedback) {
        mFeedback = feedback;
        setOptions();
    }

    private void setOptions() {
        // Until every required piece is present, the text views keep their current content.
        if (mFeedback != null && mPhoneModelOption != null && mVersionOption != null
                && mProbabilityOption != null && mRomVersionOption != null) {
            // Each select value is looked up by its id as a string and passed with its option's
            // items to FeedbackSelectOption.get; the result is what gets shown.
            String phoneModel = FeedbackSelectOption.get(mPhoneModelOption.items,
                    mFeedback.options.get(String.valueOf(69)));
            String version = FeedbackSelectOption.get(mVersionOption.items,
                    mFeedback.options.get(String.valueOf(70)));
            String romVersion = FeedbackSelectOption.get(mRomVersionOption.items,
                    mFeedback.options.get(String.valueOf(FeedbackOption.STAGE)));
            String probability = FeedbackSelectOption.get(mProbabilityOption.items,
                    mFeedback.options.get(String.valueOf(FeedbackOption.PROBABILITY)));
            mPhoneModel.setText(phoneModel);
            mVersion.setText(version);
            mRomVersion.setText(romVersion);
            mProbability.setText(probability);
            // Description and retest are shown as stored, without any lookup.
            mDescription.setText(mFeedback.options.get(String.valueOf(FeedbackOption.BUG_DESCRIPTION)));
            mRetest.setText(mFeedback.options.get(String.valueOf(FeedbackOption.BUG_RETEST)));
        }
    }
}
