/*
 * Holds the credit-market page: the user's wealth, a left and a right banner, and two arrays of
 * activity entries, one shown as a list and one as a grid. The banner getters read straight
 * through the nested Banner objects rather than exposing them.
 */
package com.miui.miuibbs.provider;

public class CreditMarketInfo {

    private int wealth;
    private Banner banner1;
    private Banner banner2;
    private ActivityEntry[] activity1;
    private ActivityEntry[] activity2;

    public int getWealth() {
        return wealth;
    }

    /**
     * Reads through banner1 without a null check, so banner1 must be present. The right-banner
     * getters likewise need banner2.
     */
    public String getLeftBannerImg() {
        return banner1.img;
    }

    public String getLeftBannerUrl() {
        return banner1.url;
    }

    public String getRightBannerImg() {
        return banner2.img;
    }

    public String getRightBannerUrl() {
        return banner2.url;
    }

    /**
     * Returns the stored array itself, not a copy, so changes the caller makes affect this object.
     * activity1 backs the list and activity2 backs the grid.
     */
    public ActivityEntry[] getEntryList() {
        return activity1;
    }

    public ActivityEntry[] getEntryGrid() {
        return activity2;
    }

    public static class Banner {
        private String img;
        private String url;
    }

    public static class ActivityEntry {
        /**
         * These are the int values that an entry's type can be compared against.
         */
        public static final int LOTTERY = 1;
        public static final int PRIZE = 2;

        private String name;
        private String icon;
        private String cover;
        private String url;
        private int type;
        private String cost;
        private String ins;
        private String status;

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public String getCover() {
            return cover;
        }

        public String getUrl() {
            return url;
        }

        public int getType() {
            return type;
        }

        public String getCost() {
            return cost;
        }

        public String getInstruction() {
            return ins;
        }

        public String getStatus() {
            return status;
        }
    }
}
