/*
 * Sends identify calls, user properties and events to the shared AmplitudeClient.getInstance(), and
 * configures that client once, in the constructor, with the environment's token. While an
 * experiment is active, track tags every event with the experiment's name and cohort, and also
 * sends those tags as user properties before the event itself goes out.
 */
package co.prisator.common.logging;

import android.content.Context;

import co.prisator.common.CommonApplication;
import co.prisator.common.features.Experiment;
import co.prisator.common.utils.AnalyticsUtils;

import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.SetUserPropertiesRunnable;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class AmplitudeTracker extends Tracker {
  private static final Logger Log = LoggerFactory.getLogger(AmplitudeTracker.class);

  public AmplitudeTracker(Context appContext) {
    AmplitudeClient.getInstance().initialize(appContext, CommonApplication.getEnvironment().getAmplitudeToken());
    AmplitudeClient.getInstance().eventUploadThreshold = 5;
    AmplitudeClient.getInstance().eventUploadPeriodMillis = 10000L;
  }

  @Override
  public void identify(String userId) {
    AmplitudeClient.getInstance().setUserId(userId);
  }

  @Override
  public void setUserProperties(Map<String, String> properties) {
    AmplitudeClient client = AmplitudeClient.getInstance();
    JSONObject userProperties = AnalyticsUtils.mapToJson(properties);
    // Only send non-empty property sets
    if (userProperties != null && userProperties.length() != 0 && client.contextAndApiKeySet("setUserProperties")) {
      client.runOnLogThread(new SetUserPropertiesRunnable(client, userProperties));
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
      Map<String, String> experimentTags = new HashMap<String, String>();
      experimentTags.put("XP-Name", activeExperiment);
      experimentTags.put("XP-Cohort", eventProperties.get("XP-Cohort"));
      setUserProperties(experimentTags);
    }

    JSONObject jsonEventProps = AnalyticsUtils.mapToJson(eventProperties);
    AmplitudeClient.getInstance().logEvent(eventName, jsonEventProps);
    Log.info("Track event {} eventprops={}", eventName, jsonEventProps);
  }

  @Override
  protected String getTrackOnceName() {
    return "Amplitude";
  }
}
