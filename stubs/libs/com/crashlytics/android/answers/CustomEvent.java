// Stand-in for Crashlytics Answers' CustomEvent (com.crashlytics.android.answers.CustomEvent),
// which no registry serves here: a named event with text attributes, for Answers.logCustom.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named analytics event with its attributes. */
public class CustomEvent {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        // This keeps any number of attributes of any length, whereas Answers caps both.
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
