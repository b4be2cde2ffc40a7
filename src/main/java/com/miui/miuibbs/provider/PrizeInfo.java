/*
 * Carries a prize count and an array of Prize entries, each with a name, description, icon URL and
 * action URL. The fields have no setters, so only reflection, for example a JSON mapper, can fill
 * them.
 */
package com.miui.miuibbs.provider;

/**
 * 抽奖奖品信息
 */
public class PrizeInfo {
    /**
     * Stays -1 unless the incoming data sets it.
     */
    private int count = -1;
    private Prize[] prizes;

    public int getCount() {
        return count;
    }

    public Prize[] getPrizes() {
        return prizes;
    }

    public static class Prize {
        private String prizeName;
        private int winnerId;
        private String description;
        // 图标
        private String icon;
        // 操作链接
        private String url;

        public String getName() {
            return prizeName;
        }

        public String getDescription() {
            return description;
        }

        public String getIconUrl() {
            return icon;
        }

        public String getActionUrl() {
            return url;
        }
    }
}
