/*
 * Receives a broadcast and starts CancelUploadsService through startWakefulService. The service
 * later ends that start by calling completeWakefulIntent, through CancelNotificationReceiver, with
 * the same intent.
 */
package co.prisator.common.marcopolo.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelUploadsReceiver extends WakefulBroadcastReceiver {
    private static final Logger Log = LoggerFactory.getLogger(CancelUploadsReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the service, keeping the device awake while it is launching.
        Intent serviceIntent = new Intent(context, CancelUploadsService.class);
        startWakefulService(context, serviceIntent);
    }
}
