/*
 * Inflates and fills the views for one forum-list row, keyed by an int type shared with
 * ForumListAdapter. setHolder picks the layout for the type, looks up its views into a fresh
 * holder, and stores that holder as the view's tag. updateData later fills that holder from a
 * ForumRecommendInfo. Because rows are recycled, each bind sets visibility both ways for every
 * optional part. Ad rows skip the post fields and only refresh an AdView, and only while the
 * thread-ad preference is on and the channel is not English.
 */
package com.miui.miuibbs.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.constant.Analytics;
import com.miui.miuibbs.provider.ForumRecommendInfo;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AdView;
import com.miui.miuibbs.widget.CircleTransform;

public class ForumListViewHolder {
    /**
     * These must match the type constants in ForumListAdapter, which passes them in.
     */
    private static final int AD_TYPE = 4;
    private static final int NONE_PICTURE_TYPE = 0;
    private static final int ONE_PICTURE_TYPE = 1;
    private static final int MORE_PICTURE_TYPE = 2;
    private static final int VOTE_TYPE = 3;
    /**
     * Fields are filled only for the layouts that contain them, so per-type views stay null for
     * other types, and all post fields stay null for ad rows.
     */
    public ImageView ivForumSingleImage;
    public ImageView ivForumImageOne;
    public ImageView ivForumImageTwo;
    public ImageView ivForumImageThree;
    public ViewGroup vgHeadView;
    public ImageView ivAvatar;
    public TextView tvName;
    public TextView tvGroup;
    public TextView tvForumName;
    public TextView tvForumTitle;
    public TextView tvForumSummary;
    public TextView tvForumType;
    public TextView tvForumDateline;
    public ImageView ivForumViews;
    public TextView tvForumViews;
    public ImageView ivForumReplies;
    public TextView tvForumReplies;
    public ImageView ivForumLikes;
    public TextView tvForumLikes;
    public RelativeLayout rlVoterLayout;
    public TextView tvVoterNumber;
    public AdView adView;
    public LinearLayout llPostStatus;
    public TextView tvPostStatusLeft;
    public TextView tvPostStatusRight;
    public int type;

    /**
     * The view argument and this instance are not read; a new holder is built and returned through
     * the tag of the newly inflated view. The type must be one of the five constants.
     */
    public View setHolder(View view, Context context, ViewGroup parent, int type) {
        ForumListViewHolder tHolder = new ForumListViewHolder();
        switch (type) {
            case NONE_PICTURE_TYPE:
                view = LayoutInflater.from(context).inflate(R.layout.item_forum_none_picture, parent, false);
                break;
            case ONE_PICTURE_TYPE:
                view = LayoutInflater.from(context).inflate(R.layout.item_forum_one_picture, parent, false);
                tHolder.ivForumSingleImage = (ImageView) view.findViewById(R.id.single_image);
                break;
            case MORE_PICTURE_TYPE:
                view = LayoutInflater.from(context).inflate(R.layout.item_forum_more_picture, parent, false);
                tHolder.ivForumImageOne = (ImageView) view.findViewById(R.id.forum_image_one);
                tHolder.ivForumImageTwo = (ImageView) view.findViewById(R.id.forum_image_two);
                tHolder.ivForumImageThree = (ImageView) view.findViewById(R.id.forum_image_three);
                break;
            case VOTE_TYPE:
                view = LayoutInflater.from(context).inflate(R.layout.item_forum_vote, parent, false);
                tHolder.rlVoterLayout = (RelativeLayout) view.findViewById(R.id.vote_view);
                tHolder.tvVoterNumber = (TextView) view.findViewById(R.id.voter_numbers);
                break;
            case AD_TYPE:
                view = LayoutInflater.from(context).inflate(R.layout.item_ad, parent, false);
                // The ViewStub keeps the ad layout uninflated; when the preference is off or the
                // channel is English, adView stays null, and updateData checks for that.
                ViewStub viewStub = (ViewStub) view.findViewById(R.id.ad_layout);
                if (PreferencesUtil.getDefaultPreferences(context).getBoolean("enable_thread_ad", true)
                        && !Util.isEnglishChannel()) {
                    tHolder.adView = (AdView) viewStub.inflate();
                }
                view.setTag(tHolder);
                break;
        }
        // Ad layouts have none of these views, so the lookups are skipped for them.
        if (type != AD_TYPE) {
            tHolder.ivAvatar = (ImageView) view.findViewById(R.id.avatar);
            tHolder.tvName = (TextView) view.findViewById(R.id.name);
            tHolder.tvGroup = (TextView) view.findViewById(R.id.group);
            tHolder.tvForumName = (TextView) view.findViewById(R.id.forum_name);
            tHolder.vgHeadView = (ViewGroup) view.findViewById(R.id.head_view);
            tHolder.tvForumTitle = (TextView) view.findViewById(R.id.forum_title);
            tHolder.tvForumSummary = (TextView) view.findViewById(R.id.forum_summary);
            tHolder.tvForumType = (TextView) view.findViewById(R.id.forum_type);
            tHolder.tvForumDateline = (TextView) view.findViewById(R.id.dateline);
            tHolder.ivForumViews = (ImageView) view.findViewById(R.id.iv_forum_views);
            tHolder.tvForumViews = (TextView) view.findViewById(R.id.forum_views);
            tHolder.ivForumReplies = (ImageView) view.findViewById(R.id.iv_forum_replies);
            tHolder.tvForumReplies = (TextView) view.findViewById(R.id.forum_replies);
            tHolder.ivForumLikes = (ImageView) view.findViewById(R.id.iv_forum_likes);
            tHolder.tvForumLikes = (TextView) view.findViewById(R.id.forum_likes);
            //send status
            tHolder.llPostStatus = (LinearLayout) view.findViewById(R.id.post_status);
            tHolder.tvPostStatusLeft = (TextView) view.findViewById(R.id.post_status_left);
            tHolder.tvPostStatusRight = (TextView) view.findViewById(R.id.post_status_right);
            // adjust the font size for english channel
            if (Util.isEnglishChannel()) {
                tHolder.tvForumTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimensionPixelSize(R.dimen.fontSizePx45));
                tHolder.tvForumSummary.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimensionPixelSize(R.dimen.fontSizePx33));
            }
        }
        view.setTag(tHolder);
        return view;
    }

    /**
     * The holder parameter is the one that gets filled, not this; type must match the layout the
     * holder was built for, or the per-type fields it uses will be null.
     */
    public void updateData(Context context, ForumListViewHolder holder, final ForumRecommendInfo info, int type,
                           boolean isBugForum) {
        if (type != AD_TYPE) {
            final CircleTransform circleTransform = new CircleTransform(context);
            // Requires a non-null first post even for vote and no-picture rows, because the array
            // is read before the switch.
            String[] images = info.getFirstPost().getImgUrls();
            switch (type) {
                case ONE_PICTURE_TYPE:
                    // The adapter picks ONE_PICTURE_TYPE only for exactly one URL, so index 0
                    // exists.
                    loadImage(holder.ivForumSingleImage, images[0], R.drawable.solid_gray_line);
                    break;

                case MORE_PICTURE_TYPE:
                    // MORE_PICTURE_TYPE means two or more URLs. With two, the third slot is
                    // INVISIBLE, which keeps its space so the grid width stays fixed. With three
                    // or more, only the first three are shown.
                    if (images.length == 2) {
                        loadImage(holder.ivForumImageOne, images[0], R.drawable.solid_gray_line);
                        loadImage(holder.ivForumImageTwo, images[1], R.drawable.solid_gray_line);
                        holder.ivForumImageThree.setVisibility(View.INVISIBLE);
                    } else {
                        loadImage(holder.ivForumImageOne, images[0], R.drawable.solid_gray_line);
                        loadImage(holder.ivForumImageTwo, images[1], R.drawable.solid_gray_line);
                        loadImage(holder.ivForumImageThree, images[2], R.drawable.solid_gray_line);
                        holder.ivForumImageThree.setVisibility(View.VISIBLE);
                    }
                    break;
                case VOTE_TYPE:
                    holder.rlVoterLayout.setVisibility(View.VISIBLE);
                    Resources tRes = context.getResources();
                    String tVoterNumberFormat = info.getVoters();
                    // The parsed count picks the plural form, and the raw string fills the format.
                    // For example, voters "1" selects the singular form and is printed as "1".
                    holder.tvVoterNumber.setText(tRes.getQuantityString(R.plurals.voter_numbers,
                            FormatUtil.parseInt(tVoterNumberFormat), tVoterNumberFormat));
                    break;
            }
            // In this mode the author header is hidden, the dateline shows the author's name, and
            // the stamp slot always shows, falling back to the topic_stamp_minus_1 string.
            if (isBugForum) {
                holder.vgHeadView.setVisibility(View.GONE);
                holder.tvForumDateline.setText(info.getUser().getName());
                holder.tvForumType.setVisibility(View.VISIBLE);
                holder.tvForumType.setText(info.getStamp() != null && !TextUtils.isEmpty(info.getStamp().getName()) ? info.getStamp().getName() : context.getString(R.string.topic_stamp_minus_1));
                // The stamp is shown selected only when the fallback text is in use, which lets
                // its style differ through selector state.
                holder.tvForumType.setSelected(holder.tvForumType.getText().toString().equals(context.getString(R.string.topic_stamp_minus_1)));
            } else {
                ImageUtils.loadTransformImage(holder.ivAvatar, info.getUser().getAvatar(), R.drawable.avatar_placeholder,
                        circleTransform);
                holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The class name is compared, not the class, so analytics records the
                        // forum category only inside BbsActivity itself and the section category
                        // everywhere else.
                        if (context.getClass().getSimpleName().equals(BbsActivity.class.getSimpleName())) {
                            BBSMiStatInterface.recordCountEvent(Analytics.Category.PERSONAL_HOMEPAGE, Analytics.Key.CLICK_FORUM);
                        } else {
                            BBSMiStatInterface.recordCountEvent(Analytics.Category.PERSONAL_HOMEPAGE, Analytics.Key.CLICK_SECTION);
                        }
                        ActionUtil.viewHomePage(context, info.getUser().getId());
                    }
                });
                holder.tvName.setText(info.getUser().getName());
                holder.tvGroup.setText(info.getUser().getGroup().getName());
                // send status
                holder.llPostStatus.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(info.getForum().getName())) {
                    holder.tvForumName.setVisibility(View.GONE);
                } else {
                    holder.tvForumName.setVisibility(View.VISIBLE);
                    holder.tvForumName.setText(info.getForum().getName());
                }
                holder.tvForumName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(info.getForum().getUrl())) {
                            BBSMiStatInterface.recordCountEvent(Analytics.Category.FORUM, Analytics.Key.CLICK_SECTION);
                            ActionUtil.viewUrl(context, info.getForum().getUrl());
                        }
                    }
                });
                // lastpost is in seconds; multiplying by 1000L in long arithmetic gives
                // milliseconds without int overflow, for example 1500000000 becomes 1500000000000.
                holder.tvForumDateline.setText(FormatUtil.formateRelativeTime(context, info.getLastpost() * 1000L));
                if (info.getStamp() != null && !TextUtils.isEmpty(info.getStamp().getName())) {
                    holder.tvForumType.setVisibility(View.VISIBLE);
                    holder.tvForumType.setText(info.getStamp().getName());
                } else {
                    holder.tvForumType.setVisibility(View.GONE);
                }
                // Clears any selected state left on a recycled view from a bug-forum bind.
                holder.tvForumType.setSelected(false);
            }
            holder.tvForumTitle.setText(info.getTitle());
            if (TextUtils.isEmpty(info.getReply())) {
                holder.tvForumSummary.setVisibility(View.GONE);
            } else {
                holder.tvForumSummary.setVisibility(View.VISIBLE);
                holder.tvForumSummary.setText(info.getReply());
            }
            // An empty count or "0" hides both the icon and the number.
            if (StringUtils.isEmpty(info.getViews()) || "0".equals(info.getViews())) {
                holder.ivForumViews.setVisibility(View.GONE);
                holder.tvForumViews.setVisibility(View.GONE);
            } else {
                holder.ivForumViews.setVisibility(View.VISIBLE);
                holder.tvForumViews.setVisibility(View.VISIBLE);
                holder.tvForumViews.setText(info.getViews());
            }
            if (StringUtils.isEmpty(info.getReplies()) || "0".equals(info.getReplies())) {
                holder.ivForumReplies.setVisibility(View.GONE);
                holder.tvForumReplies.setVisibility(View.GONE);
            } else {
                holder.ivForumReplies.setVisibility(View.VISIBLE);
                holder.tvForumReplies.setVisibility(View.VISIBLE);
                holder.tvForumReplies.setText(info.getReplies());
            }
            // Likes are never shown on one-picture rows, whatever the count.
            if (type == ONE_PICTURE_TYPE || StringUtils.isEmpty(info.getLikes()) || "0".equals(info.getLikes())) {
                holder.ivForumLikes.setVisibility(View.GONE);
                holder.tvForumLikes.setVisibility(View.GONE);
            } else {
                holder.ivForumLikes.setVisibility(View.VISIBLE);
                holder.tvForumLikes.setVisibility(View.VISIBLE);
                holder.tvForumLikes.setText(info.getLikes());
            }
        } else {
            if (PreferencesUtil.getDefaultPreferences(context).getBoolean("enable_thread_ad", true)
                    && !Util.isEnglishChannel() && holder.adView != null) {
                // adView is null whenever setHolder skipped the stub, so the null check stops the
                // update for those rows even if the preference changed since then.
                holder.adView.update(info.getAdType(), null, info.getFid());
            }
        }
    }

    /**
     * The URL is stored in the view tag under pseudo_topic_image_id, so rebinding a recycled view
     * to the same URL does not start the load again. url must be non-null, since equals is called
     * on it.
     */
    public static void loadImage(ImageView view, String url, int holderId) {
        if (!url.equals(view.getTag(R.id.pseudo_topic_image_id))) {
            ImageUtils.loadImage(view, url, holderId);
            view.setTag(R.id.pseudo_topic_image_id, url);
        }
    }
}
