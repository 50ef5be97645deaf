/*
 * Bridges Android connectivity broadcasts to the native connection manager from ApplicationIntf,
 * and mirrors that manager's status back into an observable Property. init must run first. It
 * stores the Context that the static network checks read, registers for status callbacks, and
 * installs one connectivity receiver. Each broadcast recomputes reachability and Wi-Fi state and
 * pushes both to the manager. On an offline-to-online change with a signed-in user, it also starts
 * the sync and invite services. Status changes coming back update connectionStatus, and a
 * CONNECTED status starts transfer queuing.
 */
package co.prisator.common.hbmx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.prisator.common.CommonApplication;
import co.prisator.common.Property;
import co.prisator.common.models.User;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.ConnectionEvent;
import co.prisator.hbmx.mp.ConnectionManagerCallbackIntf;
import co.prisator.hbmx.mp.ConnectionManagerIntf;
import co.prisator.hbmx.mp.ConnectionStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManager implements ConnectionManagerCallbackIntf {

    static ConnectionManager _instance;
    /**
     * Last reachability the receiver saw, compared with each new reading to detect a change from
     * unreachable to reachable.
     */
    boolean _reachable;
    ConnectionManagerIntf _manager;
    private Context _context;
    private boolean _receiversInitialized;

    /**
     * Starts as CONNECTED and is reset to CONNECTED by every init call, until the native manager
     * reports a different status.
     */
    public final Property<ConnectionStatus> connectionStatus = new Property<>(
            ConnectionStatus.CONNECTED);

    static Logger Log = LoggerFactory.getLogger(ConnectionManager.class);

    public static synchronized ConnectionManager getInstance() {
        if (_instance == null) {
            _instance = new ConnectionManager();
        }
        return _instance;
    }

    public synchronized void init(final Context context) {
        _context = context;
        _manager = ApplicationIntf.getConnectionManager();
        _manager.setCallbacks(_instance);
        connectionStatus.set(ConnectionStatus.CONNECTED);

        // Keeps repeated init calls from adding a second receiver, while they still replace the
        // manager and context. The receiver reads _manager when it fires, so it always talks to
        // the latest one.
        if (!_receiversInitialized) {
            _receiversInitialized = true;
            // Assumed reachable at start, so a first broadcast received while online is not
            // treated as a transition and does not start the services.
            _reachable = true;

            IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context,
                                      final Intent intent) {
                    boolean reachable = hasInternetConnection();

                    // True only on a change from unreachable to reachable. For example, previous
                    // false and now true gives true, while true then true gives false.
                    boolean becameReachable = reachable && !_reachable;

                    _reachable = reachable;
                    _manager.setReachability(_reachable);

                    boolean onWifi = hasWifiConnection();

                    _manager.setOnWifi(onWifi);

                    Log.trace("Connection reachable: " + _reachable +
                            " onWifi: " + onWifi);

                    if (becameReachable && User.currentUser() != null) {
                        CommonApplication.getInstance().runSyncService();
                        CommonApplication.getInstance().runInviteService();
                    }
                }
            }, filter);
        }
    }

    public static boolean hasInternetConnection() {
        // Reads the Context stored by init, so init must have run before this or hasWifiConnection
        // is called.
        ConnectivityManager cm = ((ConnectivityManager)
                getInstance()._context.getSystemService(
                        Context.CONNECTIVITY_SERVICE
                ));
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnected();
    }

    public static boolean hasWifiConnection() {
        ConnectivityManager cm = ((ConnectivityManager)
                getInstance()._context.getSystemService(
                        Context.CONNECTIVITY_SERVICE
                ));
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null &&
                wifiInfo.isAvailable() &&
                wifiInfo.isConnected();
    }

    public void reportConnectionEvent(final ConnectionEvent event) {
        _manager.reportConnectionEvent(event);
    }

    @Override
    public void onConnectionChange(final ConnectionStatus status) {
        connectionStatus.set(status);
        if (status == ConnectionStatus.CONNECTED) {
            CommonApplication.getInstance().runTransferQueuingService();
        }
    }
}
