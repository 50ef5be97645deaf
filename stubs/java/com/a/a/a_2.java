/*
 * Stand-in for the Amplitude analytics client (com.amplitude.api.AmplitudeClient): a() = getInstance,
 * a(Context, String) = initialize, a(String) = setUserId, b(String) = the "initialized?" check a call makes
 * first, a(e_2) = runOnLogThread, a(String, JSONObject) = logEvent; i = upload threshold, j_2 = upload period
 * in ms. The Amplitude service can't be reached from here: events and user data are written to the Android
 * log under the tag "Amplitude" instead of being uploaded.
 */
package com.a.a;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class a_2 {
    private static final String TAG = "Amplitude";
    private static a_2 _instance;

    public int i = 30;
    public long j_2 = 30000L;
    private String _apiKey;
    private String _userId;

    public static synchronized a_2 a() {
        if (_instance == null) {
            _instance = new a_2();
        }
        return _instance;
    }

    public synchronized void a(Context context, String apiKey) {
        if (context == null || apiKey == null || apiKey.isEmpty()) {
            Log.e(TAG, "initialize needs a context and an API key");
            return;
        }
        _apiKey = apiKey;
    }

    public synchronized void a(String userId) {
        _userId = userId;
        Log.i(TAG, "user id " + userId);
    }

    public synchronized boolean b(String methodName) {
        if (_apiKey == null) {
            Log.e(TAG, "Tried to call " + methodName + " before initialize");
            return false;
        }
        return true;
    }

    public void a(e_2 work) {
        work.run();
    }

    public synchronized void a(String eventType, JSONObject eventProperties) {
        if (!b("logEvent()")) {
            return;
        }
        Log.i(TAG, "event " + eventType + " user=" + _userId + " properties=" + eventProperties);
    }

    synchronized void setUserProperties(JSONObject userProperties) {
        Log.i(TAG, "user properties user=" + _userId + " " + userProperties);
    }
}
