/*
 * Wraps arbitrary objects for list display, taking the text from a FeedbackSelectOption.Item name
 * or a ForumNode name and leaving it null for any other type.
 */
package com.miui.miuibbs.utility;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.option.FeedbackSelectOption;

import java.util.ArrayList;
import java.util.Collection;

public class ListEntry {
    public static final int MAKE_YOUR_CHOICE = R.string.make_choice;
    /**
     * EMPTY wraps a String, so its display text is null.
     */
    public static final ListEntry EMPTY = new ListEntry("empty");

    private final String display;

    public final Object object;

    public ListEntry(Object o) {
        object = o;
        if (object instanceof FeedbackSelectOption.Item) {
            display = ((FeedbackSelectOption.Item) object).name;
        } else if (object instanceof ForumNode) {
            display = ((ForumNode) object).getName();
        } else {
            display = null;
        }
    }

    public static ArrayList<ListEntry> asList(final Collection<?> c) {
        if (c == null) {
            // A null collection yields null, not an empty list.
            return null;
        }

        ArrayList<ListEntry> list = new ArrayList<>();
        for (Object o : c) {
            list.add(new ListEntry(o));
        }
        return list;
    }

    public String getDisplay() {
        return display;
    }
}
