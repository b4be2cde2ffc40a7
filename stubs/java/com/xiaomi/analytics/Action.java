// Stand-in for the analytics SDK's event base class: an event name plus its parameters.
package com.xiaomi.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Action {

    private final String mName;
    private final Map<String, Object> mParams = new LinkedHashMap<String, Object>();

    protected Action(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public Action addParam(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public Action addParam(String key, long value) {
        mParams.put(key, value);
        return this;
    }

    public Map<String, Object> getParams() {
        return Collections.unmodifiableMap(mParams);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mName + ", " + mParams + "}";
    }
}
