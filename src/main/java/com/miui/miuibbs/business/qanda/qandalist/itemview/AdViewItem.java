/*
 * Renders an advertisement row in the Q&A list as a single image that spans the screen width.
 * newView inflates the layout, sizes the image and stores a ViewHolder in the view's tag. bindView
 * reads that holder, loads the item's first image and sets where a tap leads. Both methods call
 * checkWidthAndHeight first, so the static size is filled on first use and then shared by every
 * instance.
 */
package com.miui.miuibbs.business.qanda.qandalist.itemview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.business.qanda.qandadetail.QAndADetailActivity;
import com.miui.miuibbs.business.qanda.qandalist.QAndABaseViewItemImpl;
import com.miui.miuibbs.business.qanda.qandalist.QAndAInfoResult;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.PxUtil;

public class AdViewItem extends QAndABaseViewItemImpl {

    /**
     * Static and in pixels, so every ad row uses the same size. Both values stay zero until
     * checkWidthAndHeight runs and are not recomputed after that.
     */
    private static double mImageWidth;
    private static double mImageHeight;

    @Override
    public View newView(Context context, ViewGroup container) {
        View tView = LayoutInflater.from(context).inflate(R.layout.item_only_one_image, container, false);
        ViewHolder tViewHolder = new ViewHolder();
        tViewHolder.ivAd = (ImageView) tView.findViewById(R.id.ivAd);
        ViewGroup.LayoutParams tParams = tViewHolder.ivAd.getLayoutParams();
        checkWidthAndHeight(context);
        tParams.height = (int) mImageHeight;
        tParams.width = (int) mImageWidth;
        tViewHolder.ivAd.setLayoutParams(tParams);
        tView.setTag(tViewHolder);
        return tView;
    }

    @Override
    public void bindView(View view, final Context context, final QAndAInfoResult qAndAInfoResult) {
        ViewHolder tViewHolder = (ViewHolder) view.getTag();
        // Called again here so bindView still has a size if it runs before newView, because
        // loadImage is given these values as int width and height.
        checkWidthAndHeight(context);
        ImageUtils.loadImage(tViewHolder.ivAd, qAndAInfoResult.getFirstImageUrl(), R.drawable.solid_gray_line, new Double(mImageWidth).intValue(), new Double(mImageHeight).intValue());

        tViewHolder.ivAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A specialType of "1" opens the in-app detail screen with answer set to false.
                // Any other value, including null, opens the item's url through ActionUtil.
                if ("1".equals(qAndAInfoResult.specialType)) {
                    Intent tIntent = new Intent(context, QAndADetailActivity.class);
                    tIntent.setAction("show_detail");
                    tIntent.putExtra("tid", qAndAInfoResult.id);
                    tIntent.putExtra("pid", qAndAInfoResult.pid);
                    tIntent.putExtra("answer", false);
                    context.startActivity(tIntent);
                } else {
                    ActionUtil.viewUrl(context, qAndAInfoResult.url);
                }
            }
        });
    }

    // Image fills the screen width at a 1080x360 aspect ratio
    private void checkWidthAndHeight(Context context) {
        // Recomputes only while either value is not positive. For a 1080-pixel screen the height
        // becomes 1080*360/1080 = 360, and for a 720-pixel screen it becomes 240.
        if (mImageWidth <= 0 || mImageHeight <= 0) {
            mImageWidth = PxUtil.getScreenWidth(context);
            mImageHeight = mImageWidth * 360 / 1080;
        }
    }

    private class ViewHolder {
        public ImageView ivAd;
    }
}
