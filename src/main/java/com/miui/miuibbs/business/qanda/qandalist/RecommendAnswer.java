/*
 * Holds the recommended answer shown under a question, filled by Gson. type "img" marks an ad and
 * an empty or null type marks a title-only entry, while other values leave the layout to the image
 * count.
 */
package com.miui.miuibbs.business.qanda.qandalist;

import com.miui.miuibbs.util.StringUtils;

import java.util.ArrayList;

public class RecommendAnswer {
    public ArrayList<String> imgUrls;
    public String message;
    public String likes;
    public String type;

    /*
     * 根据type判断是否是广告
     */
    public boolean isAdType() {
        return "img".equals(type);
    }

    /*
     * 获取第一张图片的url，没有则返回空串
     */
    public String getFirstImageUrl() {
        // A null or empty image list gives "".
        return imgUrls != null && imgUrls.size() > 0 ? imgUrls.get(0) : "";
    }

    /*
     * 只有标题
     */
    public boolean isOnlyTitle() {
        return StringUtils.isEmpty(type);
    }
}
