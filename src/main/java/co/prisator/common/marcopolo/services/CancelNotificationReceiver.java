/*
 * Receives a broadcast and starts CancelNotificationService through startWakefulService. That
 * service calls completeWakefulIntent with the same intent once it has cancelled the notification.
 */
package co.prisator.common.marcopolo.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelNotificationReceiver extends WakefulBroadcastReceiver {
    private static final Logger Log = LoggerFactory.getLogger(CancelNotificationReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, CancelNotificationService.class);
        startWakefulService(context, serviceIntent);
    }
}
