/*
 * Handles push broadcasts that carry a JSON payload in the "com.parse.Data" extra. The receiver
 * makes sure the application is initialized and then, only if shouldNotify allows it, reads
 * "alert" and "action" from the payload. The action picks the activity a notification will open,
 * and the notification shows the alert text and passes on all the broadcast's extras. Actions
 * other than the two known ones produce no notification.
 */
package co.prisator.common.anyvideo.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.AppResources;
import co.prisator.common.anyvideo.activities.PlayFromPushActivity;
import co.prisator.common.anyvideo.activities.VideoRecorderActivity;
import co.prisator.common.anyvideo.activities.WatchedActivity;
import co.prisator.common.anyvideo.util.Logger;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver
    extends BroadcastReceiver {

    /**
     * True when no activity is current or the video recorder is in front. When another activity is
     * showing, onReceive posts nothing.
     */
    public final static boolean shouldNotify(Context context) {
        Activity activity = AnyVideoApp.getInstance().getCurrentActivity();
        if (activity == null || activity.getClass() == VideoRecorderActivity.class) {
            return true;
        }
        return false;
    }


	@Override
	public void onReceive(Context context,
			              Intent intent) {
		Logger.log("PushReceiver", "onReceive() action: " + intent.getAction() + " data: " + intent.getData() + " extras: " + intent.getExtras());
        Bundle extras = intent.getExtras();
        // Broadcasts without the payload extra are ignored.
        if (extras != null && extras.containsKey("com.parse.Data")) {
            // Make sure the app is initialized before handling the push.
            AnyVideoApp.getInstance().initialize();

            if (shouldNotify(context)) {
                String pushData = extras.getString("com.parse.Data");
                Logger.log("PushReceiver", "pushData = ", pushData);
                String notMessage;
                String notAction;
                try {
                    // getString throws JSONException when a key is missing, so both "alert" and
                    // "action" are required; otherwise the failure is logged and nothing is
                    // posted.
                    JSONObject json = JSONObjectInstrumentation.init(pushData);
                    notMessage = json.getString("alert");
                    Logger.log("PushReceiver", "alert = ", notMessage);
                    notAction = json.getString("action");
                    Logger.log("PushReceiver", "action = ", notAction);
                } catch (JSONException e) {
                    Logger.log("PushReceiver", "Failed to handle parse notificaiton.  Unexpected JSON payload.", e);
                    return;
                }

                Logger.log("PushReceiver", "creating intent");
                PendingIntent contentIntent;
                Intent notificationIntent = null;
                // Only these two action strings map to a screen; for any other, notificationIntent
                // stays null.
                if (notAction.equals("co.prisator.NEW_VIDEO")) {
                    notificationIntent = new Intent(context, PlayFromPushActivity.class);
                } else if (notAction.equals("co.prisator.VIDEO_WATCHED")) {
                    notificationIntent = new Intent(context, WatchedActivity.class);
                }

                if (notificationIntent != null) {
                    // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationIntent.putExtras(intent.getExtras());
                    // A random number in the range 7000000 to 7999999, used both as the
                    // PendingIntent request code and as the notification ID, so separate pushes
                    // usually get separate notifications whose intents carry their own extras.
                    int randomPNReqCode = 7000000 + new Random().nextInt(1000000);

                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that
                    // has the same request code.
                    contentIntent = PendingIntent.getActivity(context, randomPNReqCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Logger.log("PushReceiver", "building notificaiton");

                    Logger.log("PushReceiver", "sending");
                    long when = System.currentTimeMillis();
                    int icon = AppResources.DrawableIds.ic_launcher;
                    Notification notification = new Notification(icon, notMessage, when);
                    // The notification is removed when the user taps it.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // The title is empty and the alert text is shown as the content.
                    notification.setLatestEventInfo(context, "", notMessage, contentIntent);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    try {
                        notificationManager.notify(randomPNReqCode, notification);
                        Logger.log("PushReceiver", "sent??");
                    } catch (SecurityException e) {
                        Logger.log("PushReceiver", "failed to send due to security", e);
                        // The notification is retried once with default sound and lights; a second
                        // SecurityException is not caught and propagates out of onReceive.
                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                        notificationManager.notify(randomPNReqCode, notification);
                    }
                }
            }
        }
	}
}
