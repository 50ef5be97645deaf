/*
 * Stand-in for the native core's connection manager (ConnectionManagerIntf): the connection status, from the
 * reachability the app reports, from the sync and transfer events it reports, and from the core's own requests to
 * the service (one that has waited SLOW_AFTER_MS makes a connected status SLOW_PROGRESS, until no request has
 * waited that long); each change goes to the app's callback on the main thread. While unreachable the core sends
 * no requests.
 */
package co.prisator.standin.core;

import android.os.Handler;
import android.os.Looper;

import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.mp.ConnectionEvent;
import co.prisator.hbmx.mp.ConnectionManagerCallbackIntf;
import co.prisator.hbmx.mp.ConnectionManagerIntf;
import co.prisator.hbmx.mp.ConnectionStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class ConnectionManagerStandIn extends ConnectionManagerIntf {
    /** How long a request to the service waits before the connection counts as slow. */
    static final long SLOW_AFTER_MS = 3000;

    private final HbmxCore _core;
    private final ScheduledExecutorService _timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hbmx-connection");
        t.setDaemon(true);
        return t;
    });
    /** The requests under way, by number, with the time each started. */
    private final Map<Long, Long> _requests = new HashMap<>();
    private long _lastRequest;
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
        _requests.clear();
    }

    /** A request to the service starts; its number is handed back when it is answered. */
    synchronized long requestStarted() {
        long request = ++_lastRequest;
        _requests.put(request, System.currentTimeMillis());
        _timer.schedule(() -> {
            synchronized (this) {
                if (_requests.containsKey(request) && _reachable && _status == ConnectionStatus.CONNECTED) {
                    setStatus(ConnectionStatus.SLOW_PROGRESS);
                }
            }
        }, SLOW_AFTER_MS, TimeUnit.MILLISECONDS);
        return request;
    }

    synchronized void requestAnswered(long request) {
        _requests.remove(request);
        long now = System.currentTimeMillis();
        for (long started : _requests.values()) {
            if (now - started >= SLOW_AFTER_MS) {
                return;
            }
        }
        if (_status == ConnectionStatus.SLOW_PROGRESS) {
            setStatus(ConnectionStatus.CONNECTED);
        }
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
            _core.transmissions.reconnected();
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
