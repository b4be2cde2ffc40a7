/*
 * Read-only holder for one ad's fields: texts, link targets, arrays of view and click monitor
 * URLs, image and icon URLs, package name, download count and a nested Extra block with prices. It
 * has only getters and no constructor of its own, so each field keeps its Java default (null, or 0
 * for allDownloadNum) until set reflectively, and callers must expect null from every reference
 * getter. The static constants are fixed strings grouped by prefix: template codes, the two action
 * names, key names and shop values.
 */
package com.miui.miuibbs.model;

public class AdData {
    public static final String TEMPLATE_1_4 = "1.4";
    public static final String TEMPLATE_2_1 = "2.1";
    public static final String TEMPLATE_2_2 = "2.2";
    public static final String TEMPLATE_2_3 = "2.3";
    public static final String TEMPLATE_2_4 = "2.4";
    public static final String TEMPLATE_2_5 = "2.5";
    public static final String TEMPLATE_2_6 = "2.6";
    public static final String TEMPLATE_5_2 = "5.2";
    public static final String ACTION_CLICK = "CLICK";
    public static final String ACTION_VIEW = "VIEW";
    public static final String CID = "cid";
    public static final String COMMODITY_ID = "commodityId";
    public static final String TOPIC_TAG_ID = "1.20.d.1";
    public static final String MISHOP_AD = "miShop_ad";
    public static final String MISHOP_URL = "http://m.mi.com/p?pid=101";
    public static final String MISHOP_SUBCID = "000";
    public static final String MISHOP_CID = "112";
    private String title;
    private String summary;
    private String actionUrl;
    private String landingPageUrl;
    private String id;
    private String sequence;
    private String[] viewMonitorUrls;
    private String[] clickMonitorUrls;
    private String ex;
    private String tagId;
    private String template;
    private String targetType;
    private String packageName;
    private String[] imgUrls;
    private String iconUrl;
    /**
     * A primitive, so a missing value reads as 0, never null.
     */
    private long allDownloadNum;
    private String source;
    private Extra extra;

    public String getActionUrl() {
        return actionUrl;
    }

    public String getEx() {
        return ex;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getLandingPageUrl() {
        return landingPageUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSequence() {
        return sequence;
    }

    public String getSource() {
        return source;
    }

    public String getSummary() {
        return summary;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getTemplate() {
        return template;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored array itself, not a copy, so edits by a caller change this AdData; the
     * same holds for getImgUrls and getViewMonitorUrls.
     */
    public String[] getClickMonitorUrls() {
        return clickMonitorUrls;
    }

    public String[] getImgUrls() {
        return imgUrls;
    }

    public String[] getViewMonitorUrls() {
        return viewMonitorUrls;
    }

    public long getAllDownloadNum() {
        return allDownloadNum;
    }

    public Extra getExtra() {
        return extra;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing AdData. Field names use
     * underscores while getters use camel case, e.g. market_price is read by getMarketPrice;
     * prices stay strings, not numbers.
     */
    public class Extra {
        private String product_id;
        private String market_price;
        private String price;

        public String getProductId() {
            return product_id;
        }

        public String getMarketPrice() {
            return market_price;
        }

        public String getPrice() {
            return price;
        }
    }
}
