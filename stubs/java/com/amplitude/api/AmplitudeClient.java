/*
 * Stand-in for the Amplitude analytics client (com.amplitude.api.AmplitudeClient): getInstance, initialize,
 * setUserId, contextAndApiKeySet (the "initialized?" check a call makes first), runOnLogThread, logEvent;
 * eventUploadThreshold and eventUploadPeriodMillis (ms) set directly. The Amplitude service can't be reached
 * from here: events and user data are written to the Android log under the tag "Amplitude" instead of being
 * uploaded.
 */
package com.amplitude.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AmplitudeClient {
    private static final String TAG = "Amplitude";
    private static AmplitudeClient _instance;

    public int eventUploadThreshold = 30;
    public long eventUploadPeriodMillis = 30000L;
    private String _apiKey;
    private String _userId;

    public static synchronized AmplitudeClient getInstance() {
        if (_instance == null) {
            _instance = new AmplitudeClient();
        }
        return _instance;
    }

    public synchronized void initialize(Context context, String apiKey) {
        if (context == null || apiKey == null || apiKey.isEmpty()) {
            Log.e(TAG, "initialize needs a context and an API key");
            return;
        }
        _apiKey = apiKey;
    }

    public synchronized void setUserId(String userId) {
        _userId = userId;
        Log.i(TAG, "user id " + userId);
    }

    public synchronized boolean contextAndApiKeySet(String methodName) {
        if (_apiKey == null) {
            Log.e(TAG, "Tried to call " + methodName + " before initialize");
            return false;
        }
        return true;
    }

    public void runOnLogThread(Runnable work) {
        work.run();
    }

    public synchronized void logEvent(String eventType, JSONObject eventProperties) {
        if (!contextAndApiKeySet("logEvent()")) {
            return;
        }
        Log.i(TAG, "event " + eventType + " user=" + _userId + " properties=" + eventProperties);
    }

    synchronized void setUserProperties(JSONObject userProperties) {
        Log.i(TAG, "user properties user=" + _userId + " " + userProperties);
    }
}
