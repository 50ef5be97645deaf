/*
 * Keeps the app initialized through a started service. Each start command initializes the shared
 * application and returns START_STICKY. The static helpers start and stop it with explicit
 * intents, and binding is refused.
 */
package co.prisator.common.marcopolo.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import co.prisator.common.CommonApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveService extends Service {
    private static final Logger Log = LoggerFactory.getLogger(KeepAliveService.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CommonApplication.getInstance().initialize();
        // START_STICKY makes Android recreate the service after its process is killed and call
        // this method again. The intent is never read, so a null one is harmless.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void start(Context context) {
        Log.trace("Starting keep-alive service");
        context.startService(new Intent(context, KeepAliveService.class));
    }

    public static void stop(Context context) {
        Log.trace("Stopping keep-alive service");
        context.stopService(new Intent(context, KeepAliveService.class));
    }
}
