/*
 * Stand-in for Answers (an analytics service that no registry serves): the members the app calls.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named analytics event with its attributes.
 */
public class CustomEvent {
    private final String mEventName;
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        mEventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        mAttributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        mAttributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return mEventName + " " + mAttributes;
    }
}
