/*
 * Turns app lifecycle, camera, video, encoder, messaging and mute events into named events with
 * string properties, and hands each one to a single Tracker. The one instance lives in a static
 * field, and initialize must run before getInstance or any event method, because every method
 * reads _tracker. Session bookkeeping is shared across calls: appOpen records the current session
 * ID, appClose replaces it with a closed marker, and checkForCleanShutdown and crashDetected read
 * it back to report runs that ended without a close.
 */
package co.prisator.common.logging;

import android.media.MediaFormat;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.utils.AnalyticsUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.common.video.codec.CodecOption;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.tasks.Task;

import com.crashlytics.android.core.CrashlyticsListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Analytics implements CrashlyticsListener {
  private static final Logger Log = LoggerFactory.getLogger(Analytics.class);
  /**
   * Set only by initialize, so getInstance returns null until then.
   */
  public static Analytics _instance;
  public Tracker _tracker;

  public void disable() {
    Log.warn("Analytics disabled");
    // From here on NullTracker swallows every event, until initialize installs another tracker.
    _tracker = new NullTracker();
  }

  public static void initialize(Tracker tracker, Analytics analytics) {
    _instance = analytics;
    _instance._tracker = tracker;
  }

  public static Analytics getInstance() {
    return _instance;
  }

  public void identify(String userId) {
    _tracker.identify(userId);
  }

  @Override
  public void crashlyticsDidDetectCrashDuringPreviousExecution() {
    // Called through the CrashlyticsListener interface; it only stores a flag and tracks nothing.
    Preferences.getInstance().setBoolean("CRASH_DETECTED_DURING_PREVIOUS_EXECUTION", true);
  }

  public void appOpen(boolean isAppRestart) {
    final PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();

    store.setInteger(
      "APP_OPEN_COUNT",
      store.getInteger("APP_OPEN_COUNT") + 1);

    store.setString("LAST_OPEN_SESSION", ModelLibrary.getInstance().getSessionID());

    // The choice depends only on whether joya.db already exists. trackOnce then sends that event
    // at most once per stored flag, so later opens send only APP OPEN.
    File dbFile = CommonApplication.getInstance().getDatabasePath("joya.db");
    if (dbFile.exists()) {
      _tracker.trackOnce("UPGRADE FIRST OPEN");
    } else {
      _tracker.trackOnce("FIRST OPEN");
    }

    _tracker.track("APP OPEN");
  }

  public void appClose() {
    Preferences.getInstance().setString("LAST_OPEN_SESSION", "SESSION_CLOSED");
    // APP CLOSE is sent only from non-release builds, but the session marker above is reset in
    // every build.
    if (!CommonApplication.getEnvironment().isReleaseBuild()) {
      _tracker.track("APP CLOSE");
    }
  }

  public void checkForCleanShutdown() {
    final String lastOpenSession = PlatformKeyValueStore.getInstance().getString("LAST_OPEN_SESSION");
    // A stored ID other than the closed marker means the last run recorded a session in appOpen
    // but never reached appClose. A null value, as before any open, reports nothing.
    if (lastOpenSession != null && !lastOpenSession.equals("SESSION_CLOSED")) {
      _tracker.track("SHUTDOWN ERROR", new HashMap<String, String>() {
        {
          put("LastOpenSession", lastOpenSession);
          put("Reason", "missing app close");
        }
      });
    }
  }

  public void cameraUnavailable(String cause) {
    Map<String, String> props = new HashMap<String, String>();
    props.put("Cause", cause);
    CameraManager manager = CameraManager.getInstance();
    props.put("HasFrontCamera", Boolean.toString(manager.hasFrontCamera()));
    props.put("HasBackCamera", Boolean.toString(manager.hasBackCamera()));
    props.put("FrontCameraOpen", Boolean.toString(manager.isFrontCameraOpen()));
    props.put("BackCameraOpen", Boolean.toString(manager.isBackCameraOpen()));
    _tracker.track("CAMERA UNAVAILABLE", props);
  }

  public void groupLeave(final List<User> otherMembers) {
    _tracker.track("GROUP LEAVE", new HashMap<String, String>() {{
      put("GroupMembers", AnalyticsUtils.createMemberListString(otherMembers));
    }});
  }

  public void recordDone(
    final Video video,
    final Message message,
    boolean isDoodle,
    boolean isVideoFlipped,
    boolean hasText,
    boolean copyPhotoToCameraRoll,
    final String cameraFilter,
    final AudioEffect voiceFilter,
    boolean isKik) {
    // The base map comes from getVideoProperties, and it must be mutable because the flags below
    // are put into it.
    Map<String, String> props = AnalyticsUtils.getVideoProperties(video, message, "Camera", "GroupMembers", "DurationBucket");

    props.put("Doodle", Boolean.toString(isDoodle));
    props.put("Text", Boolean.toString(hasText));
    props.put("Filter", cameraFilter == null ? "none" : cameraFilter);
    props.put("Kik", Boolean.toString(isKik));
    // A null effect becomes "none". Otherwise the enum name is lower-cased with an English locale,
    // so the value does not change with the device language.
    props.put("VoiceFilter", voiceFilter != null ? voiceFilter.name().toLowerCase(Locale.ENGLISH) : "none");

    _tracker.track("RECORD DONE", props);
  }

  public void videoPlayError(final String errorMessage) {
    _tracker.track("VIDEO PLAY ERROR", new HashMap<String, String>() {{
      put("Cause", errorMessage);
    }});
  }

  public void errorAlert(final String title, final String message, final Map<String, String> additionalInfo, String subject, String body) {
    // The alert is reported twice: once to the ApplicationIntf analytics with a fixed 0 argument,
    // and once as an ERROR ALERT event. In the event map, entries from additionalInfo are added
    // last, so they replace Cause or Message if they use those keys.
    ApplicationIntf.getAnalytics().errorAlert(title, message, subject, 0, body);
    _tracker.track("ERROR ALERT", new HashMap<String, String>() {
      {
        put("Cause", title);
        put("Message", message);
        if (additionalInfo != null) {
          putAll(additionalInfo);
        }
      }
    });
  }

  public void crashDetected(final boolean ANR) {
    _tracker.track("CRASH DETECTED", new HashMap<String, String>() {{
      put("ANR", Boolean.valueOf(ANR).toString());
    }});

    // An ANR gets only the CRASH DETECTED event. A real crash also reports the stored session as a
    // shutdown error, then stores the current session ID.
    if (!ANR) {
      final String lastOpenSession = Preferences.getInstance().getString("LAST_OPEN_SESSION");

      _tracker.track("SHUTDOWN ERROR", new HashMap<String, String>() {{
        put("LastOpenSession", lastOpenSession);
        put("Reason", "crash detected");
      }});

      Preferences.getInstance().setString("LAST_OPEN_SESSION", ModelLibrary.getInstance().getSessionID());
    }
  }

  public void videoRcvd(final Message message) {
    new Task<Void>() {
      @Override
      public Void access() {
        // The count query and the event are built inside the submitted Task's access(), not in the
        // calling method. A null sender leaves out Sender and SenderID.
        final long unviewedCount = Message.queryCount(false, Message.ViewedState.NOT_VIEWED).get();
        final Video video = message.getVideo();
        final User sender = message.getCreator();
        _tracker.track("VIDEO RCVD", new HashMap<String, String>() {{
          put("UnreadCount", Long.toString(unviewedCount));
          put("VideoID", video.getXID());
          if (sender != null) {
            put("Sender", sender.getFullName() + " " + sender.getPhone());
            put("SenderID", sender.getXID());
          }
        }});
        return null;
      }
    }.submit();
  }

  public void encoderTestPass(final boolean needsConversion) {
    _tracker.track("ENCODER TEST PASS", new HashMap<String, String>() {{
      put("ConvertingI420toNV21", Boolean.valueOf(needsConversion).toString());
    }});
  }

  public void encoderTestFail(final String errorMessage) {
    ArrayList<CodecOption> videoEncoders = CodecFactory.getOptionsForType(MediaFormat.MIMETYPE_VIDEO_AVC);
    final ArrayList<String> codecs = new ArrayList<String>();
    for (CodecOption encoder : videoEncoders) {
      codecs.add(encoder.getName() + " " + encoder.getColorFormat());
    }
    CodecOption videoEncoderCodecOption = CodecFactory.getVideoEncoderCodecOption();
    // 0 is reported when no video encoder option has been chosen.
    final int encoderColorFormat = videoEncoderCodecOption != null
      ? videoEncoderCodecOption.getColorFormat()
      : 0;
    _tracker.track("ENCODER TEST FAIL", new HashMap<String, String>() {{
      put("Cause", errorMessage);
      put("VideoCodecs", AnalyticsUtils.listToJson(codecs).toString());
      put("EncoderColorFormat", Integer.toString(encoderColorFormat));
    }});
  }

  public void voiceFilterEnable(final boolean enabled, final boolean isLive, AudioEffect voiceEffect) {
    StringBuilder sb = new StringBuilder();
    // For AudioEffect.NONE the name is skipped, so the event name is just " ON" or " OFF" with a
    // leading space. Any other effect gives its upper-cased enum name followed by ON or OFF.
    if (voiceEffect != AudioEffect.NONE) {
      sb.append(voiceEffect.name().toUpperCase(Locale.US));
    }
    sb.append(" ").append(enabled ? "ON" : "OFF");
    _tracker.track(sb.toString(), new HashMap<String, String>() {{
      put("Live", Boolean.toString(isLive));
    }});
  }

  public void repeatInvitePush() {
    _tracker.track("REPEAT INVITE PUSH");
  }

  public void smsSendStart() {
    _tracker.track("SMS SEND START");
  }

  public void smsSendDone() {
    _tracker.track("SMS SEND DONE");
  }

  public void smsSendError(final String errorMessage) {
    _tracker.track("SMS SEND ERROR", new HashMap<String, String>() {{
      put("Cause", errorMessage);
    }});
  }

  public void oldVideoExport(final boolean preSignup) {
    _tracker.track("OLD VIDEO EXPORT", new HashMap<String, String>() {{
      put("Pre-Signup", Boolean.toString(preSignup));
    }});
  }

  public void botFirstReply() {
    _tracker.track("BOT 1ST REPLY");
  }

  public void botNthtReply() {
    _tracker.track("BOT NTH REPLY");
  }

  public void conversationMuted(final MuteSource source, final ConversationType type) {
    _tracker.track("CONVERSATION MUTED", new HashMap<String, String>() {{
      put("Source", source.toString());
      put("Conversation Type", type.toString());
    }});
  }

  public void conversationUnmuted(final MuteSource source, final ConversationType type) {
    _tracker.track("CONVERSATION UNMUTED", new HashMap<String, String>() {{
      put("Source", source.toString());
      put("Conversation Type", type.toString());
    }});
  }

  /**
   * toString returns the label stored with each constant, which conversationMuted and
   * conversationUnmuted send as the Source value.
   */
  public enum MuteSource {
    HOME("Home"),
    INFO("Info");

    private final String _propertyValue;

    MuteSource(String propertyValue) {
      _propertyValue = propertyValue;
    }

    @Override
    public final String toString() {
      return _propertyValue;
    }
  }

  /**
   * toString returns the label sent as the Conversation Type value, so ONE_ON_ONE is reported as
   * "1:1".
   */
  public enum ConversationType {
    GROUP("Group"),
    ONE_ON_ONE("1:1");

    private final String _propertyValue;

    private ConversationType(String propertyValue) {
      _propertyValue = propertyValue;
    }

    @Override
    public final String toString() {
      return _propertyValue;
    }
  }
}
