/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): getInstance,
 * register. The GCM service can't be reached from here: registering answers with
 * a token made on this device (the same one for the whole process), and a push reaches the app through
 * deliverPush, which sends the broadcast GCM sends (action com.google.android.c2dm.intent.RECEIVE, category the
 * app's package, the message's data as string extras) as an ordered broadcast to the app's receiver.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging _instance;
    private static String _token;

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return _instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IllegalArgumentException("No senderIds");
        }
        synchronized (GoogleCloudMessaging.class) {
            if (_token == null) {
                _token = _context.getPackageName() + ":" + UUID.randomUUID().toString().replace("-", "");
            }
            return _token;
        }
    }

    /**
     * Hands a push message to the app: sends the GCM receive broadcast with each data entry as a string extra to
     * the app of the given context. Called by the server stand-in.
     */
    public static void deliverPush(Context context, Map<String, String> data) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        context.sendOrderedBroadcast(intent, null);
    }
}
