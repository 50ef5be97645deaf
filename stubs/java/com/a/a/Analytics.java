/*
 * Stand-in for the Amplitude SDK's event call the archive screen makes (getInstance().track(event, props)):
 * it hands the event to the Amplitude client stand-in (a_2), which logs it.
 */
package com.a.a;

import org.json.JSONObject;

public class Analytics {
    private static final Analytics _instance = new Analytics();

    public static Analytics getInstance() {
        return _instance;
    }

    public void track(String eventName, JSONObject eventProperties) {
        a_2.a().a(eventName, eventProperties);
    }
}
