/*
 * Receives a broadcast and starts CancelNotificationService through startWakefulService. That
 * service calls completeWakefulIntent with the same intent once it has cancelled the notification.
 */
package co.prisator.common.marcopolo.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.b.m;

import org.c.c_2;
import org.c.d_2;

public class CancelNotificationReceiver extends m {
    private static final c_2 Log = d_2.a(CancelNotificationReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, CancelNotificationService.class);
        startWakefulService(context, serviceIntent);
    }
}
