/*
 * android.support.v4.b.e_2: the app's name for the support library's LocalBroadcastManager (final
 * in the real library, so this wraps it): a(Context) = getInstance, a(receiver, filter) =
 * registerReceiver, a(receiver) = unregisterReceiver, a(intent) = sendBroadcast.
 */
package android.support.v4.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public final class e_2 {
    private final LocalBroadcastManager _manager;

    private e_2(LocalBroadcastManager manager) {
        _manager = manager;
    }

    public static e_2 a(Context context) {
        return new e_2(LocalBroadcastManager.getInstance(context));
    }

    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        _manager.registerReceiver(receiver, filter);
    }

    public void a(BroadcastReceiver receiver) {
        _manager.unregisterReceiver(receiver);
    }

    public boolean a(Intent intent) {
        return _manager.sendBroadcast(intent);
    }
}
