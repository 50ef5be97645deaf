/*
 * Stand-in for the Amplitude SDK's inner task that sets user properties on the client
 * (AmplitudeClient.setUserProperties' Runnable, which the SDK leaves anonymous: this name only says what it
 * does). The client stand-in (AmplitudeClient) writes them to the log.
 */
package com.amplitude.api;

import org.json.JSONObject;

public class SetUserPropertiesRunnable implements Runnable {
    private final AmplitudeClient _client;
    private final JSONObject _properties;

    public SetUserPropertiesRunnable(AmplitudeClient client, JSONObject properties) {
        _client = client;
        _properties = properties;
    }

    @Override
    public void run() {
        _client.setUserProperties(_properties);
    }
}
