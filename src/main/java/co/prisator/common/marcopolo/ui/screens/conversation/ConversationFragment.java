/*
 * Runs the screen for a single conversation. It hosts a storyline, a recorder and a player as
 * child fragments and steers them through one `configuration` property that acts as a state
 * machine. Recording goes PREVIEW, PRERECORD, RECORDING, POSTRECORD and back to PREVIEW; playback
 * goes PREVIEW, BUFFERING, PLAYING and back to PREVIEW. Presence callbacks, two database loaders
 * and the playing message's update stream feed further properties, and combined bindings derive
 * the presence and onboarding-guide states from them. onShown and enterConversation attach a
 * conversation's queries, bindings and presence; onHidden and exitConversation detach them, and
 * setConversation swaps conversations by running that pair.
 */
package co.prisator.common.marcopolo.ui.screens.conversation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.prisator.common.Property;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.logging.Analytics;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPAppseeAnalytics;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.notifications.StatusBarNotification;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.marcopolo.ui.screens.base.OnboardingManager;
import co.prisator.common.marcopolo.ui.screens.chatInfo.ChatInfoActivity;
import co.prisator.common.marcopolo.ui.screens.groupInfo.GroupAddPeopleActivity;
import co.prisator.common.marcopolo.ui.screens.groupInfo.GroupInfoActivity;
import co.prisator.common.marcopolo.ui.screens.onboardingPlayer.OnboardingPlayerActivity;
import co.prisator.common.marcopolo.ui.screens.player.MPCommonPlayerFragment;
import co.prisator.common.marcopolo.ui.screens.recorder.MPCommonRecorderFragment;
import co.prisator.common.marcopolo.ui.widgets.RecordButtonView;
import co.prisator.common.marcopolo.utils.TestBotConversation;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ormlite.PreparedQueryLoader;
import co.prisator.common.ui.screens.base.BaseFragment;
import co.prisator.common.ui.screens.player.PlayerFragment;
import co.prisator.common.ui.screens.recorder.RecorderFragment;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.StringUtils;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.PlatformTimer;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.mp.MemberPresence;
import co.prisator.hbmx.mp.PresenceTrackerCallbackIntf;
import co.prisator.hbmx.mp.PresenceTrackerIntf;
import co.prisator.hbmx.mp.UserBlockSource;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import rx.functions.Action1;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.a.Pair;
import org.a.Quad;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives storyline taps, player taps and the start, stop and failure callbacks of playback and
 * recording. Each callback runs on the main thread and mostly ignores events while the fragment is
 * hidden or paused.
 */
public class ConversationFragment extends BaseFragment implements
        StorylineFragment.OnStorylineInteractionListener,
        MPCommonPlayerFragment.OnPlayerTouchedListener,
        PlayerFragment.OnPlayerTransitionsListener,
        RecorderFragment.OnRecorderTransitionsListener {
    static final Logger Log = LoggerFactory.getLogger(ConversationFragment.class);

    /**
     * The screen's single mode. PRERECORD and RECORDING count as recording, and BUFFERING and
     * PLAYING count as playing, for isRecording, isPlaying and onBackPressed. NONE is the mode
     * before the first show and after the view is destroyed.
     */
    public enum Configuration {
        PREVIEW,
        PRERECORD,
        RECORDING,
        POSTRECORD,
        BUFFERING,
        PLAYING,
        NONE
    }

    /**
     * Derived only by the four-way binding in onCreateView, which checks the states in the order
     * BLOCKED, LIVE, WATCHING, PRESENT, with NOT_PRESENT as the fallback.
     */
    public enum PresenceConfiguration {
        LIVE,
        WATCHING,
        PRESENT,
        NOT_PRESENT,
        BLOCKED
    }

    /**
     * Set from the configuration binding while onboarding applies. The record button's first press
     * changes it from RECORD to RECORD_WITH_PROMPT, so that press shows a prompt instead of
     * recording.
     */
    public enum GuideConfiguration {
        RECORD,
        RECORD_WITH_PROMPT,
        RECORDING,
        NONE
    }

    /**
     * Created anew in each onCreateView and set to null in onDestroyView. enterConversation
     * returns early while it is null.
     */
    ConversationFragmentView       _view;
    Conversation                   _conversation;

    /**
     * When true, onPlaybackStopped fetches the next message and plays it. Storyline playback and
     * oldest-unread autoplay set it to true. enterConversation, stopPlayback and a playback
     * failure set it to false.
     */
    boolean                        _continueAutoplay;
    StorylineFragment              _storyline;
    MPCommonRecorderFragment       _recorder;
    MPCommonPlayerFragment         _player;
    OnboardingManager              _onboardingManager;

    /**
     * Starts at NONE and is set back to NONE in onDestroyView. Bindings react to every change, so
     * the order in which it is set relative to the child fragments' calls matters.
     */
    final Property<Configuration>         configuration = new Property<>(Configuration.NONE);
    final Property<PresenceConfiguration> presenceConfiguration = new Property<>(PresenceConfiguration.NOT_PRESENT);
    final Property<GuideConfiguration>    guideConfiguration = new Property<>(GuideConfiguration.NONE);
    /**
     * Banner text built from join and leave events in updateGroupNotification. It is null when
     * there is nothing to show.
     */
    final Property<String>                groupNotification = new Property<>(null);
    /**
     * Mirrors isLive of the message being played, through the update binding made in
     * startPlayback. It is reset to false when playback stops.
     */
    final Property<Boolean>               playingLive = new Property<>(false);
    /**
     * Running maximum of the last-seen values reported by presence, starting from 0. It is reset
     * to 0 when the conversation changes.
     */
    final Property<Long>                  latestLastSeen = new Property<>(0L);
    final Property<Boolean>               anyonePresent = new Property<>(false);
    final Property<Boolean>               messageBeingWatched = new Property<>(false);
    final Property<Boolean>               recipientIsLive = new Property<>(false);
    /**
     * Starts true. Afterwards it follows the player: shown whenever the player is not playing or
     * is stalled.
     */
    final Property<Boolean>               shouldShowConnectivityBanner = new Property<>(true);
    final Property<Boolean>               unreadConversations = new Property<>(false);
    final Property<Boolean>               userBlocked = new Property<>(false);
    final Property<Boolean>               muted = new Property<>(false);

    /**
     * First row of the autoplay loader's query, or null. The binding made in onShown starts
     * playback whenever it turns non-null.
     */
    final Property<Message>               _oldestUnreadMessage = new Property<>(null);
    /**
     * Each of these handles is returned by ViewObservable.bind and is passed to unbind before the
     * binding is made again, so each stream has at most one active subscriber.
     */
    private Object                        _oldestMessageBinding;
    private Object                        _playingMessageBinding;

    private Object                        _conversationUpdateBinding;
    private Object                        _conversationDeleteBinding;

    /**
     * Clears messageBeingWatched when it fires. Only the latest scheduled timer is kept.
     */
    private PlatformTimer                 _messageBeingWatchedTimer;
    /**
     * Time at which someone started watching a message whose video length was still 0, normally
     * one still being recorded. A value of 0 means no such start is pending.
     */
    long                                  _messageBeingStartWatchTime;

    /**
     * Recorder doodle and caption states, captured when recording starts so that
     * onRecordingStopped can report both the before and the after values.
     */
    private boolean                       _preDoodleUsed;
    private boolean                       _preTextUsed;

    /**
     * Kept as a field so a test-bot conversation can be given the same delegate whether
     * setTestBotConversation runs before or after onCreateView.
     */
    private PresenceTrackerCallbackIntf   _presenceTrackerCallbacks;
    private PresenceTrackerIntf           _presenceTracker;
    private TestBotConversation           _testBotConversation;

    /**
     * The autoplay loader resolves the first unviewed message of the conversation, and the unread
     * loader only tests whether other unviewed messages exist. Both get their queries in
     * enterConversation and lose them in exitConversation.
     */
    private PreparedQueryLoader<Message>  _autoplayLoader;
    private PreparedQueryLoader<Message>  _unreadLoader;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The child fragments, the view, the loaders and the presence tracker are rebuilt on every
        // view creation, so nothing from an earlier view survives into the new one.
        _recorder = new MPCommonRecorderFragment();
        _player = new MPCommonPlayerFragment();
        _storyline = new StorylineFragment();

        _view = new ConversationFragmentView(getActivity(), this, _recorder, _player, _storyline);
        _onboardingManager = new OnboardingManager(getActivity(), _view);
        _player.setOnPlayerTouchedListener(this);
        _player.setProgressListener(_view.getPlaybackProgress());

        setManagedChildFragments(_storyline, _recorder, _player);

        // A long press only shows a hint. Pressing starts recording, or shows the first-record
        // prompt instead, and releasing stops a recording in progress.
        _view.getRecordButton().setListener(new RecordButtonView.Listener() {
            @Override public boolean onStartLongPress(final View button) {
                _onboardingManager.show(OnboardingManager.Location.ABOVE_RECORD,
                    R.string.release_to_record);
                return true;
            }

            @Override public boolean onStart() {
                _onboardingManager.hide();

                if (!_recorder.isRecording()) {
                    // Example: in a fresh one-to-one chat the guide is RECORD, so the first press
                    // shows the prompt and moves the guide to RECORD_WITH_PROMPT. The
                    // configuration does not change then, so the next press falls through to
                    // startRecording.
                    if (shouldShowOnboarding() && guideConfiguration.get() == GuideConfiguration.RECORD) {
                        MPCommonAnalytics.getInstance().firstRecordPromptShown();

                        String title = getString(R.string.conversation_record_prompt_title);
                        // The first participant is used. shouldShowOnboarding excludes groups and
                        // test bots, so this is the other person in a one-to-one chat.
                        String participantName = _conversation.getUsers().get(0).getFirstName();
                        String message = getString(R.string.conversation_record_prompt_message, participantName);
                        _onboardingManager.show(OnboardingManager.Location.ABOVE_RECORD, title, message);
                        guideConfiguration.set(GuideConfiguration.RECORD_WITH_PROMPT);
                    } else {
                        startRecording();
                    }
                }
                return false;
            }

            @Override public boolean onStop() {
                // Releasing after the prompt path did nothing, because the recorder never started,
                // so this check skips stopRecording.
                if (_recorder.isRecording()) {
                    stopRecording();
                }
                return false;
            }
        });

        _view.getHomeButton().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                Log.trace("Home button pressed");
                returnToHomeFragment();
            }
        });

        _view.getTitleLayout().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                Log.trace("Title text pressed");

                // Info opens only from PREVIEW, so title taps during playback or recording are
                // ignored.
                if (configuration.get() == Configuration.PREVIEW) {
                    showInfo();
                }
            }
        });

        _view.getAddPeopleButton().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                Log.trace("Add People button pressed");
                Preferences.getInstance().setBoolean("DONE_ONBOARDING_UNREGISTERED_IN_GROUPS_V2", true);
                Intent intent = GroupAddPeopleActivity.buildStartIntent(getActivity(),
                    _conversation);
                // The result for request code 4 is handled outside the code shown here.
                startActivityForResult(intent, 4);
            }
        });

        _view.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.trace("Close button pressed");
                // onBackPressed turns fast-forward off and stops playback while playing or
                // buffering. Its return value is not used here.
                onBackPressed();
            }
        });

        _view.getGroupNotificationDismissButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.trace("Group notification dismiss button pressed");
                // The banner is cleared at once, then every unviewed event is marked viewed in the
                // background before the unread count is recomputed. The conversation is copied to
                // a local first so that a later setConversation cannot redirect these updates.
                groupNotification.set(null);
                final Conversation conversation = _conversation;
                if (conversation != null) {
                    conversation.queryUnviewedEvents().completeInBackground(new TaskResult<List<Message>>() {
                        @Override
                        public void onResult(List<Message> messages) {
                            for (Message message : messages) {
                                message.setViewed(true);
                                message.update().await();
                            }
                            conversation.updateUnreadMessageCount();
                        }
                    });
                }
            }
        });

        // Visibility follows the feature flag as read at view creation.
        _view.getRecordGuideNotSureButton().setVisibility(FeatureManager.mechanics101Video.get() ? View.VISIBLE : View.GONE);
        _view.getRecordGuideNotSureButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MPCommonAnalytics.getInstance().fuxTapNotSure();
                Intent intent = OnboardingPlayerActivity.buildStartIntent(getActivity(),
                    _conversation, OnboardingPlayerActivity.Location.CONVERSATION);
                startActivityForResult(intent, 7);
            }
        });

        final Dao<Message, String> messageDao = CommonDaoManager.getInstance().getMessageDao();

        // Only the first row of the result is mapped. An empty result sets the property to null,
        // which the onShown binding ignores. On an SQLException the property is left as it was.
        _autoplayLoader = new PreparedQueryLoader<Message>(getActivity(), messageDao) {
            @Override
            public void onLoadFinished(final Cursor data, final PreparedQuery<Message> query) {
                try {
                    if (data.moveToFirst()) {
                        final Message message =
                            query.mapRow(new AndroidDatabaseResults(data, messageDao.getObjectCache(), true));
                        _oldestUnreadMessage.set(message);
                    } else {
                        _oldestUnreadMessage.set(null);
                    }
                } catch (SQLException e) {
                    Log.debug("Exception while finding oldest unread" + e);
                }
            }

            @Override
            public void onLoaderReset() {
                _oldestUnreadMessage.set(null);
            }
        };

        // The rows themselves are never read; the flag is true exactly when the cursor has a first
        // row.
        _unreadLoader = new PreparedQueryLoader<Message>(getActivity(), messageDao) {
            @Override
            public void onLoadFinished(final Cursor data, final PreparedQuery<Message> query) {
                if (data.moveToFirst()) {
                    unreadConversations.set(true);
                } else {
                    unreadConversations.set(false);
                }
            }

            @Override
            public void onLoaderReset() {
                unreadConversations.set(false);
            }
        };

        _presenceTrackerCallbacks = new PresenceTrackerCallbackIntf() {
            @Override
            public void onMemberPresenceChanged(final ArrayList<MemberPresence> membersCurrentlyPresent) {
                // The callback arrives on the main thread. The user lookups and updates run inside
                // a Task instead of on that thread.
                DevUtils.AssertMainThread();
                Log.trace("membersCurrentlyPresentDidChange: " + membersCurrentlyPresent.toString());
                new Task<Void>() {
                    @Override public Void access() {
                    // Starts from the current value, so the maximum only grows. Example: with 100
                    // stored, a report of 90 and 150 stores 150, and a report of only 90 keeps
                    // 100. anyonePresent, by contrast, is recomputed from scratch: it is true if
                    // any reported member is active.
                    long latestLastSeenTimestamp = latestLastSeen.get();
                    boolean anyoneIsPresent = false;
                    for (MemberPresence memberPresence: membersCurrentlyPresent) {
                        Log.trace("presence: " + memberPresence.getUserID() + " " + memberPresence.getActive() + " " + memberPresence.getLastSeen());
                        // Members with no local user record are skipped for the update but still
                        // count toward the timestamp and the active flag.
                        final User user = User.queryByXid(memberPresence.getUserID()).get();
                        if (user != null) {
                            user.setLastSeenAtSec(memberPresence.getLastSeen());
                            user.update();
                        }
                        if (memberPresence.getLastSeen() > latestLastSeenTimestamp) {
                            latestLastSeenTimestamp = memberPresence.getLastSeen();
                        }
                        if (memberPresence.getActive()) {
                            anyoneIsPresent = true;
                        }
                    }
                    latestLastSeen.set(latestLastSeenTimestamp);
                    anyonePresent.set(anyoneIsPresent);
                    return null;
                    }
                }.submit();
            }

            @Override
            public void onMemberIsWatchingMessageChanged(
                    final String memberId, final String messageId) {
                DevUtils.AssertMainThread();
                Log.trace("memberIsWatchingMessage: " + memberId + " " + messageId);
                Message message;
                // While recording, the watched id is compared with the message being recorded;
                // otherwise it is compared with the storyline's latest message. Ids for any other
                // message are ignored.
                if (_recorder.isRecording()) {
                    message = _recorder.getMessage();
                } else {
                    message = _storyline.getLatestMessage();
                }
                if (message != null && message.getXID().equals(messageId)) {
                    messageBeingWatched.set(true);
                    Video video = message.getVideo();
                    // For a known length, the flag clears after the length plus 5000 ms; an 8000
                    // ms video clears after 13000 ms. For a length of 0, the start time is stored
                    // so stopRecording can schedule the remainder.
                    if (video.getDurationMs() != 0) {
                        scheduleMessageBeingWatchedTimer(video.getDurationMs());
                        _messageBeingStartWatchTime = 0;
                    } else {
                        _messageBeingStartWatchTime = System.currentTimeMillis();
                    }
                }
            }

            @Override
            public void onMemberSentEmoticon(
                    final String senderId, final String emoticon,
                    final String messageId, final double timeIntoMessage) {
                // Emoticons are shown only while RECORDING, and only for the message being
                // recorded.
                if (configuration.get() == Configuration.RECORDING &&
                        messageId.equals(_recorder.getMessage().getXID())) {
                    _view.showEmoticon(emoticon);
                }
            }
        };

        _presenceTracker = PresenceTrackerIntf.create(_presenceTrackerCallbacks);
        // A test bot gets the same callbacks, so simulated presence takes the same path as real
        // presence.
        if (_testBotConversation != null) {
            _testBotConversation.setPresenceDelegate(_presenceTrackerCallbacks);
        }

        final ViewObservable viewObservable = _view.getViewObservable();

        // Example: a live message in PREVIEW gives false, and the same message in BUFFERING or
        // PLAYING gives true.
        viewObservable.bind(playingLive.combine(configuration),
            new Action1<Pair<Boolean, Configuration>>() {
                @Override
                public void call(final Pair<Boolean, Configuration> pair) {
                    final Boolean isLive = pair.getFirst();
                    final Configuration configuration = pair.getSecond();
                    final boolean hasRecipient = isLive &&
                        (configuration == Configuration.BUFFERING || configuration ==
                            Configuration.PLAYING);
                    recipientIsLive.set(hasRecipient);
                }
            });

        // Example: with someone present and watching, WATCHING wins over PRESENT. Any blocked
        // participant forces BLOCKED, whatever the other three values are.
        viewObservable.bind(anyonePresent.combine(messageBeingWatched, recipientIsLive, userBlocked),
            new Action1<Quad<Boolean, Boolean, Boolean, Boolean>>() {
                @Override
                public void call(
                        Quad<Boolean, Boolean, Boolean, Boolean> quad) {
                    final boolean anyonePresent = quad.getFirst();
                    final boolean messageWatched = quad.getSecond();
                    final boolean liveRecipient = quad.getThird();
                    final boolean blocked = quad.getFourth();
                    if (blocked) {
                        presenceConfiguration.set(PresenceConfiguration.BLOCKED);
                    } else if (liveRecipient) {
                        presenceConfiguration.set(PresenceConfiguration.LIVE);
                    } else if (messageWatched) {
                        presenceConfiguration.set(PresenceConfiguration.WATCHING);
                    } else if (anyonePresent) {
                        presenceConfiguration.set(PresenceConfiguration.PRESENT);
                    } else {
                        presenceConfiguration.set(PresenceConfiguration.NOT_PRESENT);
                    }
                }
            });

        viewObservable.bind(_player.isPlaying.combine(_player.stalled),
            new Action1<Pair<Boolean, Boolean>>() {
                @Override
                public void call(
                        Pair<Boolean, Boolean> isPlayingAndStalled) {
                    final boolean isPlaying = isPlayingAndStalled.getFirst();
                    final boolean isStalled = isPlayingAndStalled.getSecond();
                    // Example: playing and not stalled hides the banner, while not playing, or
                    // playing but stalled, shows it.
                    shouldShowConnectivityBanner.set(!isPlaying || isStalled);
                }
            });

        // Does nothing while no conversation is set, which is why enterConversation notifies again
        // after setting one. While onboarding applies, every configuration change also hides the
        // current onboarding bubble.
        viewObservable.bind(configuration, new Action1<Configuration>() {
            @Override
            public void call(final Configuration newConfig) {
                DevUtils.AssertMainThread();
                if (_conversation != null) {
                    if (shouldShowOnboarding()) {
                        _onboardingManager.hide();

                        if (newConfig == Configuration.PREVIEW) {
                            guideConfiguration.set(GuideConfiguration.RECORD);
                        } else if (newConfig == Configuration.PRERECORD || newConfig == Configuration.RECORDING) {
                            guideConfiguration.set(GuideConfiguration.RECORDING);
                        } else {
                            guideConfiguration.set(GuideConfiguration.NONE);
                        }
                    } else {
                        guideConfiguration.set(GuideConfiguration.NONE);
                    }
                }
            }
        });

        // Each of the six reaction buttons sends a fixed reaction name with the player's current
        // message id, the conversation id and the current playback position.
        _view.getPlayerReactionFrown().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MPHbmx.getRestApi().sendEmote(_player.message.get().getXID(), getConversation().getXID(), "frown", _player.getPosition());
            }
        });

        _view.getPlayerReactionHeart().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MPHbmx.getRestApi().sendEmote(_player.message.get().getXID(), getConversation().getXID(), "heart", _player.getPosition());
            }
        });

        _view.getPlayerReactionLaugh().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MPHbmx.getRestApi().sendEmote(_player.message.get().getXID(), getConversation().getXID(), "laugh", _player.getPosition());
            }
        });

        _view.getPlayerReactionRaiseHand().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MPHbmx.getRestApi().sendEmote(_player.message.get().getXID(), getConversation().getXID(), "raise_hand", _player.getPosition());

            }
        });

        _view.getPlayerReactionSmile().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MPHbmx.getRestApi().sendEmote(_player.message.get().getXID(), getConversation().getXID(), "smile", _player.getPosition());

            }
        });

        _view.getPlayerReactionSurprise().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MPHbmx.getRestApi().sendEmote(_player.message.get().getXID(), getConversation().getXID(), "surprise", _player.getPosition());
            }
        });

        return _view;
    }

    @Override
    public void onDestroyView() {
        // Tears down in a fixed order: the player listener goes first, presence is left only if a
        // conversation was set, and the configuration drops to NONE while the bindings still
        // exist.
        _player.setOnPlayerTouchedListener(null);

        if (_conversation != null) {
            _presenceTracker.leaveConversation();
        }
        _presenceTracker = null;

        configuration.set(Configuration.NONE);

        _view = null;

        super.onDestroyView();
    }

    @Override
    public void onShown() {
        super.onShown();

        ActivityUtils.setKeepScreenOn(true);
        // PREVIEW is set before enterConversation, whose notifyObservers re-runs the guide binding
        // once the conversation is in place.
        configuration.set(Configuration.PREVIEW);

        updateGroupNotification();

        MPHbmx.getAnalytics().firstConversationOpen(true, true, true);

        final ViewObservable viewObservable = _view.getViewObservable();
        // Unbinding first keeps repeated shows from stacking autoplay subscriptions.
        viewObservable.unbind(_oldestMessageBinding);

        _oldestMessageBinding =
            viewObservable.bind(_oldestUnreadMessage, new Action1<Message>() {
                @Override
                public void call(final Message message) {
                    DevUtils.AssertMainThread();

                    // Autoplay starts only when the fragment is visible, a message exists and the
                    // player is idle. It also turns on _continueAutoplay, so later unviewed
                    // messages chain after this one.
                    if (!isHiddenOrPaused() && message != null &&
                            !_player.isPlaying.get()) {
                        _continueAutoplay = true;
                        startPlayback(message);
                    }
                }
            });

        enterConversation();
    }

    @Override
    public void onHidden() {
        // Reverses onShown: the screen may sleep again, the hint is hidden, autoplay is unbound
        // and the conversation is exited.
        ActivityUtils.setKeepScreenOn(false);
        _onboardingManager.hide();

        _view.getViewObservable().unbind(_oldestMessageBinding);

        exitConversation();
        super.onHidden();
    }

    @Override
    public void onPlaybackStarted(final Video video) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            // Marks the playing item in the storyline, stores the play-start time in milliseconds
            // on the video, and cancels the status-bar notification for the message.
            _storyline.playingVideoXID.set(video.getXID());

            video.setUserPlayStartAtMs(System.currentTimeMillis());
            video.update();

            final Message message = _player.message.get();
            if (message != null) {
                StatusBarNotification.cancel(message);
            }
        }
    }

    @Override
    public void onPlaybackBuffered(final Video video) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            // BUFFERING becomes PLAYING only once the player reports buffered data.
            configuration.set(Configuration.PLAYING);
        }
    }

    @Override
    public void onPlaybackStopped(final Video video) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            // Cleanup runs before the null-conversation return, so live state, the message binding
            // and the storyline highlight are always cleared.
            playingLive.set(false);
            final ViewObservable viewObservable = _view.getViewObservable();
            viewObservable.unbind(_playingMessageBinding);

            _storyline.playingVideoXID.set(null);

            if (_conversation == null) {
                return;
            }

            final Message message = _player.message.get();

            // The test bot is told which message finished before any autoplay decision.
            if (_conversation.isTestBot()) {
                _testBotConversation.playFinished(message);
            }

            // With autoplay on, the next message is fetched and played. If there is none, or
            // autoplay was turned off meanwhile, the screen returns to PREVIEW unless recording.
            if (_continueAutoplay) {
                // The next message is looked up relative to the one that just stopped, and the
                // result is delivered on the main thread.
                _conversation.queryNextMessage(message)
                    .completeOnMain(new TaskResult<Message>() {
                        @Override
                        public void onResult(Message newMessage) {
                            DevUtils.AssertMainThread();
                            if (!isHiddenOrPaused()) {
                                if (_continueAutoplay && newMessage != null) {
                                    startPlayback(newMessage);
                                } else if (!isRecording()) {
                                    configuration.set(Configuration.PREVIEW);
                                }
                            }
                        }
                    });
            } else if (!isRecording()) {
                configuration.set(Configuration.PREVIEW);
            }
        }
    }

    @Override
    public void onPlaybackFailed(final Video video, final Status status) {
        DevUtils.AssertMainThread();

        // _continueAutoplay is cleared before the stop path runs, so the failure ends in PREVIEW
        // instead of chaining to the next message.
        if (!isHiddenOrPaused()) {
            configuration.set(Configuration.PREVIEW);
            _continueAutoplay = false;
            onPlaybackStopped(video);
        }
    }

    // Called when the user taps the player.
    // Pauses playback, or resumes it if paused.
    @Override
    public void onPlayerTouched() {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            // Resuming goes through startPlayback, which calls play again and returns the mode to
            // BUFFERING. The final set stores the inverse of the old paused flag in both branches.
            final boolean paused = _storyline.videoPaused.get();
            if (paused) {
                startPlayback(_player.message.get());
            } else {
                _player.pause();
            }
            _storyline.videoPaused.set(!paused);
        }
    }

    @Override
    public void onRecordingStarted(final Video video) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            // Any playback is stopped after RECORDING is set, so a resulting stop callback sees
            // isRecording and does not switch to PREVIEW.
            configuration.set(Configuration.RECORDING);

            if (_recorder.isTestBot()) {
                _testBotConversation.recordingStarted(_recorder.getMessage());
            } else {
                boolean isGroup = false;
                boolean isHPI = false;
                if (_conversation != null) {
                    isGroup = _conversation.isGroup();
                    isHPI = _conversation.isHighPriorityInvite();
                }
                // The last argument reports whether the storyline already had any items when
                // recording began.
                MPCommonAnalytics.getInstance().recordStart(_recorder.getMessage(),
                    false, isGroup, isHPI, _storyline.getItemCount() != 0);

                Preferences.getInstance().increment("RATING_VIDEO_COUNT");
            }

            if (_player.isPlaying.get()) {
                _player.stop();
            }
        }
    }

    @Override
    public void onRecordingUpdateTime(final Video video,
                                      final long elapsedMS,
                                      final long remainingTimeMS) {}

    @Override
    public void onRecordingStopped(final Video video) {
        DevUtils.AssertMainThread();

        // Runs even when the fragment is hidden. Only the scroll waits for visibility.
        final boolean isDoodleEnabled = _recorder.isDoodleEnabled();
        final boolean isCaptionEnabled = _recorder.isCaptionEnabled();
        final AudioEffect audioEffect = _recorder.getAudioEffect();
        final String filterDisplayNameEn = _recorder.getCurrentFilterEnglishName();
        Analytics.getInstance().recordDone(video, _recorder.getMessage(), isDoodleEnabled, _preDoodleUsed, isCaptionEnabled, _preTextUsed, filterDisplayNameEn, audioEffect, false);

        final Message message = _recorder.getMessage();
        // Update the db in a background thread while the visual transition starts.
        new Task<Void>() {
            @Override
            public Void access() {
                // The message is un-hidden in a background task, awaited there, and the storyline
                // scrolls to it on the main thread only if the fragment is still visible.
                message.setHidden(false);
                message.update().await();
                return null;
            }
        }.submit().completeOnMain(new TaskResult<Void>() {
            @Override
            public void onResult(final Void result) {
                if (!isHiddenOrPaused()) {
                    _storyline.scrollToMessage(message);
                }
            }
        });

        // A message with no conversation is only logged. A test-bot conversation is told that
        // recording finished.
        final Conversation conversation = message.getConversation();
        if (conversation == null) {
            Log.error("onRecordingStopped for message with no conversation!", new Throwable());
        } else if (conversation.isTestBot()) {
            _testBotConversation.recordingFinished(message);
        }
    }

    @Override
    public void onRecordingFailed(final Video video) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            // A failed recording drops straight back to PREVIEW; no POSTRECORD step happens.
            configuration.set(Configuration.PREVIEW);
        }
    }

    @Override
    public void onStorylineStartPlayback(final Message message) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            // A tap in the storyline turns autoplay on, so playback continues past the tapped
            // message.
            _continueAutoplay = true;
            message.markOlderThanViewed();

            startPlayback(message);
        }
    }

    @Override
    public void onStorylinePausePlayback() {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            _player.pause();
            _storyline.videoPaused.set(true);
        }
    }

    /**
     * Returns true only in PREVIEW, POSTRECORD or NONE. While playing or buffering it stops
     * playback and returns false, and while recording it returns false and does nothing more.
     * Fast-forward is turned off in every case.
     */
    public boolean onBackPressed() {
        DevUtils.AssertMainThread();
        _player.fastForward(false);

        final Configuration configuration = this.configuration.get();
        if (configuration == Configuration.PLAYING ||
                configuration == Configuration.BUFFERING) {
            stopPlayback();
            return false;

        } else if (configuration == Configuration.PRERECORD ||
                configuration == Configuration.RECORDING) {
            return false;
        }

        return true;
    }

    public Conversation getConversation() {
        DevUtils.AssertMainThread();
        return _conversation;
    }

    /**
     * Derived from the configuration, not from the recorder, so PRERECORD already counts as
     * recording.
     */
    public boolean isRecording() {
        return configuration.get() == Configuration.PRERECORD || configuration.get() == Configuration.RECORDING;
    }

    public boolean isPlaying() {
        return configuration.get() == Configuration.BUFFERING || configuration.get() == Configuration.PLAYING;
    }

    /**
     * Works in either order relative to onCreateView: if the callbacks do not exist yet,
     * onCreateView hands them to the test bot later.
     */
    public void setTestBotConversation(TestBotConversation testBotConversation) {
        _testBotConversation = testBotConversation;
        if (_presenceTrackerCallbacks != null) {
            _testBotConversation.setPresenceDelegate(_presenceTrackerCallbacks);
        }
    }

    /**
     * Set the conversation displayed in this fragment. May be null.
     *
     * @param conversation Conversation to display or null.
     */
    public void setConversation(final Conversation conversation) {
        DevUtils.AssertMainThread();
        // Presence state is reset only when the conversation actually changes, so setting the same
        // one again keeps it. A conversation changed while shown is left, and the new one entered.
        if (_conversation != conversation) {
            // shown is computed from the old conversation. onHiddenChanged(true) runs while
            // _conversation still refers to it, and onHiddenChanged(false) runs after the new one
            // is set and the presence state is reset.
            final boolean shown = _conversation != null && _view != null && !isHiddenOrPaused();
            if (shown) {
                onHiddenChanged(true);
            }
            _conversation = conversation;

            // Reset conversation state
            latestLastSeen.set(0L);
            anyonePresent.set(false);
            messageBeingWatched.set(false);
            recipientIsLive.set(false);
            if (shown) {
                onHiddenChanged(false);
            }
        }
    }

    public void releaseRecorder() {
        DevUtils.AssertMainThread();
        _recorder.release();
    }

    /**
     * Requires a non-null conversation. It is true only when the feature flag is on, neither
     * preference is set, and the chat is one-to-one and not a test bot.
     */
    final boolean shouldShowOnboarding() {
        final PlatformKeyValueStore prefs = Preferences.getInstance();
        return FeatureManager.mechanics101Onboarding.get() &&
            !prefs.getBoolean("FIRST_RECORD_COMPLETE") && !prefs.getBoolean("EXISTING_USER") &&
            !_conversation.isGroup() && !_conversation.isTestBot();
    }

    private void enterConversation() {
        DevUtils.AssertMainThread();
        // Can be called before the view exists or while no conversation is set; it returns
        // early, and onShown calls it again later.
        if (_view == null || _conversation == null) {
            return;
        }
        Log.info("Entering conversation " + _conversation.getXID());
        if (!_conversation.isTestBot())
            MPAppseeAnalytics.track("FUX Success - OPEN CONVERSATION");

        // The check stops at the first blocked participant. In a group this opens a choice dialog;
        // in a one-to-one chat startRecording handles it when the user tries to record.
        boolean blockedUser = false;

        for (final User user : _conversation.getUsers()) {
            if (user.isBlocked()) {
                blockedUser = true;
                break;
            }
        }

        if (blockedUser && _conversation.isGroup()) {
            confirmSeeBlockedUserGroup();
        }

        userBlocked.set(blockedUser);

        // Presence is entered only when the conversation has an id.
        if (_conversation.getXID() != null)
            _presenceTracker.enterConversation(_conversation.getXID());

        // Autoplay starts off, so only the oldest-unread binding or a storyline tap turns it on.
        _continueAutoplay = false;
        _player.fastForward(false);
        _storyline.setConversation(_conversation);
        _conversation.setLastOpenedAtSec(System.currentTimeMillis() / 1000);
        _conversation.update();

        // The loaders' results drive _oldestUnreadMessage and unreadConversations.
        _autoplayLoader.setQuery(_conversation.getUnviewedMessagesPreparedQuery());
        _unreadLoader.setQuery(_conversation.getOtherUnviewedMessagesPreparedQuery());

        final ViewObservable viewObservable = _view.getViewObservable();
        // Bindings from a previous entry are dropped before new ones are made.
        viewObservable.unbind(_conversationUpdateBinding);
        viewObservable.unbind(_conversationDeleteBinding);

        // Set up observer to respond to changes to conversation properties
        _conversationUpdateBinding =
                viewObservable.bind(_conversation.getUpdateObservable(), new Action1<Void>() {
                    @Override
                    public void call(final Void aVoid) {
                        DevUtils.AssertMainThread();
                        _view.updateTitle();
                        muted.set(_conversation.isMuted());
                        if (!isHiddenOrPaused()) {
                            updateGroupNotification();
                        }
                    }
                });
        _conversationDeleteBinding =
                viewObservable.bind(_conversation.getDeleteObservable(), new Action1<Void>() {
                    @Override
                    public void call(final Void aVoid) {
                        DevUtils.AssertMainThread();

                        // A deleted conversation sends the user home, but only while the fragment
                        // is visible.
                        if (!isHiddenOrPaused()) {
                            returnToHomeFragment();
                        }
                    }
                });

        // Record-guide texts name the first participant and are set only for one-to-one chats that
        // are not test bots.
        if (!_conversation.isGroup() && !_conversation.isTestBot()) {
            String name = _conversation.getUsers().get(0).getShortName();
            _view.getRecordGuideTitleTextView().setText(getString(R.string.conversation_record_guide_title, name));
            _view.getRecordGuideMessageTextView().setText(getString(R.string.conversation_record_guide_msg, name));
        }

        // Groups get no watching user. A test bot shows the bot's user, and any other one-to-one
        // chat shows the first participant.
        if (!_conversation.isGroup()) {
            if (_conversation.isTestBot()) {
                _view.setWatchingUser(_testBotConversation.getTestBotUser());
            } else {
                _view.setWatchingUser(_conversation.getUsers().get(0));
            }
        }
        // Re-runs the configuration observers, so the guide binding, which skipped while no
        // conversation was set, now computes the guide.
        configuration.notifyObservers();

    }

    private void exitConversation() {
        // The null check covers calls after onDestroyView has dropped the tracker.
        if (_presenceTracker != null) {
            _presenceTracker.leaveConversation();
        }
        // Cancels any pending watched timer and clears the flag, so WATCHING cannot carry over to
        // the next conversation.
        if (_messageBeingWatchedTimer != null) {
            _messageBeingWatchedTimer.cancel();
            _messageBeingWatchedTimer = null;
        }
        messageBeingWatched.set(false);

        _storyline.setConversation(null);
        // With null queries, the loaders stop producing results for this conversation.
        _autoplayLoader.setQuery(null);
        _unreadLoader.setQuery(null);

        final ViewObservable viewObservable = _view.getViewObservable();
        viewObservable.unbind(_conversationUpdateBinding);
        viewObservable.unbind(_conversationDeleteBinding);
    }

    final void startRecording() {
        DevUtils.AssertMainThread();

        if (_conversation == null) {
            Log.warn("startRecording with a null conversation!");
        } else {
            // In a one-to-one chat, a blocked first participant turns the press into an unblock
            // dialog, and the method returns without recording.
            if (!_conversation.isGroup()) {
                final List<User> participants = _conversation.getUsers();
                if (!participants.isEmpty()) {
                    final User user = participants.get(0);
                    if (user.isBlocked()) {
                        final String message = getString(R.string.conversation_unblock_user_message,
                            user.getShortName());
                        DialogBuilder.showConfirm(getString(R.string.conversation_unblock_user_title),
                            message, getString(R.string.unblock_all_caps),
                            getString(R.string.cancel_all_caps),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    unblockUser(user);
                                }
                            }, null, null, true);
                        return;
                    }
                }
            }
            // The doodle and caption states are captured for onRecordingStopped's analytics.
            // PRERECORD is set before recorder.start so that isRecording already holds.
            _preDoodleUsed = _recorder.isDoodleEnabled();
            _preTextUsed = _recorder.isCaptionEnabled();
            configuration.set(Configuration.PRERECORD);
            MPHbmx.getAnalytics().firstRecord(true, true, true);
            _recorder.start(_conversation, 0);
        }
    }

    final void unblockUser(final User user) {
        DevUtils.AssertMainThread();
        // Assumes the host activity is a BaseNotificationActionBarActivity; nothing happens when
        // detached.
        final BaseNotificationActionBarActivity activity = (BaseNotificationActionBarActivity) getActivity();
        if (activity != null) {
            activity.showProgress(R.string.one_moment);
            user.updateBlocked(false, UserBlockSource.RECORD_DIALOG).completeOnMain(new TaskResult<Boolean>() {
                @Override
                public void onResult(final Boolean result) {
                    if (!isHiddenOrPaused()) {
                        activity.hideProgress();
                        // Success clears userBlocked, moving presence off BLOCKED; failure shows
                        // an alert. Both happen only while the fragment is visible.
                        if (result) {
                            userBlocked.set(false);
                        } else {
                            DialogBuilder.showAlert(getString(R.string.chat_info_activity_update_failed_title),
                                getString(R.string.chat_info_activity_update_failed_message));
                        }
                    }
                }
            });
        }
    }

    final void stopRecording() {
        DevUtils.AssertMainThread();

        // Use the storyline item count to determine if this is the first user message.
        int itemCount = _storyline.getItemCount() + 1;

        final Message recordMessage = _recorder.getMessage();
        final Video video = recordMessage.getVideo();
        _recorder.stop();
        if (_conversation != null && !_conversation.isTestBot()) {
            if (shouldShowOnboarding()) {
                // Show the 'done recording' dialog.
                final String title = getString(R.string.conversation_record_prompt_done_title);
                // Takes the first participant's first name. The prompt appears only in one-to-one
                // chats that are not test bots.
                final String firstName = _conversation.getUsers().get(0).getFirstName();
                final String message = getString(R.string.conversation_record_prompt_done_message, firstName);
                final View onboardingView;
                if (itemCount == 1) {
                    onboardingView = _onboardingManager.show(OnboardingManager.Location.ABOVE_FIRST_MESSAGE, title, message);
                } else {
                    onboardingView = _onboardingManager.show(OnboardingManager.Location.ABOVE_MESSAGES, title, message);
                }

                if (onboardingView != null) {
                    onboardingView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            _onboardingManager.hide();
                        }
                    });
                }

                // Hide in 12 seconds
                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isHiddenOrPaused()) {
                            _onboardingManager.hide();
                        }
                    }
                }, 12 * 1000);

                // Once this preference is set, shouldShowOnboarding returns false from then on.
                Preferences.getInstance().setBoolean("FIRST_RECORD_COMPLETE", true);

            }

            MPAppseeAnalytics.track("FUX Success - RECORD DONE");
        }
        // POSTRECORD lasts only until the delayed check below, unless something else changes the
        // mode first.
        configuration.set(Configuration.POSTRECORD);

        // After 1 second, return to preview if still in post-record.
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isHiddenOrPaused() && configuration.get() == Configuration.POSTRECORD) {
                    configuration.set(Configuration.PREVIEW);
                }
            }
        }, 1000);

        // Applies when watching began during recording, when the length was still 0. Example: a
        // 10000 ms video whose watcher started 4000 ms ago gives a 6000 ms delay, clearing the
        // flag after 11000 ms. The delay floors at 0.
        if (messageBeingWatched.get() && _messageBeingStartWatchTime != 0) {
            scheduleMessageBeingWatchedTimer(Math.max(video.getDurationMs() -
                (System.currentTimeMillis() - _messageBeingStartWatchTime), 0));
            _messageBeingStartWatchTime = 0;
        }

    }

    final void startPlayback(final Message message) {
        DevUtils.AssertMainThread();
        if (isRecording()) {
            // Never start playback while recording.
            return;
        }

        // Playback starts, the storyline follows the message, the paused flag clears and the mode
        // goes to BUFFERING until the player reports buffered data.
        _player.play(message);
        _storyline.scrollToMessage(message);
        _storyline.videoPaused.set(false);
        configuration.set(Configuration.BUFFERING);

        final ViewObservable viewObservable = _view.getViewObservable();
        viewObservable.unbind(_playingMessageBinding);

        // Only the latest message's update stream is bound, so playingLive follows the message
        // being played.
        _playingMessageBinding = viewObservable.bind(message.getUpdateObservable(),
                new Action1<Void>() {
            @Override
            public void call(final Void aVoid) {
                playingLive.set(message.isLive());
            }
        });
    }

    private void stopPlayback() {
        DevUtils.AssertMainThread();
        // Autoplay is cleared before the player stops, so the stop callback returns to PREVIEW
        // instead of chaining.
        _continueAutoplay = false;
        configuration.set(Configuration.PREVIEW);
        _player.stop();
    }

    final void showInfo() {
        DevUtils.AssertMainThread();
        // Groups open group info with request code 2. A one-to-one chat opens chat info with
        // request code 3, but only when it has exactly one user.
        if (_conversation != null) {
            if (_conversation.isGroup()) {
                Intent intent = GroupInfoActivity.buildStartIntent(getActivity(), _conversation);
                startActivityForResult(intent, 2, false);

            } else {
                final List<User> users = _conversation.getUsers();
                if (users.size() == 1) {
                    Intent intent = ChatInfoActivity.buildStartIntent(getActivity(), users.get(0), _conversation, false);
                    startActivityForResult(intent, 3, false);
                }
            }
        }
    }

    final void scheduleMessageBeingWatchedTimer(long delay ) {
        DevUtils.AssertMainThread();
        // A new schedule replaces any pending one. The flag clears 5000 ms after the given delay.
        if (_messageBeingWatchedTimer != null) {
            _messageBeingWatchedTimer.cancel();
        }
        _messageBeingWatchedTimer = new PlatformTimer();
        _messageBeingWatchedTimer.schedule(new Runnable() {
            @Override public void run() {
                messageBeingWatched.set(false);
            }
        }, 5000 + delay);
    }

    final void updateGroupNotification() {
        DevUtils.AssertMainThread();
        final Conversation conversation = _conversation;
        if (conversation != null) {
            // The query runs in the background, and the banner is cleared first.
            conversation.queryUnviewedEvents()
                    .completeInBackground(new TaskResult<List<Message>>() {
                @Override
                public void onResult(final List<Message> messages) {
                    String notification = null;
                    groupNotification.set(null);

                    if (messages.size() > 0) {
                        List<User> joined = new ArrayList<User>();
                        // Creators of join events and of leave events are collected separately,
                        // each without duplicates. Example: A joined, B joined and A left gives a
                        // joined line naming A and B, a newline, then a left line naming A.
                        for (Message message : messages) {
                            User user = message.getCreator();
                            if (message.getEvent().equals(Message.Event.USER_JOIN) && !joined.contains(user)) {
                                joined.add(user);
                            }
                        }

                        if (!joined.isEmpty()) {
                            String names = StringUtils.buildNameList(joined);
                            notification = getString(R.string.conversation_users_joined, names);
                        }

                        List<User> left = new ArrayList<User>();
                        for (Message message : messages) {
                            User user = message.getCreator();
                            if (message.getEvent().equals(Message.Event.USER_LEAVE) && !left.contains(user)) {
                                left.add(user);
                            }
                        }

                        if (!left.isEmpty()) {
                            String names = StringUtils.buildNameList(left);
                            String msg = getString(R.string.conversation_users_left, names);
                            if (notification != null) {
                                notification = notification + "\n" + msg;
                            } else {
                                notification = msg;
                            }
                        }

                        if (notification != null) {
                            groupNotification.set(notification);
                        }

                        // Only events other than joins and leaves are marked viewed. Join and
                        // leave events stay unviewed, so the banner rebuilds on later refreshes
                        // until the dismiss button marks everything viewed. An empty list leaves
                        // the unread count untouched.
                        for (Message message : messages) {
                            if (!message.getEvent().equals(Message.Event.USER_LEAVE) && !message.getEvent().equals(Message.Event.USER_JOIN)) {
                                message.setViewed(true);
                                message.update().await();
                            }
                        }
                        conversation.updateUnreadMessageCount();
                    }
                }
            });
        }
    }

    private void confirmSeeBlockedUserGroup() {
        // The listeners come in the order the labels are passed: none for the first choice,
        // confirmLeaveGroup for the second, and returnToHomeFragment for the third.
        DialogBuilder.showChoiceDialog(getString(R.string.conversation_group_blocked_user_title),
            getString(R.string.conversation_group_blocked_user_message),
            getString(R.string.conversation_group_blocked_see_conversation),
            getString(R.string.conversation_group_blocked_leave_group),
            getString(R.string.cancel_all_caps),
            null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmLeaveGroup();
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    returnToHomeFragment();
                }
            }, true);
    }

    final void confirmLeaveGroup() {
        DialogBuilder.showConfirm(getString(R.string.group_info_leave_title),
            getString(R.string.group_info_leave_message),
            getString(R.string.leave_all_caps),
            getString(R.string.cancel_all_caps),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The conversation is deleted with true and the user is sent home, only if a
                    // conversation is still set when the user confirms.
                    if (_conversation != null) {
                        _conversation.delete(true);
                        returnToHomeFragment();
                    }
                }
            }, null, null, true);
    }

    final void returnToHomeFragment() {
        // Home is reached through the activity's own back handling; nothing happens when the
        // fragment is detached.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }
}
