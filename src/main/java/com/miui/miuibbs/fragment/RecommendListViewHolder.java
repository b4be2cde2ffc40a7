/*
 * Builds and fills list rows for a recommendation feed in two steps. setHolder inflates one of
 * four layouts chosen by an integer type, caches that layout's child views in a fresh holder and
 * stores the holder as the row's tag. updateData later writes an IndexRecommendInfo into those
 * cached views. Both calls must get the same type, since each type caches only the image views its
 * layout has and updateData reads only those. Ad rows skip the shared title, summary and counter
 * views, and their AdView exists only when the ad preference is on and the English channel is off.
 */
package com.miui.miuibbs.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.IndexRecommendInfo;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AdView;

public class RecommendListViewHolder {
    /**
     * Records the type given to setHolder; only the image fields belonging to that type are
     * non-null.
     */
    public int mType;
    /**
     * Image slots: setHolder fills only the ones present in the inflated layout and leaves the
     * rest null.
     */
    public ImageView ivForumBigImage;
    public ImageView ivForumSingleImage;
    public ImageView ivForumImageOne;
    public ImageView ivForumImageTwo;
    public ImageView ivForumImageThree;
    public TextView tvForumTitle;
    public TextView tvForumSummary;
    public TextView tvForumType;
    public LinearLayout llForumInfo;
    public TextView tvForumAuthorName;
    public ImageView ivForumViews;
    public TextView tvForumViews;
    public ImageView ivForumReplies;
    public TextView tvForumReplies;
    public ImageView ivForumLikes;
    public TextView tvForumLikes;
    /**
     * Null for non-ad rows. Also null for ad rows inflated while the preference was off or the
     * English channel was on, because the stub is then never inflated.
     */
    public AdView adView;

    /**
     * Public, unlike the picture types: types 0 to 2 are picture rows and 3 is the ad row.
     */
    public static final int AD_TYPE = 3;

    private static final int BIG_PICTURE_TYPE = 0;
    private static final int ONE_PICTURE_TYPE = 1;
    private static final int MORE_PICTURE_TYPE = 2;

    /**
     * For the four known types the incoming convertView is discarded and a new row is inflated,
     * then returned with a new holder as its tag; the instance this is called on is not changed.
     * An unknown type matches no case and leaves convertView as passed, so the later findViewById
     * and setTag calls need it to be non-null.
     */
    public View setHolder(View convertView, Context context, ViewGroup parent, int type) {
        RecommendListViewHolder tHolder = new RecommendListViewHolder();
        switch (type) {
            case BIG_PICTURE_TYPE:
                // Passing false leaves the row unattached, and the parent only supplies layout
                // parameters.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_recommend_big_picture, parent, false);
                tHolder.ivForumBigImage = (ImageView) convertView.findViewById(R.id.forum_image);
                break;

            case ONE_PICTURE_TYPE:
                convertView = LayoutInflater.from(context).inflate(R.layout.item_recommend_one_picture, parent, false);
                tHolder.ivForumSingleImage = (ImageView) convertView.findViewById(R.id.forum_image);
                break;

            case MORE_PICTURE_TYPE:
                convertView = LayoutInflater.from(context).inflate(R.layout.item_recommend_more_picture, parent, false);
                // The layout has three image slots, and updateData hides the third when only two
                // URLs are given.
                tHolder.ivForumImageOne = (ImageView) convertView.findViewById(R.id.forum_image_one);
                tHolder.ivForumImageTwo = (ImageView) convertView.findViewById(R.id.forum_image_two);
                tHolder.ivForumImageThree = (ImageView) convertView.findViewById(R.id.forum_image_three);
                break;

            case AD_TYPE:
                convertView = LayoutInflater.from(context).inflate(R.layout.item_ad, parent, false);
                final ViewStub viewStub = (ViewStub) convertView.findViewById(R.id.ad_layout);
                // The preference defaults to true, so ads show unless the key was stored as false.
                if (PreferencesUtil.getDefaultPreferences(context).getBoolean(
                        "enable_thread_ad", true)
                        && !Util.isEnglishChannel()) {
                    // Left uninflated otherwise, which keeps adView null.
                    tHolder.adView = (AdView) viewStub.inflate();
                }
                break;
        }

        // All three picture layouts are looked up with the same ids, so each must contain these
        // views.
        if (type != AD_TYPE) {
            tHolder.tvForumTitle = (TextView) convertView.findViewById(R.id.forum_title);
            tHolder.tvForumSummary = (TextView) convertView.findViewById(R.id.forum_summary);
            tHolder.tvForumType = (TextView) convertView.findViewById(R.id.forum_type);
            tHolder.llForumInfo = (LinearLayout) convertView.findViewById(R.id.forum_info);
            tHolder.tvForumAuthorName = (TextView) convertView.findViewById(R.id.forum_author_name);
            tHolder.ivForumViews = (ImageView) convertView.findViewById(R.id.iv_forum_views);
            tHolder.tvForumViews = (TextView) convertView.findViewById(R.id.forum_views);
            tHolder.ivForumReplies = (ImageView) convertView.findViewById(R.id.iv_forum_replies);
            tHolder.tvForumReplies = (TextView) convertView.findViewById(R.id.forum_replies);
            tHolder.ivForumLikes = (ImageView) convertView.findViewById(R.id.iv_forum_likes);
            tHolder.tvForumLikes = (TextView) convertView.findViewById(R.id.forum_likes);

            // English builds override the layout's text sizes with the fontSizePx45 and
            // fontSizePx33 dimensions. COMPLEX_UNIT_PX stops setTextSize from scaling the
            // already-converted pixel values again.
            if (Util.isEnglishChannel()) {
                tHolder.tvForumTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimensionPixelSize(R.dimen.fontSizePx45));
                tHolder.tvForumSummary.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimensionPixelSize(R.dimen.fontSizePx33));
            }
        }

        tHolder.mType = type;
        // The tag lets a recycled row hand back its cached views through getTag without repeating
        // the lookups.
        convertView.setTag(tHolder);

        return convertView;
    }

    /**
     * Fills the views cached in tHolder, not those of this instance. type should equal
     * tHolder.mType, or the image fields used here may be null. Optional views are switched both
     * ways rather than only hidden, because recycled rows would otherwise keep the previous item's
     * state.
     */
    public void updateData(Context mContext, RecommendListViewHolder tHolder, IndexRecommendInfo tIndexRecommendInfo, int type) {
        if (type != AD_TYPE) {
            switch (type) {
                case BIG_PICTURE_TYPE:
                    ForumListViewHolder.loadImage(tHolder.ivForumBigImage, tIndexRecommendInfo.getImage(), R.drawable.solid_gray_line);
                    break;

                case ONE_PICTURE_TYPE:
                    // Single-image rows drop the first character of the image string before
                    // loading, so a value of length 10 loads its last 9 characters. The value must
                    // be non-empty for substring(1).
                    ForumListViewHolder.loadImage(tHolder.ivForumSingleImage, tIndexRecommendInfo.getImage().substring(1), R.drawable.solid_gray_line);
                    break;

                case MORE_PICTURE_TYPE:
                    // URLs are separated by CRLF. "a\r\nb" gives two entries and hides the third
                    // slot. The else branch reads indices 0 to 2, so it needs at least three
                    // entries, and any beyond the third are ignored.
                    String[] tImage = tIndexRecommendInfo.getImage().split("\\r\\n");
                    if (tImage.length == 2) {
                        ForumListViewHolder.loadImage(tHolder.ivForumImageOne, tImage[0], R.drawable.solid_gray_line);
                        ForumListViewHolder.loadImage(tHolder.ivForumImageTwo, tImage[1], R.drawable.solid_gray_line);
                        // INVISIBLE rather than GONE keeps the third slot's space in the layout.
                        tHolder.ivForumImageThree.setVisibility(View.INVISIBLE);
                    } else {
                        ForumListViewHolder.loadImage(tHolder.ivForumImageOne, tImage[0], R.drawable.solid_gray_line);
                        ForumListViewHolder.loadImage(tHolder.ivForumImageTwo, tImage[1], R.drawable.solid_gray_line);
                        ForumListViewHolder.loadImage(tHolder.ivForumImageThree, tImage[2], R.drawable.solid_gray_line);
                        // Restored because a recycled row may have hidden this slot for a
                        // two-image item.
                        tHolder.ivForumImageThree.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            tHolder.tvForumTitle.setText(tIndexRecommendInfo.getName());

            // One-picture rows never touch the summary, leaving it as the layout or an earlier
            // bind set it.
            if (type != ONE_PICTURE_TYPE) {
                if (TextUtils.isEmpty(tIndexRecommendInfo.getSummary())) {
                    tHolder.tvForumSummary.setVisibility(View.GONE);
                } else {
                    tHolder.tvForumSummary.setVisibility(View.VISIBLE);
                    tHolder.tvForumSummary.setText(tIndexRecommendInfo.getSummary());
                }
            }

            // Each link of the thread, stamp and name chain is null-checked, and the type label
            // shows only when a stamp name exists.
            if (tIndexRecommendInfo.getThread() == null
                    || tIndexRecommendInfo.getThread().getStamp() == null
                    || TextUtils.isEmpty(tIndexRecommendInfo.getThread().getStamp().getName())) {
                tHolder.tvForumType.setVisibility(View.GONE);
            } else {
                tHolder.tvForumType.setVisibility(View.VISIBLE);
                tHolder.tvForumType.setText(tIndexRecommendInfo.getThread().getStamp().getName());
            }

            // Without an author the whole info bar is hidden, and the counters inside it are left
            // as they were.
            if (TextUtils.isEmpty(tIndexRecommendInfo.getAuthorName())) {
                tHolder.llForumInfo.setVisibility(View.GONE);
            } else {
                tHolder.llForumInfo.setVisibility(View.VISIBLE);
                tHolder.tvForumAuthorName.setText(tIndexRecommendInfo.getAuthorName());

                // Views and replies are hidden when empty or when the string is exactly "0". The
                // zero test is a string match, not a numeric one.
                if (!StringUtils.isEmpty(tIndexRecommendInfo.getViews()) && !"0".equals(tIndexRecommendInfo.getViews())) {
                    tHolder.ivForumViews.setVisibility(View.VISIBLE);
                    tHolder.tvForumViews.setVisibility(View.VISIBLE);
                    tHolder.tvForumViews.setText(tIndexRecommendInfo.getViews());
                } else {
                    tHolder.ivForumViews.setVisibility(View.GONE);
                    tHolder.tvForumViews.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(tIndexRecommendInfo.getReplies()) && !"0".equals(tIndexRecommendInfo.getReplies())) {
                    tHolder.ivForumReplies.setVisibility(View.VISIBLE);
                    tHolder.tvForumReplies.setVisibility(View.VISIBLE);
                    tHolder.tvForumReplies.setText(tIndexRecommendInfo.getReplies());
                } else {
                    tHolder.ivForumReplies.setVisibility(View.GONE);
                    tHolder.tvForumReplies.setVisibility(View.GONE);
                }

                // Likes are never shown on one-picture rows, whatever the count.
                if (type != ONE_PICTURE_TYPE && !StringUtils.isEmpty(tIndexRecommendInfo.getLikes()) && !"0".equals(tIndexRecommendInfo.getLikes())) {
                    tHolder.ivForumLikes.setVisibility(View.VISIBLE);
                    tHolder.tvForumLikes.setVisibility(View.VISIBLE);
                    tHolder.tvForumLikes.setText(tIndexRecommendInfo.getLikes());
                } else {
                    tHolder.ivForumLikes.setVisibility(View.GONE);
                    tHolder.tvForumLikes.setVisibility(View.GONE);
                }
            }
        } else {
            // Repeats the preference and channel check from setHolder and adds a null check. Rows
            // inflated while ads were off have no AdView, so update is only called on a non-null
            // adView.
            if (PreferencesUtil.getDefaultPreferences(mContext).getBoolean(
                    "enable_thread_ad", true)
                    && !Util.isEnglishChannel()
                    && tHolder.adView != null) {
                tHolder.adView.update(tIndexRecommendInfo.getAdType(), null, null);
            }
        }
    }
}
