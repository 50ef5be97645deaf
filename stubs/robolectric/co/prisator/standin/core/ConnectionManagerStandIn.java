/*
 * Stand-in for the native core's connection manager (ConnectionManagerIntf): the connection status, from the
 * reachability the app reports and from the sync and transfer events it reports; each change goes to the app's
 * callback on the main thread. While unreachable the core sends no requests.
 */
package co.prisator.standin.core;

import android.os.Handler;
import android.os.Looper;

import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.mp.ConnectionEvent;
import co.prisator.hbmx.mp.ConnectionManagerCallbackIntf;
import co.prisator.hbmx.mp.ConnectionManagerIntf;
import co.prisator.hbmx.mp.ConnectionStatus;

final class ConnectionManagerStandIn extends ConnectionManagerIntf {
    private final HbmxCore _core;
    private volatile ConnectionManagerCallbackIntf _callbacks;
    private volatile boolean _reachable = true;
    private volatile boolean _onWifi;
    private ConnectionStatus _status = ConnectionStatus.CONNECTED;

    ConnectionManagerStandIn(HbmxCore core) {
        _core = core;
    }

    synchronized void reset() {
        _reachable = true;
        _onWifi = false;
        _status = ConnectionStatus.CONNECTED;
    }

    boolean isReachable() {
        return _reachable;
    }

    private void setStatus(ConnectionStatus status) {
        synchronized (this) {
            if (status == _status) {
                return;
            }
            _status = status;
        }
        _core.log(LogLevel.INFO, "ConnectionManager.cpp", "status " + status);
        ConnectionManagerCallbackIntf cb = _callbacks;
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(() -> cb.onConnectionChange(status));
        }
    }

    @Override
    public void setCallbacks(ConnectionManagerCallbackIntf callbacks) {
        _callbacks = callbacks;
    }

    @Override
    public void setReachability(boolean reachable) {
        _reachable = reachable;
        setStatus(reachable ? ConnectionStatus.CONNECTED : ConnectionStatus.OFFLINE);
        if (reachable) {
            _core.transmissions.resume();
        }
    }

    @Override
    public void setOnWifi(boolean enabled) {
        _onWifi = enabled;
    }

    @Override
    public void reportConnectionEvent(ConnectionEvent event) {
        _core.log(LogLevel.DBG, "ConnectionManager.cpp", "event " + event);
        if (!_reachable) {
            return;
        }
        switch (event) {
            case SYNC_FAILED:
            case UPLOADS_STUCK:
            case DOWNLOAD_STUCK:
                setStatus(ConnectionStatus.STUCK);
                break;
            case SYNC_COMPLETE:
            case UPLOADS_COMPLETE:
            case DOWNLOAD_RECOVERED:
                setStatus(ConnectionStatus.CONNECTED);
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized ConnectionStatus getStatus() {
        return _status;
    }
}
