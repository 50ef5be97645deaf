/*
 * Keeps one Otto bus for the app, created lazily by getInstance(). Calls made off the main thread
 * are queued to the UI thread, so the caller returns before the object is registered or
 * subscribers run. An event posted right after an off-thread register can therefore be handled
 * before that registration takes effect.
 */
package co.prisator.common;

import co.prisator.common.utils.ActivityUtils;

import com.squareup.otto.ThreadEnforcer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the bus so that register and post always run on the main thread, matching the ThreadEnforcer.MAIN setting
 * the bus is constructed with.
 */
public class EventBus {
    private static final Logger Log = LoggerFactory.getLogger(EventBus.class);
    private static EventBus _instance;
    /**
     * Built with ThreadEnforcer.MAIN, under which Otto rejects use from other threads; that is why
     * each method below hops to the main thread.
     */
    final com.squareup.otto.Bus _bus;

    private EventBus() {
        _bus = new com.squareup.otto.Bus(ThreadEnforcer.MAIN);
    }

    public void register(final Object object) {
        if (ActivityUtils.isMainThread()) {
            _bus.register(object);
        } else {
            // Deferred: the object is registered only when the UI thread runs this Runnable.
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _bus.register(object);
                }
            });
        }
    }

    public void post(final Object event) {
        if (ActivityUtils.isMainThread()) {
            _bus.post(event);
        } else {
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _bus.post(event);
                }
            });
        }
    }

    /**
     * synchronized so that concurrent first calls create only one bus.
     */
    public static synchronized EventBus getInstance() {
        if(_instance == null) {
            _instance = new EventBus();
        }
        return _instance;
    }
}
