/* Plain stand-in for Adjust's AdjustEvent (not served by Maven Central): an event token with
 * callback parameters, for the Adjust stand-in's log. */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's event drops a callback parameter with a null or empty key or value; this one stores
 * any pair.
 */
public class AdjustEvent {
    private final String eventToken;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    @Override
    public String toString() {
        return eventToken + " " + callbackParameters;
    }
}
