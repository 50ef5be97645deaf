/*
 * Base class for event sinks: subclasses supply identify, setUserProperties, track and a name, and
 * the convenience overloads pass null properties.
 */
package co.prisator.common.logging;

import co.prisator.hbmx.PlatformKeyValueStore;

import java.util.Map;

public abstract class Tracker {
  public abstract void identify(String userId);

  public abstract void setUserProperties(Map<String, String> properties);

  public abstract void track(String eventName, Map<String, String> eventProperties);

  public void track(String eventName) {
    track(eventName, null);
  }

  public void trackOnce(String eventName) {
    trackOnce(eventName, null);
  }

  public void trackOnce(String eventName, Map<String, String> eventProperties) {
    PlatformKeyValueStore preferences = PlatformKeyValueStore.getInstance();
    // Flags are kept per tracker name and event, for example "Amplitude-trackOnce-FIRST OPEN". The
    // flag is set before tracking, so a track call that fails is not retried.
    String key = String.format("%s-trackOnce-%s", getTrackOnceName(), eventName);

    if (!preferences.getBoolean(key)) {
      preferences.setBoolean(key, true);
      track(eventName, eventProperties);
    }
  }

  abstract protected String getTrackOnceName();
}
