/*
 * Counts videos that have not finished uploading. If any remain, it pauses transmission and posts
 * a status bar notification that opens the home activity. The count arrives in a callback on the
 * main thread, and each branch of that callback calls completeWakefulIntent, so the start made by
 * CancelUploadsReceiver is released whether or not there is work.
 */
package co.prisator.common.marcopolo.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import co.prisator.common.CommonApplication;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.notifications.StatusBarNotification;
import co.prisator.common.models.Video;
import co.prisator.hbmx.tasks.TaskResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelUploadsService extends IntentService {
    private static final Logger Log = LoggerFactory.getLogger(CancelUploadsService.class);

    public CancelUploadsService() {
        super("CancelUploadsService");
    }

    @Override
    protected void onHandleIntent(Intent inIntent) {
        // Copied into a final local so the anonymous callback below can reach it.
        final Intent intent = inIntent;
        CommonApplication.getInstance().initialize();
        Video.queryCountNotFinishedUploading().completeOnMain(new TaskResult<Long>() {
            @Override
            public void onResult(Long numVideosUploading) {
                // No pending uploads means there is nothing to pause or announce, so only the
                // wakeful start is completed.
                if (numVideosUploading == 0) {
                    CancelNotificationReceiver.completeWakefulIntent(intent);
                } else {
                    //pause uploading
                    TransmissionManager txManager = TransmissionManager.getInstance();
                    txManager.pauseForBackground();

                    //fire status bar notification
                    String ticker;
                    // Chooses singular or plural text; for example, 3 pending videos passes 3 as
                    // the format argument of notification_videos_uploading.
                    if (numVideosUploading == 1) {
                        ticker = getString(R.string.notification_video_uploading);
                    } else {
                        ticker = getString(R.string.notification_videos_uploading, numVideosUploading);
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(CancelUploadsService.this);
                    builder.setSmallIcon(R.drawable.ic_notification)
                        .setColor(getResources().getColor(R.color.bg_blue))
                        .setAutoCancel(true)
                        .setContentTitle(CommonApplication.getEnvironment().getAppTitle())
                        .setContentText(ticker)
                        .setTicker(ticker);

                    Intent homeIntent = new Intent(CancelUploadsService.this, CommonApplication.getInstance().getFlow().getHomeActivity());
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
                    // refreshes its extras rather than creating another one.
                    PendingIntent notificationClicked = PendingIntent.getActivity(CancelUploadsService.this, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(notificationClicked);
                    builder.setWhen(System.currentTimeMillis());

                    // Posted under id 0, and completeWakefulIntent follows, so the release comes
                    // only after the notification is fired.
                    StatusBarNotification.fireNotification(CancelUploadsService.this, 0, builder.build());
                    CancelNotificationReceiver.completeWakefulIntent(intent);
                }
            }
        });
    }
}
