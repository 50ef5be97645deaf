/*
 * Exposes the hbmx PlatformKeyValueStore singleton as the app's preferences store.
 */
package co.prisator.common.utils;

import co.prisator.hbmx.PlatformKeyValueStore;

public class Preferences {
    public static PlatformKeyValueStore getInstance() {
        return PlatformKeyValueStore.getInstance();
    }
}
