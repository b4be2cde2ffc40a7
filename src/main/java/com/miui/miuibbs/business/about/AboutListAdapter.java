/*
 * Supplies the fixed rows of the About list and decides what a tap on each row does. The
 * constructor builds five items once. getView binds each item to a recycled row through a
 * ViewHolder and attaches a click listener. That listener first offers the tap to an optional
 * OnClickAboutItemListener and falls back to clickItem only if no listener is set or it returns
 * false. clickItem branches on the row's title resource id: the update row starts an update check,
 * the feedback row composes feedback after making sure the user is logged in, and every other row
 * opens its URL.
 */
package com.miui.miuibbs.business.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.AccountSettingActivity;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.Util;
import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.market.sdk.XiaomiUpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AboutListAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and launch actions; the feedback login paths cast it to AboutActivity,
     * so it must be one there.
     */
    private Context mContext;
    private List<AboutListItem> mAboutList;
    private OnClickAboutItemListener mOnClickAboutItemListener;

    public AboutListAdapter(Context context) {
        mContext = context;
        mAboutList = getDefaultAboutItemList();
    }

    /**
     * Builds the rows in display order: score, update, feedback, user agreement, privacy policy.
     * The score and feedback targets depend on Util.isEnglishChannel(). The agreement and privacy
     * URLs append the default Locale's toString, for example en_US, as the lang parameter. The
     * update row has no URL because clickItem handles it without one.
     */
    private List<AboutListItem> getDefaultAboutItemList() {
        String tLocale = Locale.getDefault().toString();
        List<AboutListItem> tList = new ArrayList<AboutListItem>();
        AboutListItem scoreItem = new AboutListItem();
        scoreItem.mNameResId = R.string.to_score;
        if (Util.isEnglishChannel()) {
            scoreItem.mJumpUrl = "https://play.google.com/store/apps/details?id=com.miui.enbbs";
        } else {
            scoreItem.mJumpUrl = "http://app.mi.com/details?id=com.miui.miuibbs";
        }
        tList.add(scoreItem);

        AboutListItem updateItem = new AboutListItem();
        updateItem.mNameResId = R.string.version_update;
        tList.add(updateItem);

        AboutListItem feedbackItem = new AboutListItem();
        feedbackItem.mNameResId = R.string.the_problem_of_feedback;
        String tFid;
        String tTypdId;
        if (Util.isEnglishChannel()) {
            tFid = "5";
            tTypdId = "857";
        } else {
            tFid = "542";
            tTypdId = "";
        }
        // The forum and type ids travel only inside this URL; clickItem parses them back out of it
        // instead of reading separate fields. On the non-English channel the URL ends in typeid=
        // with no value.
        feedbackItem.mJumpUrl =
                "http://en.forum.example/app/feedback/compose?fid=" + tFid + "&typeid=" + tTypdId;
        tList.add(feedbackItem);

        AboutListItem agreementItem = new AboutListItem();
        agreementItem.mNameResId = R.string.user_agreement;
        agreementItem.mJumpUrl = "http://www.forum.example/res/doc/eula.html?lang=" + tLocale;
        tList.add(agreementItem);

        AboutListItem privacyItem = new AboutListItem();
        privacyItem.mNameResId = R.string.privacy_policy;
        // Only the last row gets the full-width separator; the others show the short one.
        privacyItem.mIsLongLine = true;
        privacyItem.mJumpUrl = "http://www.forum.example/res/doc/privacy.html?lang=" + tLocale;
        tList.add(privacyItem);
        return tList;
    }

    public void setOnClickAboutItemListener(OnClickAboutItemListener onClickAboutItemListener) {
        mOnClickAboutItemListener = onClickAboutItemListener;
    }

    @Override
    public int getCount() {
        return mAboutList.size();
    }

    @Override
    public AboutListItem getItem(int position) {
        return mAboutList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder tViewHolder;

        // A new row is inflated only when there is no recycled view; the ViewHolder kept in the
        // tag saves repeated findViewById calls on reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.about_list_item,
                    parent, false);
            tViewHolder = new ViewHolder();
            tViewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            tViewHolder.ivArrowRight = (ImageView) convertView.findViewById(R.id.ivArrowRight);
            tViewHolder.vShortLine = convertView.findViewById(R.id.vShortLine);
            tViewHolder.vLongLine = convertView.findViewById(R.id.vLongLine);
            convertView.setTag(tViewHolder);
        } else {
            tViewHolder = (ViewHolder) convertView.getTag();
        }
        final AboutListItem tAboutListItem = getItem(position);

        if (tAboutListItem.mNameResId > 0) {
            tViewHolder.tvName.setText(tAboutListItem.mNameResId);
            tViewHolder.tvName.setVisibility(View.VISIBLE);
        } else {
            tViewHolder.tvName.setVisibility(View.VISIBLE);
        }

        // mRightIconResId defaults to the right arrow, so every default row shows it; a value of 0
        // or less hides the icon.
        if (tAboutListItem.mRightIconResId > 0) {
            tViewHolder.ivArrowRight.setImageDrawable(
                    mContext.getResources().getDrawable(tAboutListItem.mRightIconResId));
            tViewHolder.ivArrowRight.setVisibility(View.VISIBLE);
        } else {
            tViewHolder.ivArrowRight.setVisibility(View.GONE);
        }

        // Both lines are set on every bind so that a view recycled from the last row does not keep
        // its long line.
        if (tAboutListItem.mIsLongLine) {
            tViewHolder.vShortLine.setVisibility(View.GONE);
            tViewHolder.vLongLine.setVisibility(View.VISIBLE);
        } else {
            tViewHolder.vShortLine.setVisibility(View.VISIBLE);
            tViewHolder.vLongLine.setVisibility(View.GONE);
        }

        // A new listener is set on each bind so that a recycled view always acts on the item now
        // at this position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickAboutItemListener == null || !mOnClickAboutItemListener.onClickAboutItem(
                        tAboutListItem.mNameResId)) {
                    clickItem(tAboutListItem);
                }
            }
        });
        return convertView;
    }

    private void clickItem(AboutListItem aboutListItem) {
        // Rows are told apart only by their title resource id, so two rows sharing a title would
        // take the same branch.
        if (R.string.version_update == aboutListItem.mNameResId) {
            versionUpdate();
        } else if (R.string.the_problem_of_feedback == aboutListItem.mNameResId) {
            Uri tUri = Uri.parse(aboutListItem.mJumpUrl);
            String tForumId = parseFidFromUri(tUri);
            String tTypeId = parseTypeIdFromUri(tUri);
            // A logged-in user goes straight to compose. Otherwise login uses the system account
            // when it can, else the local account, and the callback composes feedback once the
            // account is confirmed.
            if (BbsAccountManager.getInstance(mContext).isLogin()) {
                ActionUtil.composeFeedback(mContext, tForumId, tTypeId);
            } else {
                if (BbsAccountManager.getInstance(mContext).canLoginSystemAccount()) {
                    BbsAccountManager.getInstance(mContext).loginSystemAccount((AboutActivity) mContext,
                            getSimpleMyInfoCallback(tForumId, tTypeId));
                } else {
                    BbsAccountManager.getInstance(mContext).loginLocalAccount((AboutActivity) mContext,
                            getSimpleMyInfoCallback(tForumId, tTypeId));
                }
            }
        } else {
            ActionUtil.viewUrl(mContext, aboutListItem.mJumpUrl);
        }
    }

    /**
     * The parameter name set is checked first so that a URL without fid yields null.
     */
    private String parseFidFromUri(Uri uri) {
        return uri.getQueryParameterNames().contains("fid") ? uri.getQueryParameter("fid") : null;
    }

    private String parseTypeIdFromUri(Uri uri) {
        return uri.getQueryParameterNames().contains("typeid") ? uri.getQueryParameter("typeid")
                : null;
    }

    /**
     * Both callbacks keep the parsed ids so feedback opens in the same forum and type after login;
     * onNoAccountForForum instead opens AccountSettingActivity for a result on the hosting
     * activity.
     */
    private ConfirmAccountTask.SimpleMyInfoCallback getSimpleMyInfoCallback(final String forumId,
            final String typeId) {
        return new ConfirmAccountTask.SimpleMyInfoCallback(
                (AboutActivity) mContext) {
            @Override
            public void onResponseSuccess() {
                ActionUtil.composeFeedback(mContext, forumId, typeId);
            }

            @Override
            public void onNoAccountForForum() {
                if (mContext != null) {
                    ((AboutActivity) mContext).startActivityForResult(
                            new Intent(mContext, AccountSettingActivity.class),
                            21);
                }
            }
        };
    }

    /**
     * Turns off the agent's automatic popup so the listener decides what to show: status 0 opens
     * the app's own update dialog, status 1 shows the message_update_already toast, and any other
     * status shows nothing. The listener is set before update starts the check.
     */
    private void versionUpdate() {
        XiaomiUpdateAgent.setUpdateAutoPopup(false);
        XiaomiUpdateAgent.setUpdateListener(new XiaomiUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                if (mContext != null) {
                    switch (updateStatus) {
                        case 0:
                            UiUtil.showUpdateDialog(mContext);
                            break;
                        case 1:
                            UiUtil.showToast(R.string.message_update_already);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        XiaomiUpdateAgent.update(mContext);
    }

    /**
     * Holds a row's child views so that rebinding needs no lookups.
     */
    class ViewHolder {

        TextView tvName;
        ImageView ivArrowRight;
        View vShortLine;
        View vLongLine;
    }

    /**
     * Lets the host take over a row tap; returning true marks it handled and skips the default
     * action.
     */
    public interface OnClickAboutItemListener {

        boolean onClickAboutItem(int nameResId);
    }
}
