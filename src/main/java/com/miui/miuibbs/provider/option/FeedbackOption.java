/*
 * Parses one feedback form field from a server JSON object into final fields. The static format
 * method reads the case-insensitive "type" value to pick the subclass, and hands select fields on
 * to FeedbackSelectOption.format. The int constants are option ids that are compared with the
 * "optionid" value, and the string constants are the JSON keys the constructor reads.
 */
package com.miui.miuibbs.provider.option;

import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.utility.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackOption {
    private final String sRequired = "1";

    /**
     * These ids differ by channel and are fixed when the class initializes, because
     * Util.isEnglishChannel() is read only then; REGION also switches FeedbackSelectOption to
     * sorting by name.
     */
    public static final int REGION = Util.isEnglishChannel() ? 79 : 104;
    public static final int STAGE = Util.isEnglishChannel() ? 73 : 103;
    public static final int BUG_DESCRIPTION = Util.isEnglishChannel() ? 74 : 79;
    public static final int PROBABILITY = Util.isEnglishChannel() ? 76 : 81;
    public static final int BUG_RETEST = Util.isEnglishChannel() ? 75 : 80;
    public static final int LOG_FILE = Util.isEnglishChannel() ? 78 : 83;

    public static final int PHONE_MODEL = 69;
    public static final int FORUM_TYPE = 0;
    public static final int VERSION_2 = 70;

    public static final String OPTIONID = "optionid";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String IDENTIFIER = "identifier";
    public static final String TYPE = "type";
    public static final String RULES = "rules";
    public static final String MAPPING = "mapping";
    public static final String REQUIRED = "required";

    public static final int SUBJECT_MIN_LENGTH = 3;
    public static final int SUBJECT_MAX_LENGTH = 80;

    public static final int DESCRIPTION_MIN_LENGTH = 3;

    public static enum Type {
        SELECT, TEXTAREA, IMAGE;

        /**
         * Matching ignores case, so "Select" and "SELECT" both give SELECT; any other string
         * throws IllegalArgumentException, which leaves the constructor and format unchecked.
         */
        public static Type format(String type) {
            if (type.equalsIgnoreCase(SELECT.toString())) {
                return SELECT;
            } else if (type.equalsIgnoreCase(TEXTAREA.toString())) {
                return TEXTAREA;
            } else if (type.equalsIgnoreCase(IMAGE.toString())) {
                return IMAGE;
            }
            throw new IllegalArgumentException();
        }

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    public final String title;
    public final String identifier;
    public final String description;
    public final Object rules;
    public final Object mappings;
    public final Type type;
    public final int optionid;
    public final boolean required;

    /**
     * Every key except "mapping" must be present, or getString or get throws JSONException. rules
     * keeps whatever JSON value was sent, and subclasses cast it.
     */
    public FeedbackOption(JSONObject json) throws JSONException {
        optionid = FormatUtil.parseInt(json.getString(OPTIONID));
        title = json.getString(TITLE);
        description = json.getString(DESCRIPTION);
        identifier = json.getString(IDENTIFIER);
        type = Type.format(json.getString(TYPE));
        rules = json.get(RULES);
        mappings = json.opt(MAPPING);
        // Exact string match, so only "1" makes the option required.
        required = json.getString(REQUIRED).equals(sRequired);
    }

    /**
     * Reads "type" once here to choose the class; the chosen constructor then parses the whole
     * object again. Example: "TEXTAREA" yields a FeedbackTextOption.
     */
    public static FeedbackOption format(JSONObject object) throws JSONException {
        final Type type = Type.format(object.getString(TYPE));
        FeedbackOption option;
        switch (type) {
            case SELECT:
                option = FeedbackSelectOption.format(object);
                break;
            case TEXTAREA:
                option = new FeedbackTextOption(object);
                break;
            case IMAGE:
                option = new FeedbackImageOption(object);
                break;
            default:
                option = new FeedbackOption(object);
                break;
        }
        return option;
    }
}
