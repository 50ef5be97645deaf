/*
 * Stand-in for the Amplitude SDK's inner task that sets user properties on the client
 * (AmplitudeClient.setUserProperties' Runnable). The client stand-in (a_2) writes them to the log.
 */
package com.a.a;

import org.json.JSONObject;

public class e_2 implements Runnable {
    private final a_2 _client;
    private final JSONObject _properties;

    public e_2(a_2 client, JSONObject properties) {
        _client = client;
        _properties = properties;
    }

    @Override
    public void run() {
        _client.setUserProperties(_properties);
    }
}
