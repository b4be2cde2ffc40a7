/*
 * Gson fills key, name and values from the JSON, and selected stays false unless the JSON carries
 * it. Selection lives on each Values object, so every holder of the same array sees the same
 * choices.
 */
package com.miui.miuibbs.provider;

/**
 * One filter of a forum (for example sort, type or stamp), filled by Gson: the query key, its
 * title, and the values to choose from. The selection is local state kept on each value.
 */
public class ForumFilterInfo {
    private String key;
    private String name;
    private Values[] values;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Values[] getValues() {
        return values;
    }

    /**
     * Clears the selection of every value.
     */
    public void initValues() {
        // Changes the existing Values objects in place instead of replacing them, so references
        // held elsewhere see the cleared state.
        for (Values v : values) {
            v.setSelected(false);
        }
    }

    public static class Values {
        private String value;
        private String label;
        private boolean selected;

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Changes only this value; the others keep their state unless initValues clears them.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
