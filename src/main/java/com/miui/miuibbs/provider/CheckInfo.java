/*
 * Holds a user's check-in state: whether they are checked in, the last check-in time, the streak,
 * the total count and the level.
 */
package com.miui.miuibbs.provider;

import com.google.gson.annotations.SerializedName;

public class CheckInfo {

    public static final String LASTTIME = "lasttime";
    public static final String CONTINUUM = "continuum";
    public static final String LEVEL = "level";
    public static final String TOTAL = "total";

    /**
     * Gson fills checked from the JSON key "error". getChecked treats only the value 1 as checked,
     * so 0 and 2 both give false.
     */
    @SerializedName("error")
    private int checked;
    private long lasttime;
    //连续签到
    private int continuum;
    //累计签到
    private int total;
    private int level;
    public boolean getChecked() {
        return checked == 1;
    }
    public int getTotal() {
        return this.total;
    }
    public int getContinuum() {
        return this.continuum;
    }
    public int getLevel() {
        return this.level;
    }
    public long getLasttime() {
        return this.lasttime;
    }
}
