/*
 * Builds the conversation screen by inflating its layout into this FrameLayout, looking up the
 * child views and handing the recorder, player and storyline fragments to the owning fragment for
 * placement in their stub containers. The constructor then binds a set of the fragment's
 * observables through one ViewObservable, and each emission sets view visibility: screen state
 * goes to applyConfiguration, connection status to the banner, and presence to
 * applyPresenceConfiguration. Presence can start a recurring 20-second last-seen timer. That timer
 * is cancelled by the next presence update or by detaching the view. The delayed hides for the
 * emoticon and the connectivity banner store their latest runnable in a field, and a runnable acts
 * only if it is still the one stored there, so an older hide does nothing.
 */
package co.prisator.common.marcopolo.ui.screens.conversation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.features.FeatureManager;
import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.player.MPCommonPlayerFragment;
import co.prisator.common.marcopolo.ui.screens.recorder.MPCommonRecorderFragment;
import co.prisator.common.marcopolo.ui.widgets.RecordButtonView;
import co.prisator.common.marcopolo.ui.widgets.RecordingBannerView;
import co.prisator.common.marcopolo.ui.widgets.TalkingLiveView;
import co.prisator.common.marcopolo.ui.widgets.VideoPlaybackProgressView;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ui.AnimationAdapter;
import co.prisator.common.ui.widgets.imageviews.UserImageView;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.StringUtils;
import co.prisator.hbmx.PlatformTimer;
import co.prisator.hbmx.mp.ConnectionStatus;

import rx.functions.Action1;

import org.a.Pair;
import org.a.Triple;
import org.slf4j.Logger;

@SuppressWarnings("ConstantConditions")
public class ConversationFragmentView extends FrameLayout {
	final static Logger Log = org.slf4j.LoggerFactory.getLogger(ConversationFragmentView.class);

	/**
	 * _fragment is the source of every observable bound in the constructor, and it also supplies
	 * the current conversation. The fields without private are reachable from the rest of the
	 * package.
	 */
	final Context _context;
	final ConversationFragment _fragment;
	private final StorylineFragment _storylineFragment;

	/**
	 * Every binding in the constructor goes through this one ViewObservable, created with this
	 * view. getViewObservable exposes it to the package.
	 */
	private final ViewObservable _viewObservable;

	private final ImageButton _homeButton;
	final ImageView _unreadConversationsView;
	private final TextView _titleTextView;
	private final ImageButton _infoButton;
	final RelativeLayout _titleLayout;
	private final ImageButton _addPeopleButton;
	final TextView _presenceTextView;
	private final ImageButton _closeButton;
	final View _connectivityNotificationView;
	private final TextView _connectivityNotificationTextView;
	final View _groupNotificationView;
	final TextView _groupNotificationTextView;
	private final ImageButton _groupNotificationDismissButton;
	private final View _recordingHeaderView;
	private final RecordingBannerView _recordingBannerView;
	private final TalkingLiveView _talkingLiveView;
	private final RecordButtonView _recordButton;
	/**
	 * _recorder and _player are the stub containers that addFragments fills. applyConfiguration
	 * shows exactly one of them in each handled state.
	 */
	private final View _recorder;
	private final View _player;
	final VideoPlaybackProgressView _playbackProgress;
	final View _playbackLiveView;
	final View _recordGuideView;
	final View _recordingGuideView;
	final View _touchRecordPromptView;
	private final TextView _recordGuideTitleTextView;
	private final TextView _recordGuideMessageTextView;
	private final Button _recordGuideNotSureButton;
	final ImageView _presenceImageView;
	private final View _playerReactionsView;
	final View _mutedView;
	final View _isWatchingView;
	private final UserImageView _isWatchingUserView;

	// ---------------------------------------------------
	// region Init
	// ---------------------------------------------------

	ConversationFragmentView(final Context context,
							 final ConversationFragment fragment,
							 final MPCommonRecorderFragment recorderFragment,
							 final MPCommonPlayerFragment playerFragment,
							 final StorylineFragment storylineFragment) {
		// Java requires every final view field to be assigned in this constructor, and all of the
		// lookups must follow the inflate call.
		super(context);

		_context = context;
		_fragment = fragment;
		_storylineFragment = storylineFragment;
		_viewObservable = new ViewObservable(this);

		recorderFragment.shouldDisplayFlash(false);

		final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, the layout's views become children of this FrameLayout.
		// Each findViewById below depends on this, because it searches only this view's own tree.
		layoutInflater.inflate(R.layout.conversation_fragment_view, this, true);

		_homeButton = (ImageButton)findViewById(R.id.fragment_conversation_home_button);
		_unreadConversationsView = (ImageView)findViewById(R.id.fragment_conversation_unviewed);
		_titleTextView = (TextView)findViewById(R.id.fragment_conversation_title_text);
		_infoButton = (ImageButton)findViewById(R.id.fragment_conversation_info_button);
		_titleLayout = (RelativeLayout)findViewById(R.id.fragment_conversation_title_layout);
		_addPeopleButton = (ImageButton)findViewById(R.id.fragment_conversation_add_people_button);
		_presenceTextView = (TextView)findViewById(R.id.fragment_conversation_presence_text);
		_closeButton = (ImageButton)findViewById(R.id.fragment_conversation_close_button);
		_connectivityNotificationView = findViewById(R.id.fragment_conversation_connectivity_notification);
		_connectivityNotificationTextView = (TextView)findViewById(R.id.fragment_conversation_connectivity_notification_text);
		_groupNotificationView = findViewById(R.id.fragment_conversation_group_notification);
		_groupNotificationTextView = (TextView)findViewById(R.id.fragment_conversation_group_notification_text);
		_groupNotificationDismissButton = (ImageButton)findViewById(R.id.fragment_conversation_group_notification_dismiss_button);
		_recordingHeaderView = findViewById(R.id.fragment_conversation_recording_header);
		_recordingBannerView = (RecordingBannerView)findViewById(R.id.fragment_conversation_recording_banner);
		_talkingLiveView = (TalkingLiveView)findViewById(R.id.fragment_conversation_talking_live_view);
		_recordButton = (RecordButtonView)findViewById(R.id.fragment_conversation_record_button);
		_recorder = findViewById(R.id.fragment_conversation_stub_recorder);
		_player = findViewById(R.id.fragment_conversation_stub_player);
		_playbackProgress = (VideoPlaybackProgressView)findViewById(R.id.fragment_conversation_playback_progress);
		_playbackLiveView = findViewById(R.id.fragment_conversation_playback_live);
		_recordGuideView = findViewById(R.id.fragment_conversation_record_guide);
		_recordingGuideView = findViewById(R.id.fragment_conversation_recording_guide);
		_touchRecordPromptView = findViewById(R.id.fragment_conversation_touch_record_prompt);
		_recordGuideTitleTextView = (TextView)findViewById(R.id.fragment_conversation_record_guide_title);
		_recordGuideMessageTextView = (TextView)findViewById(R.id.fragment_conversation_record_guide_msg);
		_recordGuideNotSureButton = (Button)findViewById(R.id.fragment_conversation_record_guide_not_sure_button);
		_presenceImageView = (ImageView)findViewById(R.id.presence_image);
		_playerReactionsView = findViewById(R.id.player_reactions);
		_mutedView = findViewById(R.id.fragment_conversation_muted);
		_isWatchingView = findViewById(R.id.fragment_conversation_is_watching);
		_isWatchingUserView = (UserImageView)findViewById(R.id.fragment_conversation_is_watching_user);

		// The banner and the talking-live widget each get a reference to the header or title view
		// they work with. After that, applyConfiguration only calls show and hide on them.
		_recordingBannerView.configure(_recordingHeaderView);
		_talkingLiveView.configure(_titleLayout);

		// Each Pair links a stub container id from the inflated layout to the fragment that should
		// fill it. The storyline stub has no field here, because only its fragment is used later.
		_fragment.addFragments(new Pair<>(R.id.fragment_conversation_stub_recorder, recorderFragment),
				new Pair<>(R.id.fragment_conversation_stub_player, playerFragment),
				new Pair<>(R.id.fragment_conversation_stub_storyline, storylineFragment));

		_viewObservable.bind(fragment.configuration, new Action1<ConversationFragment.Configuration>() {
			// Each screen-state emission re-applies the whole layout for that state, so no earlier
			// state leaves anything behind.
			@Override public void call(final ConversationFragment.Configuration value) {
				applyConfiguration(value);
			}
		});

		// Connectivity Banner
		_viewObservable.bind(_fragment.shouldShowConnectivityBanner.combine(ConnectionManager.getInstance().connectionStatus), new Action1<Pair<Boolean, ConnectionStatus>>() {
			// The combined value pairs the fragment's own banner flag with the connection status
			// held by the ConnectionManager singleton. When the flag is false, the banner is
			// hidden whatever the status is.
			@Override public void call(final Pair<Boolean, ConnectionStatus> booleanConnectionStatusPair) {
				final boolean shouldShowConnectivityBanner = booleanConnectionStatusPair.first;
				final ConnectionStatus connectionStatus = booleanConnectionStatusPair.second;
				if (shouldShowConnectivityBanner) {
					applyConnectionStatus(connectionStatus);
				} else {
					_connectivityNotificationView.setVisibility(View.GONE);
				}
			}
		});

		// Unread Conversations
		_viewObservable.bind(_fragment.unreadConversations.combine(_fragment.configuration), new Action1<Pair<Boolean, ConversationFragment.Configuration>>() {
			@Override public void call(final Pair<Boolean, ConversationFragment.Configuration> booleanConfigurationPair) {
				final boolean unreadConversations = booleanConfigurationPair.first;
				final ConversationFragment.Configuration configuration = booleanConfigurationPair.second;

				// The unread marker appears only in PREVIEW. Example: unread true with POSTRECORD
				// gives INVISIBLE, which keeps the marker's layout space so the title row does not
				// shift.
				final int visibility = (unreadConversations && configuration.equals(ConversationFragment.Configuration.PREVIEW)) ? View.VISIBLE : View.INVISIBLE;
				_unreadConversationsView.setVisibility(visibility);
			}
		});

		// Presence
		_viewObservable.bind(_fragment.presenceConfiguration.combine(_fragment.configuration, _fragment.latestLastSeen), new Action1<Triple<ConversationFragment.PresenceConfiguration, ConversationFragment.Configuration, Long>>() {
			@Override public void call(final Triple<ConversationFragment.PresenceConfiguration, ConversationFragment.Configuration, Long> confTupple) {
				// The conversation is read fresh from the fragment on each emission; it is not
				// part of the combined value. The third element is unboxed with longValue, so
				// latestLastSeen must carry a value.
				applyPresenceConfiguration(confTupple.first, confTupple.second, confTupple.third.longValue(), _fragment.getConversation());
			}
		});

		// Group Notifications
		_viewObservable.bind(fragment.groupNotification, new Action1<String>() {
			@Override
			public void call(final String notification) {
				// A null notification hides the group banner. Any non-null text is shown as it is
				// and makes the banner visible.
				if (notification == null) {
					// No notification, hide
					_groupNotificationView.setVisibility(View.GONE);
				} else {
					_groupNotificationTextView.setText(notification);
					_groupNotificationView.setVisibility(View.VISIBLE);
				}
			}
		});

		// Recipient live
		_viewObservable.bind(fragment.recipientIsLive, new Action1<Boolean>() {
			@Override
			public void call(final Boolean shouldAnimateToLive) {
				Log.debug("ANIMATE TO LIVE " + shouldAnimateToLive);
				// The Boolean is unboxed twice here. The progress view animates toward or away
				// from live, and the live marker uses INVISIBLE, so its space stays reserved.
				_playbackProgress.animateToLive(shouldAnimateToLive);
				_playbackLiveView.setVisibility(shouldAnimateToLive ? VISIBLE : INVISIBLE);
			}
		});

		// Muted
		_viewObservable.bind(_fragment.muted.combine(_fragment.configuration), new Action1<Pair<Boolean, ConversationFragment.Configuration>>() {
			@Override
			public void call(final Pair<Boolean, ConversationFragment.Configuration> booleanConfigurationPair) {
				final boolean shouldShowMuteConversationBanner = booleanConfigurationPair.first;
				final ConversationFragment.Configuration configuration = booleanConfigurationPair.second;

				// The muted banner is shown only in PREVIEW or POSTRECORD. Example: muted true
				// while RECORDING gives GONE.
				if (shouldShowMuteConversationBanner && (configuration == ConversationFragment.Configuration.PREVIEW || configuration == ConversationFragment.Configuration.POSTRECORD)) {
					_mutedView.setVisibility(View.VISIBLE);
				} else {
					_mutedView.setVisibility(View.GONE);
				}
			}
		});

		// Record Guide
		_viewObservable.bind(_fragment.guideConfiguration, new Action1<ConversationFragment.GuideConfiguration>() {
			@Override public void call(final ConversationFragment.GuideConfiguration guideConfiguration) {
				// Each of the four cases sets all three guide views, so nothing is left over from
				// the previous guide state. A value outside these four changes nothing.
				switch (guideConfiguration) {
					case RECORD:
						_recordGuideView.setVisibility(View.VISIBLE);
						_recordingGuideView.setVisibility(View.GONE);
						_touchRecordPromptView.setVisibility(View.VISIBLE);
						break;

					case RECORD_WITH_PROMPT:
						_recordGuideView.setVisibility(View.VISIBLE);
						_recordingGuideView.setVisibility(View.GONE);
						_touchRecordPromptView.setVisibility(View.GONE);
						break;

					case RECORDING:
						_recordGuideView.setVisibility(View.GONE);
						_recordingGuideView.setVisibility(View.VISIBLE);
						_touchRecordPromptView.setVisibility(View.GONE);
						break;

					case NONE:
						_recordGuideView.setVisibility(View.GONE);
						_recordingGuideView.setVisibility(View.GONE);
						_touchRecordPromptView.setVisibility(View.GONE);
						break;
				}
			}
		});
	}

	// ---------------------------------------------------
	// region Getters
	// ---------------------------------------------------

	ViewObservable getViewObservable() {
		return _viewObservable;
	}

	/**
	 * These getters hand child views to the rest of the package. Nothing in this class attaches
	 * click listeners to them.
	 */
	ImageView getHomeButton() {
		return _homeButton;
	}

	View getTitleLayout() {
		return _titleLayout;
	}

	ImageButton getAddPeopleButton() {
		return _addPeopleButton;
	}

	ImageView getCloseButton() {
		return _closeButton;
	}

	ImageButton getGroupNotificationDismissButton() {
		return _groupNotificationDismissButton;
	}

	RecordButtonView getRecordButton() {
		return _recordButton;
	}

	VideoPlaybackProgressView getPlaybackProgress() {
		return _playbackProgress;
	}

	TextView getRecordGuideTitleTextView() {
		return _recordGuideTitleTextView;
	}

	TextView getRecordGuideMessageTextView() {
		return _recordGuideMessageTextView;
	}

	Button getRecordGuideNotSureButton() {
		return _recordGuideNotSureButton;
	}

	View getPlayerReactionFrown() {
		// Each reaction getter searches inside the reactions container on every call instead of
		// keeping a field.
		return _playerReactionsView.findViewById(R.id.player_reaction_frown);
	}

	View getPlayerReactionHeart() {
		return _playerReactionsView.findViewById(R.id.player_reaction_heart);
	}

	View getPlayerReactionLaugh() {
		return _playerReactionsView.findViewById(R.id.player_reaction_laugh);
	}

	View getPlayerReactionRaiseHand() {
		return _playerReactionsView.findViewById(R.id.player_reaction_raise_hand);
	}

	View getPlayerReactionSmile() {
		return _playerReactionsView.findViewById(R.id.player_reaction_smile);
	}

	View getPlayerReactionSurprise() {
		return _playerReactionsView.findViewById(R.id.player_reaction_surprise);
	}

	void setWatchingUser(final User user) {
		// The user must be non-null, because it is dereferenced right away. A test-bot user with
		// mechanics101Onboarding on is drawn without a background and without circular cropping.
		// Every other case gets the round white background and a circle.
		_isWatchingUserView.setUser(user);
		if (user.isTestBot() &&
			FeatureManager.mechanics101Onboarding.get()) {
			_isWatchingUserView.setBackground(null);
			_isWatchingUserView.setRoundAsCircle(false);
		} else {
			_isWatchingUserView.setBackgroundResource(R.drawable.bg_round_white);
			_isWatchingUserView.setRoundAsCircle(true);
		}
	}

	// ---------------------------------------------------
	// region Title Text
	// ---------------------------------------------------

	void updateTitle() {
		// When there is no conversation, the previous title text is left unchanged.
		final Conversation conversation = _fragment.getConversation();
		if (conversation != null) {
			_titleTextView.setText(conversation.buildFullTitle(_context, false));
		}
	}

	// ---------------------------------------------------
	// region Emoticons
	// ---------------------------------------------------

	void showEmoticon(final String emoticon) {
		// Only the six known names select a drawable. Any other name, for example "wink", leaves
		// showEmoticon false and hides the image immediately without scheduling a hide. Because a
		// String switch is used, a null emoticon throws.
		boolean showEmoticon = true;

		switch (emoticon) {
			case "smile":
				_presenceImageView.setImageResource(R.drawable.emoji_smile);
				break;
			case "frown":
				_presenceImageView.setImageResource(R.drawable.emoji_frown);
				break;
			case "raise_hand":
				_presenceImageView.setImageResource(R.drawable.emoji_raise_hand);
				break;
			case "heart":
				_presenceImageView.setImageResource(R.drawable.emoji_heart);
				break;
			case "surprise":
				_presenceImageView.setImageResource(R.drawable.emoji_surprise);
				break;
			case "laugh":
				_presenceImageView.setImageResource(R.drawable.emoji_laugh);
				break;
			default:
				showEmoticon = false;
		}

		_presenceImageView.setVisibility(showEmoticon ? VISIBLE : GONE);

		if (showEmoticon) {
			// Each call posts its own hide, and only the latest call's hide takes effect, so a
			// second emoticon shown within 5 s stays up for its own full 5 s.
			_hideEmoticon = new Runnable() {
				@Override public void run() {
					if (_hideEmoticon == this) {
						_presenceImageView.setVisibility(View.GONE);
					}
				}
			};
			ActivityUtils.runOnUiThread(_hideEmoticon, 5000);
		}
	}

	// ---------------------------------------------------
	// region UI Presentation
	// ---------------------------------------------------

	final void applyConfiguration(final ConversationFragment.Configuration configuration) {
		// A missing conversation counts as neither a test bot nor a group, so the add-people
		// button stays hidden and the info button shows in PREVIEW and POSTRECORD. Example: a
		// group conversation with unregisteredInGroups off gives showAddPeople false, so the
		// button is GONE even in PREVIEW.
		final Conversation conversation = _fragment.getConversation();
		final String conversationXid = (conversation != null) ? conversation.getXID() : null;
		final boolean isTestBot = (conversation != null) && conversation.isTestBot();
		final boolean isGroup = (conversation != null) && conversation.isGroup();
		final boolean showAddPeople = isGroup && FeatureManager.unregisteredInGroups.get();
		Log.info("Configuration " + configuration.name() + " " + conversationXid);
		switch (configuration) {
			// PREVIEW and POSTRECORD are the only states that turn on storyline thumbnail
			// animation and that can show the info and add-people buttons. They differ only in the
			// record button configuration.
			case PREVIEW:
				_recordingBannerView.hide();
				_talkingLiveView.hide();
				_recorder.setVisibility(View.VISIBLE);
				_player.setVisibility(View.GONE);
				_playbackLiveView.setVisibility(View.GONE);
				_playbackProgress.hide();
				_recordButton.configuration.set(RecordButtonView.Configuration.START);
				_homeButton.setVisibility(View.VISIBLE);
				_infoButton.setVisibility(isTestBot ? View.GONE : View.VISIBLE);
				_addPeopleButton.setVisibility(showAddPeople ? View.VISIBLE : View.GONE);
				_closeButton.setVisibility(View.INVISIBLE);
				_storylineFragment.thumbAnimationEnabled.set(true);
				break;

			case PLAYING:
			// PLAYING and BUFFERING do not touch the playback progress or the live marker. Those
			// keep whatever the recipientIsLive binding last set. The close button is visible only
			// in these two states.
			case BUFFERING:
				_recordingBannerView.hide();
				_talkingLiveView.hide();
				_recorder.setVisibility(View.GONE);
				_player.setVisibility(View.VISIBLE);
				_recordButton.configuration.set(RecordButtonView.Configuration.GONE);
				_homeButton.setVisibility(View.INVISIBLE);
				_infoButton.setVisibility(View.GONE);
				_addPeopleButton.setVisibility(View.GONE);
				_closeButton.setVisibility(View.VISIBLE);
				_storylineFragment.thumbAnimationEnabled.set(false);
				break;

			case PRERECORD:
				_recordingBannerView.hide();
				_talkingLiveView.hide();
				_recorder.setVisibility(View.VISIBLE);
				_player.setVisibility(View.GONE);
				_playbackLiveView.setVisibility(View.GONE);
				_playbackProgress.hide();
				// PRERECORD looks like PREVIEW, but the record button is disabled and the info,
				// add-people and thumbnail animation are all off.
				_recordButton.configuration.set(RecordButtonView.Configuration.START_DISABLED);
				_homeButton.setVisibility(View.VISIBLE);
				_infoButton.setVisibility(View.GONE);
				_addPeopleButton.setVisibility(View.GONE);
				_closeButton.setVisibility(View.INVISIBLE);
				_storylineFragment.thumbAnimationEnabled.set(false);
				break;

			case RECORDING:
				// The feature flag decides which recording indicator appears. Every other state
				// hides both indicators, so entering RECORDING from any of those states leaves
				// only the chosen one showing.
				if (FeatureManager.mechanics101Onboarding.get()) {
					_recordingBannerView.show();
				} else {
					_talkingLiveView.show();
				}
				_recorder.setVisibility(View.VISIBLE);
				_player.setVisibility(View.GONE);
				_playbackLiveView.setVisibility(View.GONE);
				_playbackProgress.hide();
				_recordButton.configuration.set(RecordButtonView.Configuration.STOP);
				// The home button becomes INVISIBLE rather than GONE while recording and playing,
				// so the header keeps its layout.
				_homeButton.setVisibility(View.INVISIBLE);
				_infoButton.setVisibility(View.GONE);
				_addPeopleButton.setVisibility(View.GONE);
				_closeButton.setVisibility(View.INVISIBLE);
				_storylineFragment.thumbAnimationEnabled.set(false);
				break;

			case POSTRECORD:
				_recordingBannerView.hide();
				_talkingLiveView.hide();
				_recorder.setVisibility(View.VISIBLE);
				_player.setVisibility(View.GONE);
				_playbackLiveView.setVisibility(View.GONE);
				_playbackProgress.hide();
				_recordButton.configuration.set(RecordButtonView.Configuration.COMPLETE);
				_homeButton.setVisibility(View.VISIBLE);
				_infoButton.setVisibility(isTestBot ? View.GONE : View.VISIBLE);
				_addPeopleButton.setVisibility(showAddPeople ? View.VISIBLE : View.GONE);
				_closeButton.setVisibility(View.INVISIBLE);
				_storylineFragment.thumbAnimationEnabled.set(true);
				break;
		}
	}

	final void applyConnectionStatus(final ConnectionStatus connectionStatus) {
		// OFFLINE and STUCK show a banner that stays up. CONNECTED and SLOW_PROGRESS show the
		// connected message only when a banner is already visible, and it hides after the delay. A
		// connection that never dropped therefore never shows a banner. Any other status changes
		// nothing.
		switch (connectionStatus) {
			case OFFLINE:
				showConnectivityNotification(_context.getString(R.string.conversation_internet_not_connected),
						_context.getResources().getColor(android.R.color.holo_red_light), false);
				break;

			case STUCK:
				showConnectivityNotification(_context.getString(R.string.conversation_internet_connecting),
						_context.getResources().getColor(R.color.bg_medium_grey), false);
				break;

			case CONNECTED:
			case SLOW_PROGRESS:
				// Example: OFFLINE shows the red banner. A later CONNECTED finds it visible,
				// replaces it with the connected colour and schedules the 2000 ms hide.
				if (_connectivityNotificationView.getVisibility() == View.VISIBLE) {
					showConnectivityNotification(_context.getString(R.string.conversation_internet_connected),
							_context.getResources().getColor(R.color.connection_status_connected), true);
				}
				break;
		}
	}

	final void applyPresenceConfiguration(final ConversationFragment.PresenceConfiguration presenceConfiguration,
										  final ConversationFragment.Configuration configuration, final long latestLastSeen, final Conversation conversation) {
		// This must run on the main thread. The earlier timer is cancelled first, so at most one
		// recurring last-seen update is active. Every branch except NOT_PRESENT in PREVIEW leaves
		// no timer running.
		DevUtils.AssertMainThread();

		if (_lastSeenUpdateTimer != null) {
			_lastSeenUpdateTimer.cancel();
			_lastSeenUpdateTimer = null;
		}

		// The text starts out shown, and each branch that has nothing to display clears it. Null
		// and group conversations skip the switch entirely.
		boolean showPresenceText = true;
		final boolean isGroup = (conversation != null) && conversation.isGroup();
		if ((conversation == null) || isGroup) {
			// don't show any presence for empty conversations or group convos
			showPresenceText = false;
		} else {
			switch (presenceConfiguration) {
				case BLOCKED:
					_presenceTextView.setTextColor(getResources().getColor(R.color.font_red));
					_presenceTextView.setText(_context.getString(R.string.conversation_status_user_blocked));
					animateIsWatchingToGone();
					break;

				case WATCHING:
					// Only show the watching user while previewing or recording
					if (configuration == ConversationFragment.Configuration.PREVIEW ||
							configuration == ConversationFragment.Configuration.RECORDING ||
							configuration == ConversationFragment.Configuration.POSTRECORD) {
						_presenceTextView.setTextColor(getResources().getColor(R.color.font_pure_white));
						// WATCHING keeps the presence text view visible but empty, and replaces
						// the title row with the watching-user view. In PLAYING, PRERECORD or
						// BUFFERING it falls back to hiding everything.
						_presenceTextView.setText(null);
						animateIsWatchingToVisible();
					} else {
						showPresenceText = false;
					}
					break;

				case LIVE:
					// The talking text appears only while BUFFERING. In every other state a LIVE
					// recipient shows no text, although reactions can still show, as set below.
					if (configuration == ConversationFragment.Configuration.BUFFERING) {
						_presenceTextView.setTextColor(getResources().getColor(R.color.font_pure_white));
						_presenceTextView.setText(_context.getString(R.string.conversation_status_is_talking));
						animateIsWatchingToGone();
					} else {
						showPresenceText = false;
					}
					break;

				case PRESENT:
					if (configuration == ConversationFragment.Configuration.PREVIEW) {
						_presenceTextView.setTextColor(getResources().getColor(R.color.font_pure_white));
						_presenceTextView.setText(_context.getString(R.string.conversation_status_active_now));
						animateIsWatchingToGone();
					} else {
						showPresenceText = false;
					}
					break;

				case NOT_PRESENT:
					if (configuration == ConversationFragment.Configuration.PREVIEW) {
						// A last-seen value of 0 is treated as unknown, and the text is hidden.
						// Otherwise the text is written only inside the timer callback, whose
						// period is 20000 ms.
						if (latestLastSeen == 0) {
							showPresenceText = false;
						} else {
							_lastSeenUpdateTimer = new PlatformTimer();
							_lastSeenUpdateTimer.scheduleRecurring((new Runnable() {
								@Override
								public void run() {
									// The timer callback may run off the main thread, so the text
									// update is posted to the UI thread. It is skipped while the
									// fragment is hidden or paused, but the timer keeps running
									// until the next call or detaching this view cancels it.
									ActivityUtils.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (!_fragment.isHiddenOrPaused()) {
												_presenceTextView.setTextColor(getResources().getColor(R.color.font_pure_white));
												// The text is rebuilt on each tick from the
												// latestLastSeen captured by this call. The shown
												// text can therefore change as time passes without a
												// new emission.
												_presenceTextView.setText(StringUtils.createLastSeenText(_context, latestLastSeen, R.string.conversation_status_active_now, R.string.conversation_status_active_ago));
											}
										}
									});
								}
							}), 20000L, true);
							animateIsWatchingToGone();
						}
					} else {
						showPresenceText = false;
					}
					break;

				default:
					showPresenceText = false;
					break;
			}
		}
		if (!showPresenceText) {
			// When no text is shown, the watching view is removed at once without animation and
			// the title row is restored. Resetting the flag lets a later WATCHING emission animate
			// in again.
			_isWatchingView.clearAnimation();
			_isWatchingView.setVisibility(View.GONE);
			_titleLayout.clearAnimation();
			_titleLayout.setVisibility(View.VISIBLE);
			_isWatchingVisible = false;
		}
		_presenceTextView.setVisibility(showPresenceText ? View.VISIBLE : View.GONE);

		// Reactions depend only on LIVE and the liveReactions flag. This is computed outside the
		// conversation check, so a group conversation in LIVE with the flag on shows reactions
		// while its presence text stays hidden.
		final boolean showReactions = (presenceConfiguration == ConversationFragment.PresenceConfiguration.LIVE) && FeatureManager.liveReactions.get();
		_playerReactionsView.setVisibility(showReactions ? View.VISIBLE : View.INVISIBLE);
	}

	private void animateIsWatchingToVisible() {
		// The flag guard keeps repeated WATCHING emissions from restarting the animation. The
		// title fades from 1 to 0 over 300 ms and then goes GONE. The watching view starts one of
		// its own heights above and slides down over 800 ms with overshoot. fillAfter holds each
		// view's final frame.
		DevUtils.AssertMainThread();
		if (!_isWatchingVisible) {
			_titleLayout.clearAnimation();
			final AlphaAnimation titleLayoutAnimation = new AlphaAnimation(1, 0);
			titleLayoutAnimation.setDuration(300);
			titleLayoutAnimation.setFillAfter(true);
			titleLayoutAnimation.setAnimationListener(new AnimationAdapter() {
				@Override
				public void onAnimationEnd(final Animation animation) {
					_titleLayout.setVisibility(View.GONE);
				}
			});
			_titleLayout.startAnimation(titleLayoutAnimation);

			_isWatchingView.clearAnimation();
			_isWatchingView.setVisibility(View.VISIBLE);
			final TranslateAnimation translateAnimationIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			translateAnimationIn.setDuration(800);
			translateAnimationIn.setFillAfter(true);
			translateAnimationIn.setInterpolator(new OvershootInterpolator());
			_isWatchingView.startAnimation(translateAnimationIn);

			_isWatchingVisible = true;
		}
	}

	private void animateIsWatchingToGone() {
		// This reverses the entry animation, again only when the flag says the watching view is
		// up. The title is made VISIBLE and fades from 0 to 1 over 800 ms. The watching view
		// slides up by its own height over 300 ms with acceleration and goes GONE when the slide
		// ends. clearAnimation first stops any animation still running.
		DevUtils.AssertMainThread();
		if (_isWatchingVisible) {
			_titleLayout.clearAnimation();
			_titleLayout.setVisibility(View.VISIBLE);
			final AlphaAnimation titleLayoutAnimation = new AlphaAnimation(0, 1);
			titleLayoutAnimation.setDuration(800);
			titleLayoutAnimation.setFillAfter(true);
			_titleLayout.startAnimation(titleLayoutAnimation);

			_isWatchingView.clearAnimation();
			final TranslateAnimation translateAnimationOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
			translateAnimationOut.setDuration(300);
			translateAnimationOut.setFillAfter(true);
			translateAnimationOut.setInterpolator(new AccelerateInterpolator());
			translateAnimationOut.setAnimationListener(new AnimationAdapter() {
				@Override public void onAnimationEnd(Animation animation) {
					_isWatchingView.setVisibility(View.GONE);
				}
			});
			_isWatchingView.startAnimation(translateAnimationOut);

			_isWatchingVisible = false;
		}
	}

	/**
	 * When hideAfterDelay is set, the banner is hidden after 2000 ms unless another notification
	 * is shown first. A later OFFLINE banner is not hidden by an earlier connected timer.
	 */
	private void showConnectivityNotification(final String message, final int color, final boolean hideAfterDelay) {
		_connectivityNotificationTextView.setText(message);
		_connectivityNotificationView.setBackgroundColor(color);
		_connectivityNotificationView.setVisibility(View.VISIBLE);

		// Clearing the field first cancels the effect of any pending hide. Example: CONNECTED at 0
		// ms schedules a hide for 2000 ms, and OFFLINE at 1000 ms clears the field. When the 2000
		// ms runnable runs, it no longer matches and leaves the red banner visible.
		_hideConnectivityNotification = null;
		if (hideAfterDelay) {
			final Runnable hideNotification = new Runnable() {
				@Override
				public void run() {
					if (_hideConnectivityNotification == this) {
						_connectivityNotificationView.setVisibility(View.GONE);
					}
				}
			};
			_hideConnectivityNotification = hideNotification;
			ActivityUtils.runOnUiThread(hideNotification, 2000);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only the last-seen timer is stopped here. Pending emoticon and banner hides still run.
		// Reattaching does not restart the timer; only the next applyPresenceConfiguration call
		// can create a new one.
		if (_lastSeenUpdateTimer != null) {
			_lastSeenUpdateTimer.cancel();
			_lastSeenUpdateTimer = null;
		}
	}

	// ---------------------------------------------------
	// region Fields
	// ---------------------------------------------------

	private boolean _isWatchingVisible;
	/**
	 * Non-null only after NOT_PRESENT in PREVIEW with a known last-seen time, until the next
	 * presence update or detach.
	 */
	private PlatformTimer _lastSeenUpdateTimer;
	/**
	 * Each holds the most recently scheduled hide runnable, and a runnable that runs while no
	 * longer stored here does nothing.
	 */
	private Runnable _hideEmoticon;
	private Runnable _hideConnectivityNotification;
}
