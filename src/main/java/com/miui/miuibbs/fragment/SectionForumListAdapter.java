/*
 * Adapts a list of ForumRecommendInfo items for a forum section, picking one of five row types per
 * item and delegating row creation and filling to ForumListViewHolder. After the holder fills a
 * non-ad row, getView sets up a post status area from the item's float status. Status -3 clears a
 * matching saved draft, -2 offers resend and delete actions, any other non-zero value shows a
 * sending percentage, and zero hides the area. Resending hands the draft to SyncService and writes
 * the changed item back through UpdateForumRecommendTask on a background thread.
 */
package com.miui.miuibbs.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.activity.AppCompatBaseActivity;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.FirstPost;
import com.miui.miuibbs.provider.ForumRecommendInfo;
import com.miui.miuibbs.provider.TopicDraft;
import com.miui.miuibbs.util.PreferencesUtil;

import java.lang.ref.SoftReference;
import java.util.List;

import org.json.JSONException;

public class SectionForumListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<ForumRecommendInfo> mInfos;
    /**
     * Passed to the holder on every bind, so setBugForum affects rows bound after the change.
     */
    private Boolean mIsBugForum;

    private static final int NONE_PICTURE_TYPE = 0;
    private static final int ONE_PICTURE_TYPE = 1;
    private static final int MORE_PICTURE_TYPE = 2;
    private static final int VOTE_TYPE = 3;
    private static final int AD_TYPE = 4;

    /**
     * Must exceed every value getItemViewType returns (0 to 4), because ListView recycles rows per
     * type and expects types below this count.
     */
    private static final int TYPE_COUNT = 5;

    public SectionForumListAdapter(Context context, List<ForumRecommendInfo> data, boolean isBugForum) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mInfos = data;
        mIsBugForum = isBugForum;
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift when an item is removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * Checks run in priority order: any ad type wins, then a non-empty voters string, then the
     * first post's image count. An item with no ad, no voters and two image URLs is
     * MORE_PICTURE_TYPE. Non-ad, non-vote items need a non-null first post.
     */
    @Override
    public int getItemViewType(int position) {
        ForumRecommendInfo tInfo = mInfos.get(position);
        FirstPost firstPost = tInfo.getFirstPost();
        if (tInfo.getAdType() != null) {
            return AD_TYPE;
        } else if(!TextUtils.isEmpty(tInfo.getVoters())){
            return VOTE_TYPE;
        } else if(firstPost.getImgUrls().length == 0){
            return NONE_PICTURE_TYPE;
        } else if (firstPost.getImgUrls().length == 1) {
            return ONE_PICTURE_TYPE;
        } else {
            return MORE_PICTURE_TYPE;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ForumRecommendInfo tInfo = (ForumRecommendInfo)getItem(position);
        // Only fresh rows are inflated. A recycled convertView already has the right layout,
        // because the list hands back rows of the same view type.
        if (convertView == null) {
            ForumListViewHolder tNewHolder = new ForumListViewHolder();
            convertView = tNewHolder.setHolder(null, mContext, parent, getItemViewType(position));
        }
        // Fresh and recycled rows are both refilled through the holder stored in the tag.
        ForumListViewHolder tHolder = (ForumListViewHolder) convertView.getTag();
        tHolder.updateData(mContext, tHolder, tInfo, getItemViewType(position), mIsBugForum);
        if (getItemViewType(position) != AD_TYPE) {
            // Status codes are compared as exact floats. At -3, the saved preference draft is
            // cleared and the hint hidden when it equals this item's draft.
            if (tInfo.getStatus() == -3.0F) {
                tHolder.tvPostStatusLeft.setVisibility(View.GONE);
                tHolder.tvPostStatusRight.setVisibility(View.GONE);
                // if draft is finished, verify whether draft is the latest
                TopicDraft tTopicDraft = tInfo.getTopicDraft();
                TopicDraft tDraft = PreferencesUtil.restoreTopicDraft(mContext);
                if (tTopicDraft != null && tTopicDraft.equals(tDraft)) {
                    PreferencesUtil.clearTopicDraft(mContext);
                    if (mContext instanceof AppCompatBaseActivity) {
                        ((AppCompatBaseActivity) mContext).hideHintNoAnimation();
                    }
                }
            } else if (tInfo.getStatus() == -2.0F) {
                ((AppCompatBaseActivity)mContext).showTopicDraftHint();
                // At -2, resend is shown on the left and delete on the right. Listeners are
                // reattached on every bind because the row may have been recycled from another
                // item.
                tHolder.tvPostStatusLeft.setVisibility(View.VISIBLE);
                tHolder.tvPostStatusLeft.setText(mContext.getString(R.string.topic_resend));
                tHolder.tvPostStatusLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As in the -3 branch, the saved preference draft is cleared first when it
                        // is this same draft.
                        TopicDraft tTopicDraft = tInfo.getTopicDraft();
                        TopicDraft tSharedDraft = PreferencesUtil.restoreTopicDraft(mContext);
                        if (tTopicDraft != null && tTopicDraft.equals(tSharedDraft)) {
                            PreferencesUtil.clearTopicDraft(mContext);
                            if (mContext instanceof AppCompatBaseActivity) {
                                ((AppCompatBaseActivity) mContext).hideHintNoAnimation();
                            }
                        }
                        // Resending uses this item's draft, marked from 2 and rebuilt through
                        // TopicDraft.restoreTopicDraft before it is sent.
                        tTopicDraft.setFrom(2);
                        TopicDraft tDraft = TopicDraft.restoreTopicDraft(mContext, tTopicDraft);
                        Intent intent = new Intent(mContext, SyncService.class)
                                .setAction("post_topic")
                                .putExtra("message", tDraft)
                                .putExtra("db_uri", BbsProvider.sPostTopicUri);
                        // SyncService receives the rebuilt draft and the post-topic URI through
                        // the intent extras.
                        mContext.startService(intent);
                        // -1 renders as 0% in the sending branch below, since (1 + -1) * 100 = 0.
                        tInfo.setStatus(-1.0F);
                        // Spanned messages become HTML strings before the draft is stored on the
                        // item; a SpannableStringBuilder is wrapped in a SpannableString first.
                        if (tDraft.getMessage() instanceof SpannableString) {
                            tDraft.setMessage(Html.toHtml((SpannableString) tDraft.getMessage()));
                        } else if (tDraft.getMessage() instanceof SpannableStringBuilder) {
                            SpannableString tString = new SpannableString(tDraft.getMessage());
                            tDraft.setMessage(Html.toHtml(tString));
                        }
                        tInfo.setTopicDraft(tDraft);
                        // The database row is updated on a background thread, while
                        // notifyDataSetChanged redraws at once with the new status.
                        UpdateForumRecommendTask tUpdateForumRecommendTask = new UpdateForumRecommendTask(mContext);
                        tUpdateForumRecommendTask.execute(tInfo);

                        notifyDataSetChanged();
                    }
                });
                tHolder.tvPostStatusRight.setVisibility(View.VISIBLE);
                tHolder.tvPostStatusRight.setText(mContext.getString(R.string.topic_delete));
                tHolder.tvPostStatusRight.setTextColor(mContext.getResources().getColor(R.color.blue));
                tHolder.tvPostStatusRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the position captured at bind time from the in-memory list only;
                        // this handler touches no database row.
                        mInfos.remove(position);
                        notifyDataSetChanged();
                    }
                });
            } else if (tInfo.getStatus() != 0.0F) {
                tHolder.tvPostStatusLeft.setVisibility(View.VISIBLE);
                tHolder.tvPostStatusLeft.setText(mContext.getString(R.string.topic_sending));
                tHolder.tvPostStatusRight.setVisibility(View.VISIBLE);
                tHolder.tvPostStatusRight.setTextColor(mContext.getResources().getColor(R.color.blue));
                // The percentage is (1 + status) * 100 truncated to int. Status -0.25 shows 75%,
                // and -1 shows 0%.
                tHolder.tvPostStatusRight.setText((int) ((1 + tInfo.getStatus()) * 100) + "%");
            } else {
                // Status 0 hides the whole status bar.
                tHolder.llPostStatus.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public Boolean getBugForum() {
        return mIsBugForum;
    }

    public void setBugForum(Boolean isBugForum) {
        this.mIsBugForum = isBugForum;
    }

    /**
     * Static, and holds the context through a SoftReference, so the pending task keeps no strong
     * reference to it.
     */
    private static class UpdateForumRecommendTask extends AsyncTask<ForumRecommendInfo, Void, Boolean> {
        SoftReference<Context> mContextRef;
        public UpdateForumRecommendTask(Context context){
            mContextRef = new SoftReference<Context>(context);
        }
        @Override
        protected Boolean doInBackground(ForumRecommendInfo... params) {
            // Returns false when the context has been cleared or no item was passed; only the
            // first item is used.
            if (mContextRef == null || mContextRef.get() == null
                    || params == null || params.length == 0) {
                return false;
            }
            ContentResolver tResolver = mContextRef.get().getContentResolver();
            ForumRecommendInfo tInfo = params[0];
            if (tInfo == null) {
                return false;
            }
            try {
                // The row to update is matched by the packed draft string in the TOPIC_DRAFT
                // column. That string comes from the draft now on the item, which the resend
                // handler replaced with the HTML-converted one.
                String tInfoString = TopicDraft.packTopicDraft(tInfo.getTopicDraft());
                ContentValues tContentValues = tInfo.toContentValues();

                int tUpdateIndex = tResolver.update(BbsProvider.sPostTopicUri, tContentValues,
                        ForumRecommendInfo.TOPIC_DRAFT + "=?", new String[]{tInfoString});
                // ContentResolver.update returns the number of rows changed, so a count of zero
                // also yields true.
                if (tUpdateIndex >= 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

        }
    }

}
