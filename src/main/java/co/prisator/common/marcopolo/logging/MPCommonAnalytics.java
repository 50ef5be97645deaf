/*
 * Forwards app events to two sinks: the inherited _tracker, which takes an event name and a string
 * property map, and the object returned by MPHbmx.getAnalytics(), which takes typed values such as
 * enums, XIDs and ints. Some methods write to both sinks, some to only one, and the two often get
 * different subsets of the same data. Invite events read the experiment and cohort strings from
 * Preferences on every call and send them to both sinks. Events named with "1ST" go through
 * trackOnce so they are recorded only the first time. Invite source and batch names come from
 * ApplicationIntf.getAnalytics() rather than MPHbmx.
 */
package co.prisator.common.marcopolo.logging;

import android.graphics.Point;

import co.prisator.common.CommonApplication;
import co.prisator.common.logging.Analytics;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.models.VideoType;
import co.prisator.common.utils.AnalyticsUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.mp.AnalyticsIntf;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.AudioFilterType;
import co.prisator.hbmx.mp.CameraType;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteFailureReason;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.mp.VideoFilterType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPCommonAnalytics extends Analytics {

	/**
	 * Used only by the two null-Message warnings below.
	 */
	private static final Logger Log = LoggerFactory.getLogger(MPCommonAnalytics.class);

	/**
	 * Casts the shared _instance held by Analytics. The cast throws ClassCastException if that
	 * instance was created as a different subclass, and returns null if it has not been set yet.
	 */
	public static MPCommonAnalytics getInstance() {
		return (MPCommonAnalytics) _instance;
	}

	@Override
	public void cameraUnavailable(String errorCode) {
		// The base class handles the error first. The typed sink then gets the same code with an
		// empty detail string and a zero value.
		super.cameraUnavailable(errorCode);

		MPHbmx.getAnalytics().cameraError(errorCode, "", 0);
	}

	public void messageSend(Message message, boolean isVideoSharing) {
		// A null message is logged and dropped, so neither sink records anything for it.
		if (message == null) {
			Log.warn("messageSend called with null Message");
		} else {
			MPHbmx.getAnalytics().messageSend(message, isVideoSharing);
		}
	}

	public void messageForwarded() {
		MPHbmx.getAnalytics().messageForward();
	}

	public void messageRecordError(Message message, String errorCode) {
		// Same null guard as messageSend. Otherwise the typed sink gets the message XID and its
		// video XID, plus an empty detail string and a zero value.
		if (message == null) {
			Log.warn("messageRecordError called with null Message");
		} else {
			MPHbmx.getAnalytics().recordingError(
				message.getXID(),
				message.getVideoXID(),
				errorCode,
				"",
				0
			);
		}
	}

	public void messageDelete(Message message) {
		// The message is dereferenced before any check, so callers must pass a non-null one. When
		// the message has no video, neither sink records a delete.
		Video video = message.getVideo();
		if(video != null) {
			Map<String, String> props = AnalyticsUtils.getVideoProperties(
				video,
				message,
				"DurationBucket",
				"UploadComplete"
			);
			_tracker.track("VIDEO DELETE", props);
			// The upload-complete flag for the typed sink is read from the "mp4" video type, which
			// must exist for this video.
			VideoType videoType = video.getVideoType("mp4");
			MPHbmx.getAnalytics().messageDelete(message, videoType.isUploadComplete());
		}
	}

	// region RECORD CONTROLS

	@Override
	public void recordDone(
			Video video,
			Message message,
			boolean isGroup,
			boolean isPendingInvite,
			boolean isKik,
			boolean isTablet,
			String colorFilterEffect,
			AudioEffect audioEffect,
			boolean playback) {

		// Playback completions are ignored entirely. This override never calls super, so the base
		// recordDone behaviour does not run for any call.
		if (!playback) {

			Map<String, String> properties = AnalyticsUtils.getVideoProperties(
				video,
				message,
				"Camera",
				"GroupMembers",
				"DurationBucket"

			);

			// Only the exact value "front" maps to FRONT. Every other string, including "Front" or
			// "back", becomes REAR.
			String cameraString = properties.get("Camera");
			CameraType cameraType = cameraString.equals("front") ? CameraType.FRONT : CameraType.REAR;

			AudioFilterType audioFilterType;
			// A null effect counts as NONE. Any AudioEffect constant not listed, including ones
			// added later, falls into UNKNOWN.
			if (audioEffect == null) {
				audioFilterType = AudioFilterType.NONE;
			} else {
				switch (audioEffect) {
					case NONE:
						audioFilterType = AudioFilterType.NONE;
						break;
					case HELIUM:
						audioFilterType = AudioFilterType.HELIUM;
						break;
					case ROBOT:
						audioFilterType = AudioFilterType.ROBOT;
						break;
					case MACHO:
						audioFilterType = AudioFilterType.MACHO;
						break;
					default:
						audioFilterType = AudioFilterType.UNKNOWN;
						break;
				}
			}

			VideoFilterType videoFilterType;
			// The match is on exact, case-sensitive display names, so "pop art" would land in
			// UNKNOWN. "none" also maps to UNKNOWN because this enum has no NONE case here.
			switch (colorFilterEffect) {
				case "Pop Art":
					videoFilterType = VideoFilterType.POP_ART;
					break;
				case "America":
					videoFilterType = VideoFilterType.AMERICA;
					break;
				case "Movie Star":
					videoFilterType = VideoFilterType.MOVIE_STAR;
					break;
				case "Sketch":
					videoFilterType = VideoFilterType.SKETCH;
					break;
				case "Toon":
					videoFilterType = VideoFilterType.TOON;
					break;
				case "Night Vision":
					videoFilterType = VideoFilterType.NIGHT_VISION;
					break;
				case "Natural":
					videoFilterType = VideoFilterType.NATURAL;
					break;
				case "none":
				default:
					videoFilterType = VideoFilterType.UNKNOWN;
					break;
			}

			// Only the typed sink gets the recording. The duration is narrowed from long
			// milliseconds to int, e.g. 12500L becomes 12500.
			MPHbmx.getAnalytics().recordDone(
				video.getXID(),
				cameraType,
				(int) video.getDurationMs(),
				isGroup,
				isPendingInvite,
				isKik,
				isTablet,
				videoFilterType,
				audioFilterType
			);
		}
	}

	// endregion

	// region SUGGESTED FRIENDS

	public void suggestedFriendsShow() {
		// Both sinks record this event with no properties.
		_tracker.track("SF SHOW");
		MPHbmx.getAnalytics().suggestedFriendsShow();
	}

	public void suggestedFriendsInviteSuggested(int inviteCount, boolean didScroll, boolean didUnselect, int preselectedCount, int unselectedCount) {
		// The same five properties are built in each suggested-friends method, and only the event
		// name differs. Keep the keys identical so the events stay comparable.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("InviteCount", Integer.toString(inviteCount));
		properties.put("DidScroll", Boolean.toString(didScroll));
		properties.put("DidUnselect", Boolean.toString(didUnselect));
		properties.put("PreselectedCount", Integer.toString(preselectedCount));
		properties.put("UnselectedCount", Integer.toString(unselectedCount));
		_tracker.track("SF INVITE SUGGESTED", properties);
		// The typed call omits preselectedCount, so that value reaches only _tracker.
		MPHbmx.getAnalytics().suggestedFriendsInviteSuggested(inviteCount, didScroll, didUnselect, unselectedCount);
	}

	public void suggestedFriendsBackPressed(int inviteCount, boolean didScroll, boolean didUnselect, int preselectedCount, int unselectedCount) {
		Map<String, String> properties = new HashMap<>();
		properties.put("InviteCount", Integer.toString(inviteCount));
		properties.put("DidScroll", Boolean.toString(didScroll));
		properties.put("DidUnselect", Boolean.toString(didUnselect));
		properties.put("PreselectedCount", Integer.toString(preselectedCount));
		properties.put("UnselectedCount", Integer.toString(unselectedCount));
		_tracker.track("SF BACK", properties);

		// The typed sink gets only the scroll, unselect and unselected-count values. inviteCount
		// and preselectedCount go only to _tracker.
		MPHbmx.getAnalytics().suggestedFriendsBackPressed(didScroll, didUnselect, unselectedCount);
	}

	public void suggestedFriendsCanceled(int inviteCount, boolean didScroll, boolean didUnselect, int preselectedCount, int unselectedCount) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("InviteCount", Integer.toString(inviteCount));
		properties.put("DidScroll", Boolean.toString(didScroll));
		properties.put("DidUnselect", Boolean.toString(didUnselect));
		properties.put("PreselectedCount", Integer.toString(preselectedCount));
		properties.put("UnselectedCount", Integer.toString(unselectedCount));
		_tracker.track("SF CANCELED", properties);

		// The typed sink records the cancel with no arguments.
		MPHbmx.getAnalytics().suggestedFriendsCanceled();
	}

	public void suggestedFriendsNextClicked(int inviteCount, boolean didScroll, boolean didUnselect, int preselectedCount, int unselectedCount) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("InviteCount", Integer.toString(inviteCount));
		properties.put("DidScroll", Boolean.toString(didScroll));
		properties.put("DidUnselect", Boolean.toString(didUnselect));
		properties.put("PreselectedCount", Integer.toString(preselectedCount));
		properties.put("UnselectedCount", Integer.toString(unselectedCount));
		// Only _tracker records Next, and the typed sink is not called.
		_tracker.track("SF NEXT CLICKED", properties);
	}

	public void suggestedFriendsInviteClicked(int inviteCount, boolean didScroll, boolean didUnselect, int preselectedCount, int unselectedCount) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("InviteCount", Integer.toString(inviteCount));
		properties.put("DidScroll", Boolean.toString(didScroll));
		properties.put("DidUnselect", Boolean.toString(didUnselect));
		properties.put("PreselectedCount", Integer.toString(preselectedCount));
		properties.put("UnselectedCount", Integer.toString(unselectedCount));
		// Only _tracker records this event.
		_tracker.track("SF INVITE CLICKED", properties);
	}

	// Logs the suggestion score range of a batch invite.
	public void batchInviteSend(final InviteSource inviteSource, final InviteBatch inviteBatch, final int inviteCount, final int minScore, final int maxScore) {
		// ScoreRange is maxScore minus minScore, e.g. min 20 and max 85 give 65. It goes negative
		// if the arguments arrive swapped.
		final AnalyticsIntf ai = ApplicationIntf.getAnalytics();

		// Double-brace initialization creates an anonymous HashMap subclass. That is why every
		// captured parameter must be final.
		final HashMap<String, String> props = new HashMap<String, String>() {
			{
				put("Source", ai.getInviteSourceName(inviteSource));
				put("Batch", ai.getInviteBatchName(inviteBatch));
				put("InviteCount", Integer.toString(inviteCount));
				put("MinScore", Integer.toString(minScore));
				put("MaxScore", Integer.toString(maxScore));
				put("ScoreRange", Integer.toString(maxScore - minScore));
			}
		};
		// Batch invites are recorded only on _tracker.
		_tracker.track("BATCH CLIENT INVITE", props);
	}

	public void clientInviteSend(final String inviteeID,
																 final InviteSource inviteSource,
																 final InviteBatch inviteBatch,
	                               final boolean videoInvite,
	                               final int qualityOrdinal) {
		// Experiment and cohort are re-read on each call, so an event carries whatever the
		// preferences hold at that moment.
		final String abtExperiment = Preferences.getInstance().getString("APPTIMIZE_EXPERIMENT");
		final String abtCohort = Preferences.getInstance().getString("APPTIMIZE_COHORT");

		// The typed sink is called before the tracker map is built, so both receive the same
		// experiment and cohort values.
		MPHbmx.getAnalytics().clientInviteSend(inviteeID, inviteSource, inviteBatch, videoInvite, abtExperiment, abtCohort, qualityOrdinal);
		final AnalyticsIntf ai = ApplicationIntf.getAnalytics();
		final Map<String, String> properties = new HashMap<>();
		properties.put("RecipientID", inviteeID);
		properties.put("VideoInvite", Boolean.toString(videoInvite));
		properties.put("Source", ai.getInviteSourceName(inviteSource));
		properties.put("Batch", ai.getInviteBatchName(inviteBatch));

		properties.put("XP-Apptimize-Name", abtExperiment);
		properties.put("XP-Apptimize-Cohort", abtCohort);
		// QualityOrdinal is sent as a decimal string. String.valueOf(int) and Integer.toString
		// give the same text.
		properties.put("QualityOrdinal", String.valueOf(qualityOrdinal));

		_tracker.track("CLIENT INVITE SEND", properties);
	}

	public void clientInviteSuccess(final String inviteeID,
																	final InviteSource inviteSource,
																	final InviteBatch inviteBatch,
	                                final String appName,
	                                final int qualityOrdinal) {
		// Same preference reads as clientInviteSend. Both sinks also get the app name the invite
		// went through.
		final String abtExperiment = Preferences.getInstance().getString("APPTIMIZE_EXPERIMENT");
		final String abtCohort = Preferences.getInstance().getString("APPTIMIZE_COHORT");

		MPHbmx.getAnalytics().clientInviteSuccess(inviteeID, inviteSource, inviteBatch, appName, abtExperiment, abtCohort, qualityOrdinal);
		final AnalyticsIntf ai = ApplicationIntf.getAnalytics();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("RecipientID", inviteeID);
		properties.put("AppName", appName);
		properties.put("Source", ai.getInviteSourceName(inviteSource));
		properties.put("Batch", ai.getInviteBatchName(inviteBatch));

		properties.put("XP-Apptimize-Name", abtExperiment);
		properties.put("XP-Apptimize-Cohort", abtCohort);
		properties.put("QualityOrdinal", Integer.toString(qualityOrdinal));

		_tracker.track("CLIENT INVITE SUCCESS", properties);
	}

	public void clientInviteSkipped(final String inviteeID, final InviteSource inviteSource, final InviteBatch inviteBatch, final int qualityOrdinal) {
		final String abtExperiment = Preferences.getInstance().getString("APPTIMIZE_EXPERIMENT");
		final String abtCohort = Preferences.getInstance().getString("APPTIMIZE_COHORT");

		// The typed method here is clientInviteSkip, and the _tracker event is "CLIENT INVITE
		// SKIP".
		MPHbmx.getAnalytics().clientInviteSkip(inviteeID, inviteSource, inviteBatch, abtExperiment, abtCohort, qualityOrdinal);
		final AnalyticsIntf ai = ApplicationIntf.getAnalytics();
		final Map<String, String> properties = new HashMap<String, String>();
		properties.put("RecipientID", inviteeID);
		properties.put("Source", ai.getInviteSourceName(inviteSource));
		properties.put("Batch", ai.getInviteBatchName(inviteBatch));

		properties.put("XP-Apptimize-Name", abtExperiment);
		properties.put("XP-Apptimize-Cohort", abtCohort);
		properties.put("QualityOrdinal", Integer.toString(qualityOrdinal));

		_tracker.track("CLIENT INVITE SKIP", properties);
	}

	public void clientInviteFailed(final String inviteeID,
																 final InviteSource inviteSource,
																 final InviteBatch inviteBatch,
																 final InviteFailureReason inviteFailureReason,
	                               final String errorMessage,
	                               final int qualityOrdinal) {
		final String abtExperiment = Preferences.getInstance().getString("APPTIMIZE_EXPERIMENT");
		final String abtCohort = Preferences.getInstance().getString("APPTIMIZE_COHORT");

		// The typed sink takes the failure reason as its second argument, ahead of source and
		// batch.
		MPHbmx.getAnalytics().clientInviteFail(
			inviteeID, inviteFailureReason, inviteSource, inviteBatch, errorMessage, abtExperiment, abtCohort, qualityOrdinal
		);
		final AnalyticsIntf ai = ApplicationIntf.getAnalytics();

		final Map<String, String> properties = new HashMap<String, String>();
		properties.put("RecipientID", inviteeID);
		properties.put("Source", ai.getInviteSourceName(inviteSource));
		properties.put("Batch", ai.getInviteBatchName(inviteBatch));
		// The enum constant name is lower-cased with a fixed English locale, so the output does
		// not change with the device locale, as it would for a dotted or dotless i.
		properties.put("Reason", inviteFailureReason.name().toLowerCase(Locale.ENGLISH));
		properties.put("Details", errorMessage);

		properties.put("XP-Apptimize-Name", abtExperiment);
		properties.put("XP-Apptimize-Cohort", abtCohort);
		properties.put("QualityOrdinal", String.valueOf(qualityOrdinal));

		_tracker.track("CLIENT INVITE FAIL", properties);
	}

	// endregion

	// region SIGNUP / LOGIN

	public void fingerprintWaitStart() {
		_tracker.track("FINGERPRINT WAIT START");
	}

	/**
	 * The raw millisecond delay is reduced to a bucket string by AnalyticsUtils, so only the
	 * bucket is recorded.
	 */
	public void fingerprintWaitDone(long delayMs) {
		Map<String,String> properties = new HashMap<String,String>();
		properties.put("DelayBucket", AnalyticsUtils.getFingerprintDelayBucket(delayMs));
		_tracker.track("FINGERPRINT WAIT DONE", properties);
	}

	public void signupDone(
		final boolean isReturningUser,
		final boolean isAutoVerify,
		final boolean isInviteFlow,
		final boolean everReceivedCode,
			final User user
	) {

		// The user profile is set on _tracker before the SIGNUP DONE event is sent. Registered is
		// always "true" here, and Invited reflects isInviteFlow.
		final Map<String,String> properties = new HashMap<>();
		properties.put("FirstName", user.getFirstName());
		properties.put("LastName", user.getLastName());
		properties.put("Registered", Boolean.TRUE.toString());
		properties.put("Invited", Boolean.toString(isInviteFlow));
		properties.put("UserID", user.getXID());
		properties.put("Phone", user.getPhone());

		// Email is added only when the user has one, so the key is absent rather than null.
		if (user.getEmail() != null) {
			properties.put("Email", user.getEmail());
		}

		// The display size is captured at signup. For a 1080x1920 screen, ScreenArea is 2073600.
		Point size = CommonApplication.getInstance().getDisplaySize();
		properties.put("ScreenWidth", Integer.toString(size.x));
		properties.put("ScreenHeight", Integer.toString(size.y));
		properties.put("ScreenArea", Integer.toString(size.x*size.y));
		_tracker.setUserProperties(properties);

		_tracker.track("SIGNUP DONE", new HashMap<String,String>() {
			{
				// The keys "Autoverify" and "Received Code" must match LOGIN DONE's spelling.
				// VALCODE SUBMIT uses "AutoVerify" with a capital V.
				put("ExistingUser", Boolean.toString(isReturningUser));
				put("Autoverify", Boolean.valueOf(isAutoVerify).toString());
				put("Received Code", Boolean.valueOf(everReceivedCode).toString());
			}
		});
	}

	public void signupFromInvite() {
		_tracker.track("SIGNUP FROM INVITE");
	}

	public void loginDone(final boolean isAutoVerify, final boolean everReceivedCode) {
		_tracker.track("LOGIN DONE", new HashMap<String,String>() {
			{
				put("Autoverify", Boolean.toString(isAutoVerify));
				put("Received Code", Boolean.toString(everReceivedCode));
			}
		});
	}

	/** Log joining the active experiment (once) and the active cohort.
	 */
	public void joinExperiment() {
		// XP JOIN is tracked once, and only when an experiment name is present and non-empty.
		String experiment = MPHbmx.experimentManager().getActiveExperiment();
		if(null != experiment && ! experiment.isEmpty()) {
			_tracker.trackOnce("XP JOIN");
		}
		String cohort = MPHbmx.experimentManager().getActiveCohort();
		// The cohort event goes through MPAppseeAnalytics.trackOnce, not _tracker, and is
		// upper-cased, e.g. "control" becomes "EXP COHORT CONTROL". Each distinct cohort name
		// therefore has its own once-only event.
		if(null != cohort) {
			MPAppseeAnalytics.trackOnce("EXP COHORT " + cohort.toUpperCase(Locale.ENGLISH));
		}
	}

	public void viewPrivacyPolicy() {
		_tracker.track("VIEW PP");
	}

	public void viewTermsOfService() {
		_tracker.track("VIEW TOS");
	}

	public void signupStart() {
		_tracker.track("SIGNUP START");
	}

	public void signupCold() {
		_tracker.track("SIGNUP COLD");
	}

	public void phoneSubmit(
		final String countryCode,
		final String enteredPhone,
		final String normalizedPhone
	) {
		// Records both the number the user typed and its normalized form, together with the
		// country code.
		_tracker.track("PHONE SUBMIT", new HashMap<String,String>() {
			{
				put("CountryCode", countryCode);
				put("NumberEntered", enteredPhone);
				put("NumberNormalized", normalizedPhone);
			}
		});
	}

	public void valCodeSubmit(final String valCode, final boolean isAutoVerify, final boolean everReceivedCode) {
		// The entered code itself is sent along with the two verification flags.
		_tracker.track("VALCODE SUBMIT", new HashMap<String,String>() {
			{
				put("ValCode", valCode);
				put("AutoVerify", Boolean.toString(isAutoVerify));
				put("Received Code", Boolean.toString(everReceivedCode));
			}
		});
	}

	public void valCodeResend(final boolean everReceivedCode) {
		// Only the flag for whether a code was ever received is attached.
		_tracker.track("VALCODE RESEND", new HashMap<String,String>() {
			{
				put("Received Code", Boolean.toString(everReceivedCode));
			}
		});
	}

	public void valCodeCallme() {
		_tracker.track("VALCODE CALLME");
	}

	public void profileSubmit() {
		_tracker.track("PROFILE SUBMIT");
	}

	// endregion

	// region APP OPEN

	public void appOpenPush() {
		_tracker.track("APP OPEN PUSH");
	}

	public void appOpenUrl() {
		_tracker.track("APP OPEN URL");
	}

	// endregion

	// region CONVERSATION CREATION
	public void groupAdd(List<User> users) {
		// Counts participants whose isRegistered is true. AddedCount is the full list size, so for
		// 4 users with 3 registered you get AddedCount 4 and RegisteredCount 3.
		int registeredCount = 0;
		for (User participant : users) {
			registeredCount = participant.isRegistered() ? registeredCount + 1 : registeredCount;
		}
		HashMap<String,String> properties = new HashMap<>();
		properties.put("AddedCount", Integer.toString(users.size()));
		properties.put("RegisteredCount", Integer.toString(registeredCount));
		properties.put("AddedMembers", AnalyticsUtils.createMemberListString(users));

		// The once-only first-group event is sent before the regular GROUP ADD, and the regular
		// one is sent on every call.
		_tracker.trackOnce("1ST GROUP ADD");
		_tracker.track("GROUP ADD", properties);
	}

	// endregion

	// region FIRST RECORD

	public void firstRecordPromptShown() {
		_tracker.trackOnce("1ST RECORD PROMPT SHOWN");
	};

	public void recordStart(
			Message message,
			final boolean isKik,
			final boolean isGroup,
			final boolean isPendingInvite,
			final boolean isBroadcast
	) {
		// 1st record start
		{
			// The first-record event is sent through trackOnce, so later calls do nothing with
			// this map. HasMessages carries the isBroadcast value.
			Map<String,String> properties = new HashMap<>();

			properties.put("IsGroup", Boolean.toString(isGroup));
			properties.put("IsPendingInvite", Boolean.toString(isPendingInvite));
			properties.put("HasMessages", Boolean.toString(isBroadcast));
			_tracker.trackOnce("1ST RECORD START", properties);
		}

		// record start
		{
			// The message must be non-null, because its video is fetched unconditionally.
			Map<String, String> videoProperties = AnalyticsUtils.getVideoProperties(
				message.getVideo(),
				message,
				"Orientation",
				"Camera",
				"GroupMembers",
				"RecipientID"
			);

			videoProperties.put("Kik", Boolean.toString(isKik));
			// GIF is always "false" for this event.
			videoProperties.put("GIF", Boolean.toString(false));
			videoProperties.put("IsGroup", Boolean.toString(isGroup));
			videoProperties.put("IsPendingInvite", Boolean.toString(isPendingInvite));
			videoProperties.put("HasMessages", Boolean.toString(isBroadcast));
			_tracker.track("RECORD START", videoProperties);
		}
	}

	public void recordError(Message message, String cause) {
		// No property keys are named here, unlike the other getVideoProperties calls. The caller's
		// cause is added afterwards under "Cause".
		Map<String,String> properties = AnalyticsUtils.getVideoProperties(
			message.getVideo(),
			message
		);
		properties.put("Cause", cause);
		_tracker.track("RECORD ERROR", properties);
	}

	// endregion

	// region ADD FRIENDS

	public void addFriendsShow() {
		_tracker.track("AF SHOW");
	}

	public void addFriendsAdd() {
		_tracker.track("AF ADD");
	}

	public void addFriendsInviteAll() {
		_tracker.track("AF INVITE ALL");
	}

	public void addFriendsInviteAllShow() {
		_tracker.track("AF INVITE ALL SHOW");
	}

	public void addFriendsInviteAllCancel() {
		_tracker.track("AF INVITE ALL CANCEL");
	}

	public void addFriendsInvite() { _tracker.track("AF INVITE"); }
	// endregion

	// region FIND FRIENDS

	public void findFriendsShow() {
		_tracker.track("FF OPT-IN SHOW");
	}

	public void findFriendsNext() {
		_tracker.track("FF OPT-IN NEXT");
	}

	// endregion

	// region HOME SCREEN INVITE

	public void homeScreenInviteShow(final long numSuggestions, final long numConversations) {
		// Both counts are sent as decimal strings.
		_tracker.track("HS INVITE SHOW", new HashMap<String,String>(){{
			put("NumSuggestions", Long.toString(numSuggestions));
			put("NumConversations", Long.toString(numConversations));
		}});
	}

	public void homeScreenInviteExpand() {
		_tracker.track("HS INVITE EXPAND");
	}

	public void homeScreenInviteCollapse() {
		_tracker.track("HS INVITE COLLAPSE");
	}

	public void homeScreenInviteSkip() {
		_tracker.track("HS INVITE SKIP");
	}

	public void homeScreenInviteSend() {
		_tracker.track("HS INVITE SEND");
	}

	public void homeScreenInviteWrap(final long numSuggestions) {
		// Only the suggestion count is attached to the wrap event.
		_tracker.track("HS INVITE WRAP", new HashMap<String,String>(){{
			put("NumSuggestions", Long.toString(numSuggestions));
		}});
	}

	public void homeScreenInvitePhoto() {
		_tracker.track("HS INVITE TAP PHOTO");
	}

	public void homeScreenInviteInfo() {
		_tracker.track("HS INVITE TAP INFO");
	}

	// endregion

	// region PENDING INVITE

	public void pendingConversationStart() {
		// Each call records the regular event, and the once-only variant fires only the first
		// time.
		_tracker.track("RI PENDING CONV START");
		_tracker.trackOnce("RI 1ST PENDING CONV START");
	}

	// endregion

	// region OBOARDING VIDEO

	public void obVideoShown(String location) {
		Map<String,String> properties = new HashMap<String,String>();
		properties.put("Location", location);

		_tracker.track("OB VIDEO SHOWN", properties);
	}

	public void obVideoStart() {
		_tracker.track("OB VIDEO START");
	}

	public void obVideoSkip(double videoPlayTime) {
		Map<String,String> properties = new HashMap<String,String>();
		// Play time is bucketed by AnalyticsUtils, and the key "Play Time" contains a space.
		properties.put("Play Time", AnalyticsUtils.getVideoPlayTimeBucket(videoPlayTime));

		_tracker.track("OB VIDEO SKIP", properties);
	}

	public void obVideoPause() {
		_tracker.track("OB VIDEO PAUSE");
	}

	public void obVideoReplay() {
		_tracker.track("OB VIDEO REPLAY");
	}

	public void obVideoComplete() {
		_tracker.track("OB VIDEO COMPLETE");
	}

	// endregion

	// region FIRST TIME EXPERIENCE

	public void fuxTapNotSure() {
		_tracker.track("FUX TAP NOT SURE");
	}
	// endregion

	// region RETENTION INITIATIVE - PENDING INVITE

	public void pendingRecordStart() {
		// Same pattern as pendingConversationStart: one event every time plus a first-time event.
		_tracker.track("RI PENDING RECORD START");
		_tracker.trackOnce("RI 1ST PENDING RECORD START");
	}

	public void pendingRecordEnd() {
		// The end of a pending recording is recorded only once and has no every-time counterpart.
		_tracker.trackOnce("RI 1ST PENDING RECORD END");
	}

	public void pendingConversationRemindStart() {
		_tracker.track("RI CONV REMIND START");
	}

	public void pendingConversationRemindCancel() {
		_tracker.track("RI CONV REMIND CANCEL");
	}

	public void addFriendsRemindStart() {
		_tracker.track("RI AF REMIND START");
	}

	// endregion

	// region VIDEO PROFILE PIC

	public void videoProfileShow() {
		_tracker.track("VP SHOW");
	}

	public void videoProfileSkip() {
		_tracker.track("VP SKIP");
	}

	public void videoProfileRecordStart() {
		_tracker.track("VP RECORD START");
	}

	public void videoProfileRecordDone() {
		_tracker.track("VP RECORD DONE");
	}

	public void videoProfileRecordError() {
		_tracker.track("VP RECORD ERROR");
	}

	public void videoProfilePlayback() {
		_tracker.track("VP PLAYBACK");
	}

	public void videoProfileSend() {
		_tracker.track("VP SEND");
	}

	// endregion

	// region Group Invite

	public void groupInviteSend() {
		_tracker.track("GROUP INVITE SEND");
	}

	public void groupInviteAlertShow(final String location) {
		_tracker.track("GROUP INVITE ALERT SHOW", new HashMap<String, String>() {
			{
				put("Location", location);
			}
		});
	}

	public void groupInviteAlertOK() {
		_tracker.track("GROUP INVITE ALERT OK");
	}

	public void groupInviteAlertCancel() {
		_tracker.track("GROUP INVITE ALERT CANCEL");
	}

	// endregion

	// region Shared Video

	public void firstVoiceFxVideo() {
		_tracker.trackOnce("1ST VOICE FX VIDEO");
	}

	public void voiceFXExpand(boolean expand) {
		// The flag picks between two distinct event names rather than being sent as a property.
		if (expand) {
			_tracker.track("VOICE FX EXPAND");
		} else {
			_tracker.track("VOICE FX COLLAPSE");
		}
	}

	// endregion

	// region Bot

	public void botOpen() {
		_tracker.track("BOT OPEN");
	}

	public void botRecordStart(Message message) {
		// This event and BOT RECORD DONE request the same property keys, so the two can be paired.
		_tracker.track(
			"BOT RECORD START",
			AnalyticsUtils.getVideoProperties(
				message.getVideo(),
				message,
				"Orientation",
				"Camera",
				"GroupMembers"
			)
		);
	}

	public void botRecordDone(Message message) {
		_tracker.track(
			"BOT RECORD DONE",
			AnalyticsUtils.getVideoProperties(
				message.getVideo(),
				message,
				"Orientation",
				"Camera",
				"GroupMembers"
			)
		);
	}

	public void botVideoPlay(final boolean owner, final String videoId) {
		// Both test video IDs come from Preferences. videoId must be non-null because equals is
		// called on it.
		final String firstVideoId = Preferences.getInstance().getString("TEST_BOT_FIRST_VIDEO_ID");
		final String secondVideoId = Preferences.getInstance().getString("TEST_BOT_SECOND_VIDEO_ID");
		String kind;
		// The first ID is checked first, so if both preferences hold the same ID the video counts
		// as "first". Any video matching neither is "nth".
		if (videoId.equals(firstVideoId)) {
			kind = "first";
		} else if (videoId.equals(secondVideoId)) {
			kind = "second";
		} else {
			kind = "nth";
		}
		// kind is not declared final, but it is assigned exactly once on each branch, so it is
		// effectively final and the anonymous map may capture it.
		_tracker.track("BOT VIDEO PLAY", new HashMap<String, String>() {
			{
				put("Owner", Boolean.toString(owner));
				put("Kind", kind);
			}
		});
	}

	// endregion

	// region Invite Tracking
	public void inviteOverflowTap() {
		_tracker.track("OVERFLOW INVITE TAP");
	}

	public void repeatInviteOpen() {
		_tracker.track("REPEAT INVITE OPEN");
	}

	public void inviteAll(
		final List<User> magicFriends, final int clientSideInvites, final int serverSideInvites, InviteSource source
	){
		// The sent count combines both channels, e.g. 3 client and 5 server invites give
		// InviteCount 8. The separate counts are also kept.
		int totalInvites = clientSideInvites + serverSideInvites;
		AnalyticsIntf ai = ApplicationIntf.getAnalytics();
		Map<String,String> metadata = new HashMap<>();

		metadata.put("ClientInviteCount", Integer.toString(clientSideInvites));
		metadata.put("ServerInviteCount", Integer.toString(serverSideInvites));
		metadata.put("InviteCount", Integer.toString(totalInvites));
		// The count-style values are bucketed by AnalyticsUtils, and only the InviteCount keys
		// carry raw numbers.
		metadata.put("Count-Invite", AnalyticsUtils.getFindFriendsCountBucket( magicFriends.size() ));
		metadata.put("Count-Invite-Sent", AnalyticsUtils.getFindFriendsCountBucket( totalInvites ));
		metadata.put("Count-Email-Total", AnalyticsUtils.getFindFriendsCountBucket(
			Preferences.getInstance().getInteger("EMAIL_TOTAL_COUNT")
		));
		metadata.put("Count-Email-With-Phone", AnalyticsUtils.getFindFriendsCountBucket(
			Preferences.getInstance().getInteger("EMAIL_PLUS_PHONE_COUNT")
		));
		metadata.put("Source", ai.getInviteSourceName(source));
		// The batch name is always that of INVITE_ALL_CLIENT, even when server-side invites were
		// sent.
		metadata.put("Batch", ai.getInviteBatchName(InviteBatch.INVITE_ALL_CLIENT));

		_tracker.track("INVITE ALL", metadata);
	}

	// endregion

	// region Kik Sharing
	public void kikSendStart() {
		// This start event pairs with kikSendDone below, and neither carries properties.
		_tracker.track("KIK SEND START");
	}

	public void kikSendDone() {
		_tracker.track("KIK SEND DONE");
	}

	// endregion
}
