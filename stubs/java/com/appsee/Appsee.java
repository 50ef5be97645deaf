/*
 * Stand-in for Appsee session recording (com.appsee.Appsee). The service can't run here: calls are written
 * to the Android log under the tag "Appsee".
 */
package com.appsee;

import android.util.Log;

public class Appsee {
    private static final String TAG = "Appsee";

    public static void start(String apiKey) {
        Log.i(TAG, "start");
    }

    public static void startScreen(String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user id " + userId);
    }

    public static void addEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }
}
