/*
 * Binds forum-list rows from a cursor and manages the posting status of topic drafts the user sent
 * from this list. Each row's type comes from a ForumRecommendInfo built from the cursor: ad, vote,
 * or a picture layout chosen by how many image URLs the first post has. ForumListViewHolder
 * inflates the matching layout and fills it, and this adapter then shows the draft's status:
 * sending progress, a sent state that clears the matching saved draft, or failed with resend and
 * delete actions. Resend starts SyncService and rewrites the row through a background
 * content-resolver update; delete removes the row in the background.
 */
package com.miui.miuibbs.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.activity.AppCompatBaseActivity;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.FirstPost;
import com.miui.miuibbs.provider.ForumRecommendInfo;
import com.miui.miuibbs.provider.TopicDraft;
import com.miui.miuibbs.util.PreferencesUtil;

import java.lang.ref.SoftReference;

import org.json.JSONException;

public class ForumListAdapter extends CursorAdapter {
    /**
     * These five values are passed as the int type to ForumListViewHolder, which keeps its own
     * copies, so both sets must stay equal.
     */
    private static final int NONE_PICTURE_TYPE = 0;
    private static final int ONE_PICTURE_TYPE = 1;
    private static final int MORE_PICTURE_TYPE = 2;
    private static final int VOTE_TYPE = 3;
    private static final int AD_TYPE = 4;
    /**
     * ListView needs every getItemViewType result to lie in 0..TYPE_COUNT-1 so it can recycle
     * views per type.
     */
    private static final int TYPE_COUNT = 5;

    public ForumListAdapter(Context context) {
        super(context, null, 0);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * Precedence is ad, then vote, then image count. For example, a row with no ad type, empty
     * voters and two image URLs gives MORE_PICTURE_TYPE, as would five URLs.
     */
    private int getItemViewType(Cursor cursor) {
        int type;
        ForumRecommendInfo info = new ForumRecommendInfo(cursor);
        FirstPost firstPost = info.getFirstPost();
        if (info.getAdType() != null) {
            type = AD_TYPE;
        } else if (!TextUtils.isEmpty(info.getVoters())) {
            type = VOTE_TYPE;
        } else {
            // Requires getFirstPost and its image array to be non-null for non-ad, non-vote rows.
            if (firstPost.getImgUrls().length == 0) {
                type = NONE_PICTURE_TYPE;
            } else if (firstPost.getImgUrls().length == 1) {
                type = ONE_PICTURE_TYPE;
            } else {
                type = MORE_PICTURE_TYPE;
            }
        }
        return type;
    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem moves the shared cursor to this position before returning it, so
        // the cursor reads below see that row.
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int type = getItemViewType(cursor);
        // setHolder stores the holder in the returned view's tag, which bindView reads back; the
        // holder created here only serves to call setHolder.
        return new ForumListViewHolder().setHolder(null, context, parent, type);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ForumRecommendInfo tInfo = new ForumRecommendInfo(cursor);
        // The type is recomputed from the cursor; it matches the one used in newView because
        // ListView only hands back a recycled view of the same type.
        int tType = getItemViewType(cursor);
        ForumListViewHolder tHolder = (ForumListViewHolder) view.getTag();
        // isBugForum is always false here, so the holder always takes its normal-header branch.
        tHolder.updateData(context, tHolder, tInfo, tType, false);
        if (tType != AD_TYPE) {
            // Status is a float; the branches below treat -3 as sent, -2 as failed, 0 as no draft,
            // and any other value as sending progress.
            if (tInfo.getStatus() == -3.0F) {
                // draft has been sent
                tHolder.tvPostStatusLeft.setVisibility(View.GONE);
                tHolder.tvPostStatusRight.setVisibility(View.GONE);
                // clear the saved draft if it matches this one
                TopicDraft tTopicDraft = tInfo.getTopicDraft();
                // The draft kept in preferences is cleared only when it equals this row's draft,
                // so a different unsent draft survives.
                TopicDraft tDraft = PreferencesUtil.restoreTopicDraft(mContext);
                if (tTopicDraft != null && tTopicDraft.equals(tDraft)) {
                    PreferencesUtil.clearTopicDraft(mContext);
                    ((AppCompatBaseActivity) mContext).hideHintNoAnimation();
                }
            } else if (tInfo.getStatus() == -2.0F) {
                tHolder.tvPostStatusLeft.setVisibility(View.VISIBLE);
                tHolder.tvPostStatusLeft.setText(mContext.getString(R.string.topic_resend));
                // The listener captures tInfo from this bind; as the view is recycled, the next
                // bind replaces the listener.
                tHolder.tvPostStatusLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // resend failed topic draft
                        TopicDraft tTopicDraft = TopicDraft.restoreTopicDraft(mContext,
                                tInfo.getTopicDraft());
                        TopicDraft tSharedDraft = PreferencesUtil.restoreTopicDraft(mContext);
                        // Same clearing rule as the sent case, but here the context is checked
                        // before the cast.
                        if (tTopicDraft.equals(tSharedDraft)) {
                            PreferencesUtil.clearTopicDraft(mContext);
                            if (mContext instanceof AppCompatBaseActivity) {
                                ((AppCompatBaseActivity) mContext).hideHintNoAnimation();
                            }
                        }
                        Intent intent = new Intent(mContext, SyncService.class)
                                .setAction("post_topic")
                                .putExtra("message", tTopicDraft)
                                .putExtra("db_uri", BbsProvider.sForumRecommendUri);
                        // The service gets the draft as it was restored, before its message is
                        // converted to HTML below.
                        mContext.startService(intent);
                        // Setting -1 makes the row count as sending; the progress formula then
                        // gives (1 + -1) * 100 = 0%.
                        tInfo.setStatus(-1.0F);
                        // Both spannable forms end up as an HTML string, so the draft saved back
                        // to the row holds markup rather than spans.
                        if (tTopicDraft.getMessage() instanceof SpannableString) {
                            tTopicDraft.setMessage(Html.toHtml(((SpannableString) tTopicDraft.getMessage())));
                        } else if (tTopicDraft.getMessage() instanceof SpannableStringBuilder) {
                            SpannableString tString = new SpannableString(tTopicDraft.getMessage());
                            tTopicDraft.setMessage(Html.toHtml(tString));
                        }
                        tTopicDraft.setFrom(2);
                        tInfo.setTopicDraft(tTopicDraft);
                        UpdateForumRecommendTask tUpdateForumRecommendTask = new UpdateForumRecommendTask(mContext);
                        // The task runs off the UI thread; the list only changes when the provider
                        // notifies the cursor.
                        tUpdateForumRecommendTask.execute(tInfo);
                    }
                });
                tHolder.tvPostStatusRight.setVisibility(View.VISIBLE);
                tHolder.tvPostStatusRight.setText(mContext.getString(R.string.topic_delete));
                tHolder.tvPostStatusRight.setTextColor(mContext.getResources().getColor(R.color.blue));
                tHolder.tvPostStatusRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // delete failed topic draft
                        DeleteForumRecommendTask tTask = new DeleteForumRecommendTask(mContext);
                        tTask.execute(tInfo);
                    }
                });
            } else {
                if (tInfo.getStatus() != 0.0F) {
                    // show topic draft sending status
                    tHolder.tvPostStatusLeft.setVisibility(View.VISIBLE);
                    tHolder.tvPostStatusLeft.setText(mContext.getString(R.string.topic_sending));
                    tHolder.tvPostStatusRight.setVisibility(View.VISIBLE);
                    tHolder.tvPostStatusRight.setTextColor(mContext.getResources().getColor(R.color.blue));
                    // Progress is (1 + status) * 100, truncated to an int. For example, status
                    // -0.5 gives 50%.
                    tHolder.tvPostStatusRight.setText((int) ((1.0f + tInfo.getStatus()) * 100) + "%");
                } else {
                    // With status 0 the whole status bar is hidden; updateData made it visible
                    // again before this point, so a recycled row never keeps a stale state.
                    tHolder.llPostStatus.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Writes a changed ForumRecommendInfo back to the provider row whose TOPIC_DRAFT column equals
     * the packed draft.
     */
    private static class UpdateForumRecommendTask extends AsyncTask<ForumRecommendInfo, Void, Boolean> {
        SoftReference<Context> mContextRef;

        public UpdateForumRecommendTask(Context context) {
            // A soft reference lets the context be reclaimed while the task is pending;
            // doInBackground then returns false.
            mContextRef = new SoftReference<>(context);
        }

        @Override
        protected Boolean doInBackground(ForumRecommendInfo... params) {
            if (mContextRef == null || mContextRef.get() == null || params == null || params.length == 0) {
                return false;
            }
            ContentResolver tResolver = mContextRef.get().getContentResolver();
            ForumRecommendInfo tInfo = params[0];
            if (tInfo == null) {
                return false;
            }
            try {
                // The packed draft is the current draft, so it must equal the stored column text
                // exactly for the row to match.
                String tInfoString = TopicDraft.packTopicDraft(tInfo.getTopicDraft());
                ContentValues tContentValues = tInfo.toContentValues();
                int tUpdateIndex = tResolver.update(BbsProvider.sForumRecommendUri, tContentValues,
                        ForumRecommendInfo.TOPIC_DRAFT + "=?", new String[]{tInfoString});
                // Any non-negative count, including zero rows matched, is reported as success;
                // only a packing error gives false.
                if (tUpdateIndex >= 0) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }

    /**
     * Deletes the provider row whose TOPIC_DRAFT column equals the packed draft of the given info.
     */
    private static class DeleteForumRecommendTask extends AsyncTask<ForumRecommendInfo, Void, Boolean> {
        SoftReference<Context> mContextRef;

        public DeleteForumRecommendTask(Context context) {
            mContextRef = new SoftReference<>(context);
        }

        @Override
        protected Boolean doInBackground(ForumRecommendInfo... params) {
            if (mContextRef == null || mContextRef.get() == null || params == null || params.length == 0) {
                return false;
            }
            ContentResolver tResolver = mContextRef.get().getContentResolver();
            ForumRecommendInfo tInfo = params[0];
            if (tInfo == null) {
                return false;
            }
            try {
                String tInfoString = TopicDraft.packTopicDraft(tInfo.getTopicDraft());
                // This uses ForumRecommendInfo.getDbUri(), while the update task uses
                // BbsProvider.sForumRecommendUri.
                int tDeleteIndex = tResolver.delete(ForumRecommendInfo.getDbUri(), ForumRecommendInfo.TOPIC_DRAFT + "=?",
                        new String[]{tInfoString});
                // As with update, zero deleted rows still returns true.
                if (tDeleteIndex >= 0) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }
}
