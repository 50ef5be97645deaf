/*
 * Sends named events to Appsee, and only while the application reports Appsee as enabled.
 */
package co.prisator.common.marcopolo.logging;

import co.prisator.common.marcopolo.MPCommonApplication;
import co.prisator.hbmx.PlatformKeyValueStore;

import com.appsee.Appsee;

public class MPAppseeAnalytics {
    public static void track(String eventName) {
        if (MPCommonApplication.getInstance().isAppseeEnabled()) {
            Appsee.addEvent(eventName);
        }
    }

    /**
     * Sends an event at most once per name by setting a boolean keyed on the event name just
     * before sending. While Appsee is disabled the flag stays unset, so a later call can still
     * send the event.
     */
    public static void trackOnce(String eventName) {
        if (MPCommonApplication.getInstance().isAppseeEnabled()) {
            PlatformKeyValueStore platformKeyValueStore = PlatformKeyValueStore.getInstance();
            String key = "MPAppseeAnalytics-trackOnce-" + eventName;
            if (!platformKeyValueStore.getBoolean(key)) {
                platformKeyValueStore.setBoolean(key, true);
                Appsee.addEvent(eventName);
            }
        }
    }
}
