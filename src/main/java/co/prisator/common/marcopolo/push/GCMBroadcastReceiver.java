/*
 * Receives incoming push broadcasts and points each intent at GCMBroadcastService in this package
 * by rewriting its component, then starts that service through startWakefulService and reports
 * RESULT_OK.
 */
package co.prisator.common.marcopolo.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final Logger Log = LoggerFactory.getLogger(GCMBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, (intent.setComponent(new ComponentName(context.getPackageName(), GCMBroadcastService.class.getName()))));
        setResultCode(Activity.RESULT_OK);
    }
}
