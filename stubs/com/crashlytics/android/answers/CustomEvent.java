/* Plain stand-in for Crashlytics Answers' CustomEvent (not served by Maven Central): a named event
 * with attributes, for the Answers stand-in's log. */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        // Any key and value are stored unchecked here, unlike Answers, which validates and limits
        // custom attributes.
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
