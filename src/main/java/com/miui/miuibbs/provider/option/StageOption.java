/*
 * Maps the running build's stage to one of three item keys and returns that item's sorted position
 * in the stage option.
 */
package com.miui.miuibbs.provider.option;

import com.miui.miuibbs.util.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class StageOption extends FeedbackSelectOption {
    public static final String ID = String.valueOf(STAGE);

    public static final String ALPHA = "1";
    public static final String DEV = "2";
    public static final String STABLE = "3";

    public StageOption(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Checks alpha first, then development; any other build counts as stable. The result is -1
     * when the server's rules lack the chosen key.
     */
    public int indexOfStage() {
        final String stage;
        if (Build.IS_ALPHA_BUILD) {
            stage = ALPHA;
        } else if (Build.IS_DEVELOPMENT_VERSION) {
            stage = DEV;
        } else {
            stage = STABLE;
        }
        return super.findIndexByKey(stage);
    }
}
