/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics) and its Builder (a_3: fields
 * a = Answers, b = Beta, c = CrashlyticsCore, d = CrashlyticsCore.Builder). The crash-reporting service
 * can't run here: log lines, keys, user data and non-fatal exceptions go to the Android log under the tag
 * "Crashlytics" (not through slf4j, since CrashlyticsAppender feeds this class from logback).
 * a(String) = log, a(String, boolean/int/String) = setBool/setInt/setString, a(Throwable) = logException,
 * b = setUserIdentifier, c = setUserName, d = setUserEmail.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;
import com.crashlytics.android.b.e_2;
import com.crashlytics.android.c.g_2;

public class a_2 extends Kit {
    private static final String TAG = "Crashlytics";

    public a_2(com.crashlytics.android.a.a_2 answers, e_2 beta, g_2 core) {
    }

    public static void a(String message) {
        Log.i(TAG, message);
    }

    public static void a(String key, boolean value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public static void a(String key, int value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public static void a(String key, String value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public static void a(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
    }

    public static void b(String identifier) {
        Log.i(TAG, "user identifier=" + identifier);
    }

    public static void c(String name) {
        Log.i(TAG, "user name=" + name);
    }

    public static void d(String email) {
        Log.i(TAG, "user email=" + email);
    }

    public static class a_3 {
        public com.crashlytics.android.a.a_2 a;
        public e_2 b;
        public g_2 c;
        public g_2.a_2 d;
    }
}
