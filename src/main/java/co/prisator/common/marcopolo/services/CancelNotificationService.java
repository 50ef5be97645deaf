/*
 * Cancels the status bar notification posted under
 * StatusBarNotification.NEW_NOTIFICATION_SINGLE_ID when CancelNotificationReceiver starts it. It
 * initializes the application first, then calls completeWakefulIntent with the incoming intent to
 * end the hand-off the receiver began.
 */
package co.prisator.common.marcopolo.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.notifications.StatusBarNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelNotificationService extends IntentService {
    private static final Logger Log = LoggerFactory.getLogger(CancelNotificationService.class);

    public CancelNotificationService() {
        super("CancelNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CommonApplication.getInstance().initialize();

        //cancel the status bar notification
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(StatusBarNotification.NEW_NOTIFICATION_SINGLE_ID);

        // Must run last and with the intent the receiver delivered, so the hold begun by
        // startWakefulService is released only after the cancel.
        CancelNotificationReceiver.completeWakefulIntent(intent);
    }
}
