/*
 * Handles each redirected push intent on IntentService's worker thread. Intents without an "i"
 * extra are ignored. Other intents make sure the application is initialized, log the push type and
 * id, and block until PushManager has processed the push before calling completeWakefulIntent.
 */
package co.prisator.common.marcopolo.push;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import co.prisator.common.CommonApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMBroadcastService extends IntentService {

    private static final Logger Log = LoggerFactory.getLogger(GCMBroadcastService.class);

    public GCMBroadcastService() {
        super("GCMMessageHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String pushId = intent.getStringExtra("i");

        if (pushId != null) {
            CommonApplication.getInstance().initialize();

            StringBuilder sb = new StringBuilder();
            sb.append("Received gcm push notification with action ");
            if (intent.hasExtra("type")) {
                sb.append(intent.getStringExtra("type"));
            }
            sb.append(" and push id of ").append(pushId);
            Log.info(sb.toString());
            // await() keeps onHandleIntent from returning until the push is handled, so
            // completeWakefulIntent runs only after that work is done.
            PushManager.getInstance().handlePushFromGCM(intent).await();

            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        } else {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
