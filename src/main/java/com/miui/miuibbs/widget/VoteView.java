/*
 * Shows a poll from a Vote model and collects the user's choices. init must run first, after the
 * layout's child views exist. It builds one inflated row per option, sums all votes, and sets the
 * title, choice limit and status text. Checkbox changes record selected row positions, mapped to
 * option ids in mSelectedIdState, within single-choice or max-choices limits. postVoteResult adds
 * the selection to the local counts, redraws through update, and posts the selected ids with
 * Volley; the response only produces a toast.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.Vote;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;

import java.util.HashMap;
import java.util.Map;

public class VoteView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int CHOICE_MODE_MULTIPLE = 2;

    private Vote mVote;

    private TextView mVoteTitle;
    private TextView mVoteSumText;
    private TextView mMaxChoicesText;
    private Button mSubmit;
    private TextView mInfo;

    private ViewGroup mVoteOptionGroup;
    private Vote.Option[] mOptions;
    private int mVoteSum;
    /**
     * Overwritten in init: a max-choices value above 1 selects multiple mode, anything else
     * selects single mode.
     */
    private int mChoiceMode = CHOICE_MODE_SINGLE; // 1:single 2:multiple

    /**
     * The map is following : <position,id> press the item's position and store
     * its option id.
     */
    private HashMap<Integer, Long> mSelectedIdState = new HashMap<Integer, Long>();

    /**
     * An empty response is ignored, and malformed JSON is only printed, so neither case shows a
     * toast.
     */
    private Response.Listener<String> mPostVoteResponseListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            if (!TextUtils.isEmpty(response)) {

                Gson gson = new Gson();
                try {
                    BaseResponse r = gson.fromJson(response, BaseResponse.class);
                    if (r.isSuccess()) {
                        UiUtil.showToast(R.string.vote_success_info);
                    } else {
                        UiUtil.showToast(R.string.vote_failed_info);
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public VoteView(Context context) {
        super(context);
    }

    public VoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Initialize the view.
     * 
     * @param vote
     */
    public void init(Vote vote) {
        // The findViewById calls below return null unless the view's children are already
        // inflated, so init must follow layout inflation.
        this.mVote = vote;

        mVoteOptionGroup = (ViewGroup) findViewById(R.id.vote_option_group);
        mVoteTitle = (TextView) findViewById(R.id.vote_title);
        mVoteSumText = (TextView) findViewById(R.id.topic_vote_number);
        mMaxChoicesText = (TextView) findViewById(R.id.max_choices_num);
        mSubmit = (Button) findViewById(R.id.submit);
        // canVote reads mVote, so this line must stay after the assignment above.
        mSubmit.setVisibility(canVote() ? View.VISIBLE : View.GONE);
        mInfo = (TextView) findViewById(R.id.vote_info);

        int maxChoices = mVote.getMaxChoices();
        if (maxChoices > 1) {
            mChoiceMode = CHOICE_MODE_MULTIPLE;
            mMaxChoicesText.setVisibility(View.VISIBLE);
            mMaxChoicesText
                    .setText(getContext().getString(R.string.vote_max_choices, maxChoices));
        } else {
            mChoiceMode = CHOICE_MODE_SINGLE;
        }
        String voteTitle = getContext().getString(R.string.vote_type,
                FormatUtil.formateChoiceMode(getContext(), maxChoices));
        mVoteTitle.setText(voteTitle);

        mOptions = mVote.getOptions();
        for (Vote.Option option : mOptions) {
            // Total of all option votes, for example 3 + 5 + 2 = 10. It is the denominator for
            // every percentage and progress value.
            mVoteSum += option.getVotes();
        }
        Resources tRes = this.getResources();
        mVoteSumText.setText(tRes.getQuantityString(R.plurals.vote_sum_number, mVoteSum, mVoteSum));

        // inflateOption appends to mVoteOptionGroup in order, so child i always shows mOptions[i].
        // update and onCheckedChanged rely on this.
        for (int i = 0; i < mOptions.length; ++i) {
            inflateOption(i, mOptions[i], mVoteOptionGroup);
        }

        // If the thread or the poll does not allow voting, the expire message shows. If both allow
        // it but the user's group (allowGid) does not, the deny message shows. Only when all three
        // checks pass is the info text hidden.
        if (mVote.allowVoteThread()) {
            if (mVote.allowVotePolled()) {
                if (!mVote.allowGid()) {
                    mInfo.setVisibility(View.VISIBLE);
                    mInfo.setText(R.string.vote_deny);
                } else {
                    mInfo.setVisibility(View.GONE);
                }
            } else {
                mInfo.setVisibility(View.VISIBLE);
                mInfo.setText(R.string.vote_expire);
            }
        } else {
            mInfo.setVisibility(View.VISIBLE);
            mInfo.setText(R.string.vote_expire);
        }
    }

    public boolean canVote() {
        return mVote.canVote();
    }

    /**
     * The holder is kept as the row's tag for update and onClick. The checkbox tag is the Integer
     * position that onCheckedChanged reads. Progress starts at 0 and is filled only by update.
     */
    private void inflateOption(int index, Vote.Option option, ViewGroup container) {
        View optionView = LayoutInflater.from(getContext()).inflate(R.layout.vote_bar_layout,
                container, false);
        OptionHolder holder = new OptionHolder(optionView);
        optionView.setTag(holder);
        optionView.setOnClickListener(this);
        holder.index = index;
        holder.title.setText(option.getName());
        holder.votes.setText(FormatUtil.formatNumberal(getContext(), option.getVotes()));
        // With a total of zero, the double division in getPercent yields NaN, which is what
        // formatPercent receives.
        holder.percent.setText(getPercent(option));
        holder.progress.setProgress(0);
        holder.checkBox.setTag(index);
        holder.checkBox.setOnCheckedChangeListener(this);
        holder.checkBox.setVisibility(canVote() ? View.VISIBLE : View.GONE);
        mVoteOptionGroup.addView(optionView);
    }

    /**
     * @param voted if user has completed vote operation
     */
    public void update(boolean voted) {
        // Results (counts, percents, progress) become visible only when voted is true and the vote
        // allows its results to be seen. Checkboxes show only while the user has not voted.
        int maxOption = getMaxOption();
        for (int i = 0; i < mVoteOptionGroup.getChildCount(); ++i) {
            OptionHolder holder = (OptionHolder) mVoteOptionGroup.getChildAt(i).getTag();
            if (i == maxOption) { // the leading option gets the highlighted style
                holder.votes
                        .setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.vote_max_number_style));
                holder.progress.setProgressDrawable(getResources().getDrawable(
                        R.drawable.progressbar_vote_max));
            }

            holder.checkBox.setVisibility(voted ? View.GONE : View.VISIBLE);
            boolean show = voted && mVote.canVisibility();
            holder.votes.setVisibility(show ? View.VISIBLE : View.GONE);
            // Here the count is shown as a plain number, while inflateOption formats it with
            // formatNumberal.
            holder.votes.setText(String.valueOf(mOptions[i].getVotes()));
            holder.percent.setVisibility(show ? View.VISIBLE : View.GONE);
            holder.percent.setText(getPercent(mOptions[i]));
            // Progress is an integer percent, for example 7 votes of 20 gives 7*100/20 = 35. The
            // division only runs when show is true.
            holder.progress.setProgress(show ? mOptions[i].getVotes() * 100 / mVoteSum : 0);
        }
        // update other info
        Resources tRes = this.getResources();
        mVoteSumText.setText(tRes.getQuantityString(R.plurals.vote_sum_number, mVoteSum, mVoteSum));
        if (voted) {
            mSubmit.setVisibility(View.GONE);
            mInfo.setVisibility(View.VISIBLE);
            mInfo.setText(mVote.canVisibility() ? R.string.vote_already_submit
                    : R.string.vote_result_invisible);
        } else {
            // When not voted, the submit button follows the vote's canVote.
            mSubmit.setVisibility(mVote.canVote() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Update the vote info base user selected
     * 
     * @param voted
     * @param userSelectedIds
     */
    public void update(boolean voted, long[] userSelectedIds) {
        // if user has voted the poll, mark the selected options
        if (voted && userSelectedIds != null) {
            // For each row, the inner loop appends the voted hint on the first matching id and
            // breaks. Each non-matching id before it resets the plain name, so the hint ends up
            // only on rows whose id was selected. With an empty id array, titles are left
            // unchanged.
            for (int i = 0; i < mVoteOptionGroup.getChildCount(); i++) {
                // mOptions item is selected by user
                for (int j = 0; j < userSelectedIds.length; j++) {
                    OptionHolder h = (OptionHolder) mVoteOptionGroup.getChildAt(i).getTag();
                    if (mOptions[i].getId() == userSelectedIds[j]) {
                        h.title.setText(mOptions[i].getName()
                                + getContext().getString(R.string.voted_hint));
                        break;
                    } else {
                        h.title.setText(mOptions[i].getName());
                    }
                }
            }

        }
        update(voted);
    }

    private String getPercent(Vote.Option option) {
        // Multiplying by 1.0 forces floating-point division, for example 3 of 12 gives 0.25 rather
        // than 0.
        return FormatUtil.formatPercent(1.0 * option.getVotes() / mVoteSum);
    }

    /**
     * With a null cookie, nothing happens: no local update and no request. Otherwise each selected
     * option and the total are incremented before the request is sent. The response listener only
     * shows a toast, so these local counts stay incremented whatever the server answers.
     */
    public void postVoteResult(String tid, Map<String, String> cookie) {
        if (cookie != null) {
            long[] selectedIds = new long[mSelectedIdState.size()];
            String[] options = new String[mSelectedIdState.size()];
            int i = 0;
            // selectedIds and options are filled in the same key order, so both describe the same
            // selection.
            for (Integer pos : mSelectedIdState.keySet()) {
                selectedIds[i] = mSelectedIdState.get(pos);
                options[i++] = String.valueOf(mSelectedIdState.get(pos));
                mOptions[pos].setvotes(mOptions[pos].getVotes() + 1);
                mVoteSum++;
            }
            update(true, selectedIds);
            BbsApplication app = (BbsApplication) getContext().getApplicationContext();
            // POSTs tid and the option ids as an array to the KEY_VOTE_JOIN path with the given
            // cookie, on the application's request queue.
            CookieRequest r = new CookieRequest(Method.POST, UriUtil.buildUri(
                    ApiManager.getInstance().getPath(Path.KEY_VOTE_JOIN)).toString(), UriUtil
                    .queryBuilder().put("tid", tid).putArray("options", options).build(), cookie,
                    mPostVoteResponseListener, null);
            app.getQueue().add(r);
        }
    }

    public int getSelectedCount() {
        return mSelectedIdState.size();
    }

    /**
     * mSubmit is only set by init, so this must be called after init.
     */
    public void setOnSubmitListener(View.OnClickListener submitListener) {
        mSubmit.setOnClickListener(submitListener);
    }

    /**
     * Returns the first index with the strictly largest count. When every option has zero votes,
     * it returns 0, so row 0 still gets the highlight style.
     */
    private int getMaxOption() {
        int maxOption = 0;
        int max = 0;
        for (int i = 0; i < mOptions.length; ++i) {
            if (mOptions[i].getVotes() > max) {
                max = mOptions[i].getVotes();
                maxOption = i;
            }
        }
        return maxOption;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The Integer position was set as the checkbox tag in inflateOption.
        Integer position = (Integer) buttonView.getTag();
        if (mChoiceMode == CHOICE_MODE_SINGLE) {
            if (!isChecked) {
                // Unchecking an option removes its position from the selection map.
                mSelectedIdState.remove(position);
            } else {
                // clear previously selected position's state.
                if (mSelectedIdState.size() > 0) {
                    // Unchecking the old box re-enters this method with isChecked false, which
                    // removes its position. The new position is then stored, leaving one entry.
                    for (int pos : mSelectedIdState.keySet()) {
                        CheckBox c = (CheckBox) mVoteOptionGroup.getChildAt(pos).findViewById(
                                android.R.id.checkbox);
                        c.setChecked(false);
                    }
                }
                mSelectedIdState.put(position, mOptions[position].getId());
            }
        } else {
            // Multiple mode enforces the limit. For example, with max 2 and two boxes checked,
            // checking a third reaches the last branch, and setChecked(false) re-enters here. That
            // call removes a position that is not in the map, which has no effect.
            int maxChoice = mVote.getMaxChoices();
            int length = mSelectedIdState.size();
            if (length < maxChoice && isChecked) {
                mSelectedIdState.put(position, mOptions[position].getId());
            } else if (length <= maxChoice && !isChecked) {
                mSelectedIdState.remove(buttonView.getTag());
            } else {
                buttonView.setChecked(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping anywhere on a row toggles its checkbox, which then goes through onCheckedChanged
        // and its limits. holder.index matches the child index.
        OptionHolder holder = (OptionHolder) v.getTag();
        CheckBox c = (CheckBox) mVoteOptionGroup.getChildAt(holder.index).findViewById(
                android.R.id.checkbox);
        c.setChecked(!c.isChecked());
    }

    /**
     * Looks up the row's views by framework ids, so vote_bar_layout must use exactly these ids.
     */
    private class OptionHolder {
        public final TextView title;
        public final CheckBox checkBox;
        public final TextView votes;
        public final TextView percent;
        public final ProgressBar progress;
        /**
         * Position of the option in both mOptions and mVoteOptionGroup.
         */
        public int index;

        public OptionHolder(View optionView) {
            title = (TextView) optionView.findViewById(android.R.id.title);
            votes = (TextView) optionView.findViewById(android.R.id.text1);
            percent = (TextView) optionView.findViewById(android.R.id.text2);
            progress = (ProgressBar) optionView.findViewById(android.R.id.progress);
            checkBox = (CheckBox) optionView.findViewById(android.R.id.checkbox);
        }
    }
}
