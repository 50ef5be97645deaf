/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics) and its Builder (fields answers,
 * beta, core, coreBuilder). The crash-reporting service can't run here: log lines, keys, user data and
 * non-fatal exceptions go to the Android log under the tag "Crashlytics" (not through slf4j, since
 * CrashlyticsAppender feeds this class from logback).
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.beta.Beta;
import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public Crashlytics(Answers answers, Beta beta, CrashlyticsCore core) {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void setBool(String key, boolean value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier=" + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name=" + name);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email=" + email);
    }

    public static class Builder {
        public Answers answers;
        public Beta beta;
        public CrashlyticsCore core;
        public CrashlyticsCore.Builder coreBuilder;
    }
}
