/*
 * Sends identify calls, user properties and events to the shared client returned by a_2.a(), and
 * configures that client once, in the constructor, with the environment's token. While an
 * experiment is active, track tags every event with the experiment's name and cohort, and also
 * sends those tags as user properties before the event itself goes out.
 */
package co.prisator.common.logging;

import android.content.Context;

import co.prisator.common.CommonApplication;
import co.prisator.common.features.Experiment;
import co.prisator.common.utils.AnalyticsUtils;

import com.a.a.a_2;
import com.a.a.e_2;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class AmplitudeTracker extends Tracker {
  private static final Logger Log = LoggerFactory.getLogger(AmplitudeTracker.class);

  public AmplitudeTracker(Context appContext) {
    a_2.a().a(appContext, CommonApplication.getEnvironment().getAmplitudeToken());
    a_2.a().i = 5;
    a_2.a().j_2 = 10000L;
  }

  @Override
  public void identify(String userId) {
    a_2.a().a(userId);
  }

  @Override
  public void setUserProperties(Map<String, String> properties) {
    a_2 client = a_2.a();
    JSONObject userProperties = AnalyticsUtils.mapToJson(properties);
    // Only send non-empty property sets
    if (userProperties != null && userProperties.length() != 0 && client.b("setUserProperties")) {
      client.a(new e_2(client, userProperties));
    }
  }

  @Override
  public void track(String eventName, Map<String, String> eventProperties) {
    final String activeExperiment = Experiment.getActiveExperiment();
    if (activeExperiment != null && !activeExperiment.isEmpty()) {
      if (eventProperties == null) {
        eventProperties = new HashMap<String, String>();
      }
      // These keys are written into the caller's own map, or into a new map when the caller passed
      // null, so the caller can see them afterwards.
      eventProperties.put("XP-Name", activeExperiment);
      eventProperties.put("XP-Cohort", Experiment.getActiveCohort());
      setUserProperties(eventProperties);
    }

    JSONObject jsonEventProps = AnalyticsUtils.mapToJson(eventProperties);
    a_2.a().a(eventName, jsonEventProps);
    Log.info("Track event {} eventprops={}", eventName, jsonEventProps);
  }

  @Override
  protected String getTrackOnceName() {
    return "Amplitude";
  }
}
