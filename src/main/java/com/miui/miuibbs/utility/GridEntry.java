/*
 * Wraps any object as a grid cell. Two shared instances, EMPTY and MORE, serve as markers that
 * callers detect by reference with ==. asList wraps each element of a collection in a new entry.
 */
package com.miui.miuibbs.utility;

import com.miui.miuibbs.R;

import java.util.ArrayList;
import java.util.Collection;

public class GridEntry {

    public final Object object;

    /**
     * String resource used as the title of the MORE cell.
     */
    public static final int MORE_TITLE_RES = R.string.title_more;

    /**
     * Empty Object
     */
    public static final GridEntry EMPTY = new GridEntry(null);
    /**
     * VIEW MORE Button Object
     */
    public static final GridEntry MORE = new GridEntry("more");

    /**
     * A new GridEntry(null) is not EMPTY; only the shared instance matches the == checks in
     * GridAdapter.
     */
    public GridEntry(Object object) {
        this.object = object;
    }

    /**
     * A null collection gives null rather than an empty list; elements keep their order, and null
     * elements become entries wrapping null.
     */
    public static ArrayList<GridEntry> asList(Collection<?> collection) {
        ArrayList<GridEntry> entries;
        if (collection == null) {
            entries = null;
        } else {
            entries = new ArrayList<>();
            for (Object object : collection) {
                entries.add(new GridEntry(object));
            }
        }
        return entries;
    }

}
