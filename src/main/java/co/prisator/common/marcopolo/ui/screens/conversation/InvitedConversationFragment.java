/*
 * Runs the conversation screen for a contact who has been invited but has not joined yet. It owns
 * a recorder, a player and a storyline child fragment, and ties them together through one
 * configuration property. Button listeners and player or recorder callbacks move that property
 * between PREVIEW, PRERECORD, RECORDING, POSTRECORD, BUFFERING and PLAYING, and most callbacks do
 * nothing while the fragment is hidden or paused. Two message queries, the invite age and the
 * reinvite state are combined with configuration to choose the guide prompt. setConversation only
 * stores the conversation until onCreateView has built the view, loaders and bindings.
 */
package co.prisator.common.marcopolo.ui.screens.conversation;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.prisator.common.CommonApplication;
import co.prisator.common.Property;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.marcopolo.logging.MPAppseeAnalytics;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.notifications.StatusBarNotification;
import co.prisator.common.marcopolo.ui.screens.base.OnboardingManager;
import co.prisator.common.marcopolo.ui.screens.player.MPCommonPlayerFragment;
import co.prisator.common.marcopolo.ui.screens.recorder.MPCommonRecorderFragment;
import co.prisator.common.marcopolo.ui.widgets.RecordButtonView;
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
import co.prisator.hbmx.Status;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import rx.functions.Action1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conversation screen for a user who has been invited but has not joined yet. Lets the user
 * record and play messages and send the invite again.
 *
 */
public class InvitedConversationFragment extends BaseFragment implements StorylineFragment.OnStorylineInteractionListener,
        MPCommonPlayerFragment.OnPlayerTouchedListener, PlayerFragment.OnPlayerTransitionsListener, RecorderFragment.OnRecorderTransitionsListener {
    static final Logger Log = LoggerFactory.getLogger(InvitedConversationFragment.class);

    /**
     * Screen modes. PRERECORD and RECORDING are the ones isRecording reports as recording, and
     * onBackPressed keeps the screen open in those two.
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
     * Which guide prompt to show. The value is written only by the combined binding set up in
     * onCreateView.
     */
    public enum GuideConfiguration {
        RECORD,
        REINVITE,
        NONE
    }

    /**
     * Starts at NONE and first becomes PREVIEW in onShown, so the guide prompt stays NONE until
     * the screen is shown.
     */
    final Property<Configuration> configuration = new Property<>(Configuration.NONE);

    Conversation _conversation;
    private PreparedQueryLoader<Message> _unreadLoader;
    private PreparedQueryLoader<Message> _hasMessagesLoader;
    /**
     * Set to true when the storyline starts playback. While it is true, a finished message leads
     * to a query for the next one, which is then played. It is cleared by stopPlayback, by a
     * playback failure and by setConversation.
     */
    boolean _continueAutoplay;
    /**
     * Captured in startRecording and read in onRecordingStopped to choose the invite variant and
     * whether to show the sent alert.
     */
    private boolean _firstMessage;

    final Property<GuideConfiguration> promptConfiguration = new Property<>(GuideConfiguration.NONE);
    final Property<Boolean> unreadConversations = new Property<>(false);
    final Property<Boolean> hasMessages = new Property<>(false);
    final Property<Boolean> inviteOlderThanOneDay = new Property<>(false);
    /**
     * Set to true by either reinvite button and reset to false on every setConversation. While it
     * is true, the REINVITE prompt is suppressed.
     */
    final Property<Boolean> reinviteHandled = new Property<>(false);

    /**
     * Handle from the view observable's bind. It is unbound before each rebind, so only the
     * current conversation's updates refresh the title.
     */
    private Object _conversationUpdateBinding;

    MPCommonRecorderFragment _recorder;
    private MPCommonPlayerFragment _player;
    StorylineFragment _storyline;
    
    InvitedConversationFragmentView _view;

    OnboardingManager _onboardingManager;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The child fragments and the view are rebuilt on every onCreateView. onDestroyView
        // detaches the player's touch listener and drops the view.
        _recorder = new MPCommonRecorderFragment();
        _player = new MPCommonPlayerFragment();
        _storyline = new StorylineFragment();
        _view = new InvitedConversationFragmentView(getActivity(), this, _recorder, _player, _storyline);

        _onboardingManager = new OnboardingManager(getActivity(), _view);

        _player.setOnPlayerTouchedListener(this);
        _player.setProgressListener(_view.getPlaybackProgress());

        setManagedChildFragments(_storyline, _recorder, _player);

        _view.getRecordButton().setListener(new RecordButtonView.Listener() {
            @Override
            public boolean onStartLongPress(final View view) {
                // A long press only shows the release hint above the record button. Recording
                // starts in onStart, which also hides that hint.
                _onboardingManager.show(OnboardingManager.Location.ABOVE_RECORD, R.string.release_to_record);
                return true;
            }

            @Override
            public boolean onStart() {
                _onboardingManager.hide();
                // The recorder's own state guards these calls, so a start while it already reports
                // recording, or a stop while it does not, is ignored.
                if (!_recorder.isRecording()) startRecording();
                return false;
            }

            @Override
            public boolean onStop() {
                if (_recorder.isRecording()) stopRecording();
                return false;
            }
        });

        _view.getHomeButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.trace("Home button pressed");
                // Home goes through the activity's back handling. Close calls this fragment's
                // onBackPressed and ignores its result, so while playing it only stops playback.
                getActivity().onBackPressed();
            }
        });

        _view.getCloseButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.trace("Close button pressed");
                onBackPressed();
            }
        });

        _view.getReinviteCancelButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MPAppseeAnalytics.track("Reinvite - CONV REMIND CANCEL");
                MPCommonAnalytics.getInstance().pendingConversationRemindCancel();

                // Cancelling sends nothing, but marking the reinvite handled still hides the
                // reinvite prompt through the combined binding.
                reinviteHandled.set(true);
            }
        });

        _view.getReinviteButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MPAppseeAnalytics.track("Reinvite - CONV REMIND START");
                MPCommonAnalytics.getInstance().pendingConversationRemindStart();
                reinviteHandled.set(true);

                // The invited contact is taken as the first user of the conversation, which
                // assumes the user list is not empty.
                User otherUser = _conversation.getUsers().get(0);
                InviteUtils.sendInviteSingle(getActivity(), otherUser, InviteSource.INVITED_CONVERSATION, InviteBatch.REINVITE_CLIENT, null, true);
            }
        });

        Dao<Message, String> messageDao = CommonDaoManager.getInstance().getMessageDao();

        // Sets the unread flag to true when the query for other users' unviewed messages returns
        // at least one row. A reset clears the flag.
        _unreadLoader = new PreparedQueryLoader<Message>(getActivity(), messageDao) {

            @Override
            public void onLoadFinished(final Cursor cursor, final PreparedQuery<Message> query) {
                if (cursor.moveToFirst()) {
                    unreadConversations.set(true);
                }
                else {
                    unreadConversations.set(false);
                }
            }

            @Override
            public void onLoaderReset() {
                unreadConversations.set(false);
            }
        };

        // Same pattern for any message in the conversation. The resulting flag decides between the
        // RECORD and REINVITE prompts and feeds _firstMessage.
        _hasMessagesLoader = new PreparedQueryLoader<Message>(getActivity(), messageDao) {

            @Override
            public void onLoadFinished(final Cursor cursor, final PreparedQuery<Message> query) {
                if (cursor.moveToFirst()) {
                    hasMessages.set(true);
                }
                else {
                    hasMessages.set(false);
                }
            }

            @Override
            public void onLoaderReset() {
                hasMessages.set(false);
            }
        };

        // Recomputes the prompt from the four combined values. In PREVIEW, with messages, an
        // invite sent two days ago and no reinvite handled, the result is REINVITE. With no
        // messages it is RECORD whatever the invite age. In any other mode, such as PLAYING, it is
        // NONE.
        _view.getViewObservable().bind(hasMessages.combine(inviteOlderThanOneDay, reinviteHandled, configuration), new Action1<org.a.Quad<Boolean, Boolean, Boolean, Configuration>>() {

            @Override
            public void call(org.a.Quad<Boolean, Boolean, Boolean, Configuration> value) {
                boolean hasMessage = value.first;
                boolean inviteOlder = value.second;
                boolean reinvite = value.third;

                Configuration configuration = value.fourth;

                // Show reinvite view if there is at least one message in the conversation, if the last invite is older than one day and no reinvite has occured.
                if (configuration == Configuration.PREVIEW) {
                    if (hasMessage && inviteOlder && !reinvite) promptConfiguration.set(GuideConfiguration.REINVITE);
                    else if (!hasMessage) promptConfiguration.set(GuideConfiguration.RECORD);
                    else promptConfiguration.set(GuideConfiguration.NONE);
                }
                else {
                    promptConfiguration.set(GuideConfiguration.NONE);
                }
            }
        });

        // Applies a conversation that was set before the view existed, now that the loaders and
        // the view are available.
        setConversation(_conversation); // initial load
        return _view;
    }

    @Override
    public void onDestroyView() {
        _player.setOnPlayerTouchedListener(null);
        // With _view null, later setConversation calls only store the conversation and skip
        // loaders, bindings and texts.
        _view = null;
        super.onDestroyView();
    }

    @Override
    public void onShown() {
        super.onShown();

        ActivityUtils.setKeepScreenOn(true);
        // Entering PREVIEW on show is what lets the combined binding choose a real prompt.
        configuration.set(Configuration.PREVIEW);
    }

    @Override
    public void onHidden() {
        ActivityUtils.setKeepScreenOn(false);

        super.onHidden();
    }

    @Override
    public void onPlaybackStarted(Video video) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {

            // Tells the storyline which video is playing. The value is cleared again in
            // onPlaybackStopped.
            _storyline.playingVideoXID.set(video.getXID());

            // record the playback start time
            video.setUserPlayStartAtMs(System.currentTimeMillis());
            // Persists the play start time just set on the video.
            video.update();

            //  Kill the notification if one exists
            Message msg = _player.message.get();
            if (msg != null) {
                // Removes the status bar notification for the message now being played.
                StatusBarNotification.cancel(msg);
            }
        }
    }

    @Override
    public void onPlaybackBuffered(Video video) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            // startPlayback left the screen in BUFFERING, and this moves it on once the player
            // reports the video buffered.
            configuration.set(Configuration.PLAYING);
        }
    }

    @Override
    public void onPlaybackStopped(Video video) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            _storyline.playingVideoXID.set(null);

            if (_conversation == null) {
                // no conversation, nothing to continue with
                return;
            }

            final Message message = _player.message.get();

            // The next message is queried off the main thread. Back on main it is played only if
            // autoplay is still on and the screen is visible. A null result, meaning no next
            // message, or autoplay cancelled in the meantime returns to PREVIEW unless a recording
            // has begun.
            if (_continueAutoplay) {
                _conversation.queryNextMessage(message).completeOnMain(new TaskResult<Message>() {

                    @Override
                    public void onResult(final Message _message) {
                        DevUtils.AssertMainThread();
                        if (!isHiddenOrPaused()) {
                            if (_continueAutoplay && _message != null) {
                                startPlayback(_message);
                            }
                            else if (!isRecording()) {
                                configuration.set(Configuration.PREVIEW);
                            }
                        }
                    }
                });
            }
            else if (!isRecording()) {
                // The isRecording check keeps a recording that started during playback from being
                // switched back to PREVIEW.
                configuration.set(Configuration.PREVIEW);
            }
        }
    }

    @Override
    public void onPlaybackFailed(final Video video, final Status status) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            configuration.set(Configuration.PREVIEW);
            // Autoplay is cleared before delegating to onPlaybackStopped, so that method returns
            // to PREVIEW instead of advancing to the next message.
            _continueAutoplay = false;
            onPlaybackStopped(video);
        }
    }

    @Override
    public void onPlayerTouched() {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            final boolean paused = _storyline.videoPaused.get();

            // A touch toggles the state. When paused it replays the player's current message
            // through startPlayback, which does nothing while recording; otherwise it pauses. The
            // paused flag is flipped either way.
            if (paused) startPlayback(_player.message.get());
            else _player.pause();

            _storyline.videoPaused.set(!paused);
        }
    }

    @Override
    public void onRecordingStarted(Video video) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            configuration.set(Configuration.RECORDING);

            // stop player while recording starts
            if (_player.isPlaying.get()) _player.stop();
        }
    }

    @Override
    public void onRecordingUpdateTime(Video video, long elapsedTime, long remainingTime) {

    }

    @Override
    public void onRecordingStopped(final Video video) {
        DevUtils.AssertMainThread();

        // These values are copied before the task runs off the main thread, because the fields can
        // change before it finishes.
        final Message message = _recorder.getMessage();
        final boolean firstMessage = _firstMessage;
        final Conversation conversation = _conversation;
        new Task<Void>() {

            @Override
            public Void access() {
                message.setHidden(false);
                // The message is unhidden and its update awaited before the invite is sent, so it
                // is stored visible when the invite refers to it.
                message.update().await();

                User otherUser = conversation.getUsers().get(0);

                // For the first message the immediate variant is used, which takes no activity.
                // Later messages use the variant that takes the activity.
                if (firstMessage) InviteUtils.sendInviteSingleImmediate(otherUser, InviteSource.INVITED_CONVERSATION, InviteBatch.REINVITE_CLIENT, message, true);
                else InviteUtils.sendInviteSingle(getActivity(), otherUser, InviteSource.INVITED_CONVERSATION, InviteBatch.REINVITE_CLIENT, message, true);

                return null;
            }
        }.submit().completeOnMain(new TaskResult<Void>() {

            @Override
            public void onResult(final Void _result) {
                if (!isHiddenOrPaused()) {
                    // Only show a prompt alert if this was the first recording for this user and sms was just sent.
                    if (firstMessage) {
                        User otherUser = conversation.getUsers().get(0);
                        // The alert text names the contact by short name and includes the app name
                        // from the environment.
                        DialogBuilder.showAlert(getString(R.string.fragment_invited_conversation_sent_sms_title), getString(R.string.fragment_invited_conversation_sent_sms_message, otherUser.getShortName(), CommonApplication.getEnvironment().getAppName()));
                    }

                    // Brings the just-recorded message into view in the storyline.
                    _storyline.scrollToMessage(message);
                }
            }
        });
    }

    @Override
    public void onRecordingFailed(Video video) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            configuration.set(Configuration.PREVIEW);
        }
    }

    @Override
    public void onStorylineStartPlayback(Message message) {
        DevUtils.AssertMainThread();
        if (!isHiddenOrPaused()) {
            // Playback started from the storyline turns on autoplay, so later messages follow one
            // after another.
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
     * @return true if you should leave this screen; otherwise false
     */
    public boolean onBackPressed() {
        DevUtils.AssertMainThread();

        // Fast-forward is switched off before deciding what back means in the current mode.
        _player.fastForward(false);

        Configuration configuration = this.configuration.get();
        // In BUFFERING or PLAYING, back only stops playback, moves to PREVIEW and returns false.
        // In PRERECORD or RECORDING it does nothing. In any other mode it clears the conversation
        // and returns true.
        if (configuration == Configuration.PLAYING || configuration == Configuration.BUFFERING) {
            stopPlayback();
        }
        else if (configuration == Configuration.PRERECORD || configuration == Configuration.RECORDING) {
            // stay on this screen while recording
        }
        else {
            setConversation(null);
            return true;
        }
        return false;
    }

    public Conversation getConversation() {
        DevUtils.AssertMainThread();
        return _conversation;
    }

    public boolean isRecording() {
        // POSTRECORD does not count as recording, so playback may start during the one-second
        // window after a stop.
        return configuration.get() == Configuration.PRERECORD || configuration.get() == Configuration.RECORDING;
    }

    public void setConversation(Conversation conversation) {
        DevUtils.AssertMainThread();
        _conversation = conversation;

        if (_view != null) {
            _continueAutoplay = false;
            _player.fastForward(false);

            _storyline.setConversation(conversation);
            // Set to true until the loader reports. This keeps the RECORD prompt from flashing
            // before the query finishes, and a recording started in that window would not count as
            // the first message.
            hasMessages.set(true);

            ViewObservable viewObservable = _view.getViewObservable();
            viewObservable.unbind(_conversationUpdateBinding);

            if (conversation != null) {
                // The loaders are pointed at the new conversation's queries. With a null
                // conversation, the queries are set to null below.
                _unreadLoader.setQuery(conversation.getOtherUnviewedMessagesPreparedQuery());
                _hasMessagesLoader.setQuery(conversation.getMessagesPreparedQuery());
                // The last-opened time is stored in seconds.
                conversation.setLastOpenedAtSec(System.currentTimeMillis() / 1000);
                conversation.update(); // TODO: is there a race condition with the conversation list "changing" from unopened to opened?

                _conversationUpdateBinding = viewObservable.bind(conversation.getUpdateObservable(), new Action1<Void>() {

                    @Override
                    public void call(Void value) {
                        DevUtils.AssertMainThread();

                        _view.updateTitle();
                    }
                });

                // The prompt and reinvite texts address the first user of the conversation.
                String userName = conversation.getUsers().get(0).getShortName();
                String appName = CommonApplication.getEnvironment().getAppName();

                _view.getRecordMessageTextView().setText(getString(R.string.fragment_invited_conversation_record_prompt_msg, userName));
                _view.getReinviteButton().setText(getString(R.string.fragment_invited_conversation_reinvite_btn));
                _view.getReinviteMessageTextView().setText(getString(R.string.fragment_invited_conversation_reinvite_msg, userName, appName));
            }
            else {
                _unreadLoader.setQuery(null);
                _hasMessagesLoader.setQuery(null);
            }

            // Reinvite state and invite age are recomputed for each conversation, including null.
            reinviteHandled.set(false);
            updateInviteAge();

            // Re-publishes the current configuration so the prompt binding runs again with the new
            // flags, even if the mode itself did not change.
            configuration.notifyObservers();
        }
    }

    public void releaseRecorder() {
        DevUtils.AssertMainThread();
        _recorder.release();
    }

    final void startRecording() {
        DevUtils.AssertMainThread();

        if (_conversation == null) {
            Log.warn("startRecording with a null conversation!");
        }
        else {
            MPAppseeAnalytics.track("Reinvite - PENDING RECORD START");
            MPAppseeAnalytics.trackOnce("Reinvite - 1ST PENDING RECORD START");
            MPCommonAnalytics.getInstance().pendingRecordStart();

            configuration.set(Configuration.PRERECORD);
            // This counts as the first message when the conversation had no messages at the moment
            // recording starts.
            _firstMessage = hasMessages.get() == false;
            _recorder.start(_conversation, 0);
        }
    }

    final void stopRecording() {
        DevUtils.AssertMainThread();

        MPAppseeAnalytics.trackOnce("Reinvite - 1ST PENDING RECORD END");
        MPCommonAnalytics.getInstance().pendingRecordEnd();
        _recorder.stop();

        // The screen stays in POSTRECORD for 1000 ms and then returns to PREVIEW. The check inside
        // skips that step if the screen is hidden or has already moved to another mode, such as a
        // new playback.
        configuration.set(Configuration.POSTRECORD);
        ActivityUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isHiddenOrPaused() && configuration.get() == Configuration.POSTRECORD) {
                    configuration.set(Configuration.PREVIEW);
                }
            }
        }, 1000);
    }

    final void startPlayback(final Message message) {
        DevUtils.AssertMainThread();
        // Playback requests are ignored while recording, which also blocks autoplay from resuming
        // over a recording.
        if (!isRecording()) {
            _player.play(message);

            _storyline.scrollToMessage(message);
            _storyline.videoPaused.set(false);
            // The screen stays in BUFFERING until onPlaybackBuffered moves it to PLAYING.
            configuration.set(Configuration.BUFFERING);
        }
    }

    private void stopPlayback() {
        DevUtils.AssertMainThread();
        // Autoplay is cleared before the player is stopped, so the stop callback returns to
        // PREVIEW instead of playing the next message.
        _continueAutoplay = false;
        configuration.set(Configuration.PREVIEW);
        _player.stop();
    }

    private void updateInviteAge() {
        if (_conversation == null) {
            // With no conversation, the invite counts as recent, which rules out the REINVITE
            // prompt.
            inviteOlderThanOneDay.set(false);
        }
        else {
            User user = _conversation.getUsers().get(0);
            long sentAtSec = user.getInviteSentAtSec();
            long age = System.currentTimeMillis() / 1000 - sentAtSec;
            // Age is in seconds and compared against 86400. An invite sent 90000 seconds ago gives
            // true, while one sent exactly 86400 seconds ago gives false.
            boolean inviteOlderThanOneDay = age > (24 * 60 * 60);

            this.inviteOlderThanOneDay.set(inviteOlderThanOneDay);
        }
    }
}
