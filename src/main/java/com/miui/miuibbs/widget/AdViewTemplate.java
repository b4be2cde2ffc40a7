/*
 * Fills a caller-supplied container with an ad view chosen by the ad's template id. inflateAdView
 * compares the id against seven known strings and calls the matching builder; an unmatched id adds
 * nothing. Each builder inflates its own layout directly into the parent, finds the child views
 * through the parent, and copies title, summary, source, download count, price or image URLs from
 * the AdData into them. Images go through ImageUtils with a placeholder drawable, rounded by
 * RoundTransform in templates 2.4 and 5.2.
 */
package com.miui.miuibbs.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.model.AdData;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.ImageUtils;

public class AdViewTemplate {
    /**
     * Comparing with the constant first keeps a null template id from throwing; a null id matches
     * no branch, so nothing is inflated. For example, "2.4" inflates ad_template_2_4, while "3.0"
     * or null leaves parent untouched.
     */
    public static void inflateAdView(ViewGroup parent,AdData mData){
        String templateId = mData.getTemplate();
        if ("2.4".equals(templateId)){
            initAdViewTemplate24(parent,mData);
        }else if ("2.5".equals(templateId)){
            initAdViewTemplate25(parent,mData);
        }else if("2.6".equals(templateId)){
            initAdViewTemplate26(parent,mData);
        }else if("2.3".equals(templateId)){
            initAdViewTemplate23(parent,mData);
        }else if("2.1".equals(templateId)){
            initAdViewTemplate21(parent,mData);
        }else if("2.2".equals(templateId)){
            initAdViewTemplate22(parent,mData);
        }else if("5.2".equals(templateId)){
            initAdViewTemplate52(parent,mData);
        }
    }
    /**
     * Builds template 2.5: the summary as the title line, the source, a formatted total-download
     * label and one image. Passing parent as the inflate root attaches the layout to it, so every
     * view is then looked up through parent. If parent already holds views with these ids,
     * findViewById returns the first one in tree order, so parent should be empty beforehand.
     */
    private static void initAdViewTemplate25(ViewGroup parent,AdData mAdInfo) {
        //将子视图添加到父视图中
        LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_template_2_5,parent);
        TextView mTitleView = (TextView) parent.findViewById(R.id.ad_title);
        TextView mSourceView = (TextView) parent.findViewById(R.id.ad_source);
        TextView mDownloadNumView = (TextView) parent.findViewById(R.id.all_download_num);
        ImageView mImageView = (ImageView) parent.findViewById(R.id.ad_img);
        TextView mDownloadView = (TextView) parent.findViewById(R.id.ad_download);
        //设置值
        mTitleView.setText(mAdInfo.getSummary());
        mSourceView.setText(mAdInfo.getSource());
        // The raw download count is first turned into display text by FormatUtil.formatNumberal
        // and then substituted into the all_download_number string resource; templates 2.4 and 2.6
        // build the label the same way.
        String download =parent.getContext().getString(R.string.all_download_number,
                FormatUtil.formatNumberal(parent.getContext(), mAdInfo.getAllDownloadNum()));
        mDownloadNumView.setText(download);
        //图片加载
        String[] imgUrls = mAdInfo.getImgUrls();
        // Only the first URL is shown. A null or empty array yields a null URL, which is handed to
        // ImageUtils together with the placeholder instead of indexing past the end.
        String imgUrl = imgUrls != null && imgUrls.length > 0 ? imgUrls[0] : null;
        ImageUtils.loadImage(mImageView, imgUrl, R.drawable.template_2_5_placeholder);

    }
    /**
     * Builds template 2.4: a header title plus summary, download label and one image. The source
     * view exists in the layout but is set to GONE so it takes no space.
     */
    private static void initAdViewTemplate24(ViewGroup parent,AdData mAdInfo) {
        //将子视图添加到父视图中
        LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_template_2_4,parent);
        TextView mTitleView = (TextView) parent.findViewById(R.id.ad_title_header);
        TextView mSummaryView = (TextView) parent.findViewById(R.id.ad_summary);
        TextView mDownloadNumView = (TextView) parent.findViewById(R.id.all_download_num);
        TextView mSourceView = (TextView) parent.findViewById(R.id.ad_source);
        ImageView mImageView = (ImageView) parent.findViewById(R.id.ad_img);
        TextView mDownloadView = (TextView) parent.findViewById(R.id.ad_download);
        mSourceView.setVisibility(View.GONE);
        //设置值
        mTitleView.setText(mAdInfo.getTitle());
        mSummaryView.setText(mAdInfo.getSummary());
        String download =parent.getContext().getString(R.string.all_download_number,
                FormatUtil.formatNumberal(parent.getContext(), mAdInfo.getAllDownloadNum()));
        mDownloadNumView.setText(download);
        //图片加载
        String[] imgUrls = mAdInfo.getImgUrls();
        String imgUrl = imgUrls != null && imgUrls.length > 0 ? imgUrls[0] : null;
        // The image is loaded through RoundTransform, unlike the plain loadImage used by the
        // single-image 2.5, 2.1 and 2.2 builders.
        ImageUtils.loadTransformImage(mImageView, imgUrl, R.drawable.template_2_4_placeholder,
                new RoundTransform(parent.getContext()));

    }
    /**
     * Builds template 2.6: the summary as title, the source, the download label and three images.
     * The three image URLs are read by index without a length check, so the ad data must carry at
     * least three URLs.
     */
    private static void initAdViewTemplate26(ViewGroup parent,AdData mAdInfo) {
        //将子视图添加到父视图中
        LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_template_2_6,parent);
        TextView mTitleView = (TextView) parent.findViewById(R.id.ad_title);
        mTitleView.setText(mAdInfo.getSummary());

        TextView mSourceView = (TextView) parent.findViewById(R.id.ad_source);
        TextView mDownloadView = (TextView) parent.findViewById(R.id.ad_download);
        mSourceView.setText(mAdInfo.getSource());
        TextView mDownloadNumView = (TextView) parent.findViewById(R.id.all_download_num);
        ImageView mImage1 = (ImageView) parent.findViewById(R.id.ad_img_1);
        ImageView mImage2 = (ImageView) parent.findViewById(R.id.ad_img_2);
        ImageView mImage3 = (ImageView) parent.findViewById(R.id.ad_img_3);
        //设置值
        String download =parent.getContext().getString(R.string.all_download_number,
                FormatUtil.formatNumberal(parent.getContext(), mAdInfo.getAllDownloadNum()));
        mDownloadNumView.setText(download);
        //图片加载
        ImageUtils.loadImage(mImage1, mAdInfo.getImgUrls()[0], R.drawable.template_2_5_placeholder);
        ImageUtils.loadImage(mImage2, mAdInfo.getImgUrls()[1], R.drawable.template_2_5_placeholder);
        ImageUtils.loadImage(mImage3, mAdInfo.getImgUrls()[2], R.drawable.template_2_5_placeholder);
    }
    /**
     * Builds template 2.3: title, source and three images, with the download-count view hidden.
     * Like 2.6, it indexes getImgUrls() at 0, 1 and 2 directly, so three URLs are required.
     */
    private static void initAdViewTemplate23(ViewGroup parent,AdData mAdInfo) {
        //将子视图添加到父视图中
        LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_template_2_3,parent);
        TextView mTitleView = (TextView) parent.findViewById(R.id.ad_title);
        TextView mSourceView = (TextView) parent.findViewById(R.id.ad_source);
        TextView mDownloadNumView = (TextView) parent.findViewById(R.id.all_download_num);
        mDownloadNumView.setVisibility(View.GONE);
        //设置值
        mTitleView.setText(mAdInfo.getTitle());
        mSourceView.setText(mAdInfo.getSource());
        //图片加载
        ImageView mImage1 = (ImageView) parent.findViewById(R.id.ad_img_1);
        ImageView mImage2 = (ImageView) parent.findViewById(R.id.ad_img_2);
        ImageView mImage3 = (ImageView) parent.findViewById(R.id.ad_img_3);

        ImageUtils.loadImage(mImage1, mAdInfo.getImgUrls()[0], R.drawable.template_2_5_placeholder);
        ImageUtils.loadImage(mImage2, mAdInfo.getImgUrls()[1], R.drawable.template_2_5_placeholder);
        ImageUtils.loadImage(mImage3, mAdInfo.getImgUrls()[2], R.drawable.template_2_5_placeholder);
    }
    /**
     * Builds template 2.1: source, title and one image read from getImgUrls()[0], so a non-empty
     * URL array is required.
     */
    private static void initAdViewTemplate21(ViewGroup parent,AdData mAdInfo) {
        //将子视图添加到父视图中
        LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_template_2_1,parent);
        TextView mSourceView = (TextView) parent.findViewById(R.id.ad_source);
        TextView mTitleView = (TextView) parent.findViewById(R.id.ad_title);
        ImageView mImage = (ImageView) parent.findViewById(R.id.ad_img);
        mSourceView.setText(mAdInfo.getSource());
        mTitleView.setText(mAdInfo.getTitle());
        ImageUtils.loadImage(mImage, mAdInfo.getImgUrls()[0], R.drawable.template_2_5_placeholder);
    }
    /**
     * Builds template 2.2, which differs from 2.1 in showing the summary instead of the title and
     * hiding the download-count view.
     */
    private static void initAdViewTemplate22(ViewGroup parent,AdData mAdInfo) {
        //将子视图添加到父视图中
        LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_template_2_2,parent);
        TextView mSourceView = (TextView) parent.findViewById(R.id.ad_source);
        TextView mTitleView = (TextView) parent.findViewById(R.id.ad_title);
        ImageView mImage = (ImageView) parent.findViewById(R.id.ad_img);
        TextView mDownloadNumView = (TextView) parent.findViewById(R.id.all_download_num);
        mDownloadNumView.setVisibility(View.GONE);
        mSourceView.setText(mAdInfo.getSource());
        mTitleView.setText(mAdInfo.getSummary());
        ImageUtils.loadImage(mImage, mAdInfo.getImgUrls()[0], R.drawable.template_2_5_placeholder);
    }
    /**
     * Builds template 5.2: a header title, the summary, a price taken from the ad's extra data,
     * and one rounded image. It is public, so callers can also reach it without going through
     * inflateAdView.
     */
    public static void initAdViewTemplate52(ViewGroup parent,AdData mAdInfo) {
        //将子视图添加到父视图中
        LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_template_5_2,parent);
        TextView mTitleView = (TextView) parent.findViewById(R.id.ad_title_header);
        TextView mMessageView = (TextView) parent.findViewById(R.id.ad_summary);
        //价格
        TextView mPrizeView = (TextView) parent.findViewById(R.id.ad_prize);
        ImageView mImageView = (ImageView) parent.findViewById(R.id.ad_img);
        //设置值
        mTitleView.setText(mAdInfo.getTitle());
        mMessageView.setText(mAdInfo.getSummary());
        // getExtra() is dereferenced directly, so ads using this template must carry extra data
        // with a price.
        mPrizeView.setText(mAdInfo.getExtra().getPrice());
        //图片加载
        String[] imgUrls = mAdInfo.getImgUrls();
        String imgUrl = imgUrls != null && imgUrls.length > 0 ? imgUrls[0] : null;
        ImageUtils.loadTransformImage(mImageView, imgUrl, R.drawable.template_2_4_placeholder, new RoundTransform(parent.getContext()));
    }
}
