/*
 * Tracker whose calls all do nothing; Analytics.disable installs it. trackOnce is inherited, so it
 * still sets its stored flags.
 */
package co.prisator.common.logging;

import java.util.Map;

public class NullTracker extends Tracker {
  @Override
  protected String getTrackOnceName() {
    return "";
  }

  @Override
  public void setUserProperties(Map<String, String> properties) {
  }

  @Override
  public void track(String eventName, Map<String, String> eventProperties) {
  }

  @Override
  public void identify(String userId) {
  }
}
