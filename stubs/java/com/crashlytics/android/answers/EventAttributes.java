// Stand-in for Crashlytics Answers 1.x (not served by any registry): the attributes of an event, in insertion order.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventAttributes {
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public EventAttributes put(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public EventAttributes put(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
