/*
 * Stand-in for the event call the archive screen makes (getInstance().track(event, props)) on a class named
 * Analytics in the Amplitude SDK's package (obfuscated com.a.a in the app); the SDK has no such class, and the
 * app's own co.prisator.common.logging.Analytics has no track(String, JSONObject). It hands the event to the
 * Amplitude client stand-in (AmplitudeClient.logEvent), which logs it.
 */
package com.amplitude.api;

import org.json.JSONObject;

public class Analytics {
    private static final Analytics _instance = new Analytics();

    public static Analytics getInstance() {
        return _instance;
    }

    public void track(String eventName, JSONObject eventProperties) {
        AmplitudeClient.getInstance().logEvent(eventName, eventProperties);
    }
}
