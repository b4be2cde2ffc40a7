/*
 * Describes one entry in a check-in ranking and moves it to and from the local provider tables.
 * The cursor constructor and toContentValues use the same column-name constants, so a row written
 * with toContentValues reads back into an equal object. Two static helpers map a ranking type (0
 * for today, 1 for total) to its BbsProvider Uri and its server Path, which keeps the local table
 * and the fetched list paired.
 */
package com.miui.miuibbs.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import com.miui.miuibbs.api.Path;

public class CheckRankInfo {

    public static final int TYPE_TODAY_RANK = 0;
    public static final int TYPE_TOTAL_RANK = 1;

    /**
     * The constructor and toContentValues both use these column names, so renaming one changes
     * both the stored key and the read key at once.
     */
    public static final String NAME = "name";
    public static final String UID = "uid";
    public static final String AVATAR = "avatar";
    public static final String GROUPTITLE = "groupTitle";
    public static final String LXTIMES = "lxtimes";
    public static final String LASTTIME = "lasttiime";
    public static final String RICH = "rich";
    public static final String ISDOUBLE = "isdouble";
    public static final String TOTALTIMES = "totaltimes";
    public static final String OFFSET = "offset";
    public static final String TYPE_NORMAL = "1";
    public static final String TYPE_DOUBLE = "2";
    public static final String TYPE_EXTRA = "3";
    public static final String TYPE_DOUBLE_AND_EXTRA = "4";

    private String name;
    private String uid;
    private String avatar;
    private String grouptitle;
    private String lxtimes;
    private String lasttime;
    private String rich;
    private String isdouble;
    private String totaltimes;
    private int offset;

    /**
     * Reads every field from the cursor's current row. The cursor must be on a row, and all ten
     * columns must exist, or getColumnIndex gives -1 and the read fails. offset is the only field
     * read as an int.
     */
    public CheckRankInfo(Cursor cursor) {
        name = cursor.getString(cursor.getColumnIndex(NAME));
        uid  = cursor.getString(cursor.getColumnIndex(UID));
        avatar  = cursor.getString(cursor.getColumnIndex(AVATAR));
        grouptitle  = cursor.getString(cursor.getColumnIndex(GROUPTITLE));
        lxtimes  = cursor.getString(cursor.getColumnIndex(LXTIMES));
        lasttime  = cursor.getString(cursor.getColumnIndex(LASTTIME));
        rich  = cursor.getString(cursor.getColumnIndex(RICH));
        isdouble  = cursor.getString(cursor.getColumnIndex(ISDOUBLE));
        totaltimes  = cursor.getString(cursor.getColumnIndex(TOTALTIMES));
        offset  = cursor.getInt(cursor.getColumnIndex(OFFSET));
    }
    public String getName() {
        return this.name;
    }
    public String getUid() {
        return this.uid;
    }
    public String getAvatar() {
        return this.avatar;
    }
    public String getGrouptitle() {
        return this.grouptitle;
    }
    public String getLxtimes() {
        return this.lxtimes;
    }
    public String getLasttime() {
        return this.lasttime;
    }
    public String getRich(){
        return this.rich;
    }
    public String getIsdouble(){
        return this.isdouble;
    }
    public String getTotaltimes() {
        return this.totaltimes;
    }
    public int getOffset() {
        return this.offset;
    }
    /**
     * Puts all ten fields under the keys the constructor reads. For example, a value inserted
     * through getDbUri(TYPE_TODAY_RANK) and read back with new CheckRankInfo(cursor) returns the
     * same name, uid and offset. offset is stored as an Integer.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(NAME, name);
        cv.put(UID, uid);
        cv.put(AVATAR, avatar);
        cv.put(GROUPTITLE, grouptitle);
        cv.put(LXTIMES, lxtimes);
        cv.put(LASTTIME, lasttime);
        cv.put(RICH, rich);
        cv.put(ISDOUBLE, isdouble);
        cv.put(TOTALTIMES, totaltimes);
        cv.put(OFFSET, offset);
        return cv;
    }
    /**
     * Maps a ranking type to its provider table: 0 gives sCheckTodayRankUri and 1 gives
     * sCheckTotalRankUri. Any other value, such as 2, falls through the switch and returns null,
     * so callers must handle null.
     */
    public static Uri getDbUri(int tipsType) {
        Uri dbUri = null;
        switch (tipsType) {
            case TYPE_TODAY_RANK:
                dbUri = BbsProvider.sCheckTodayRankUri;
                break;
            case TYPE_TOTAL_RANK:
                dbUri = BbsProvider.sCheckTotalRankUri;
                break;
        }
        return dbUri;
    }
    /**
     * Matches getDbUri case for case: 0 gives CHECK_IN_TODAY_RANK and 1 gives CHECK_IN_TOTAL_RANK.
     * Other values return null, so the path and the table chosen for one type always match.
     */
    public static String getPath(int type) {
        String path = null;
        switch (type) {
            case TYPE_TODAY_RANK:
                path = Path.CHECK_IN_TODAY_RANK;
                break;
            case TYPE_TOTAL_RANK:
                path = Path.CHECK_IN_TOTAL_RANK;
                break;
        }
        return path;
    }
}
