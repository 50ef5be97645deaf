/*
 * Runs a record, review and send screen driven by the configuration property, which the view
 * observes. The flow is PREVIEW when shown, PRERECORD when the record button starts, RECORDING
 * when the recorder reports it started, POSTRECORD when the button is released, PLAYING once the
 * delayed playback begins, and SEND when playback stops; retake and failures return to PREVIEW.
 * The recorder owns the pending Message, which is deleted on retake or when the screen is hidden
 * unless it was sent or is still recording. A separate loader keeps unreadConversations true while
 * any unviewed message exists.
 */
package co.prisator.common.marcopolo.ui.screens.recordAndSend;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.prisator.common.Property;
import co.prisator.common.logging.Analytics;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.base.OnboardingManager;
import co.prisator.common.marcopolo.ui.screens.player.MPCommonPlayerFragment;
import co.prisator.common.marcopolo.ui.screens.recorder.MPCommonRecorderFragment;
import co.prisator.common.marcopolo.ui.widgets.RecordButtonView;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.Video;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ormlite.PreparedQueryLoader;
import co.prisator.common.ui.screens.base.BaseFragmentWithListener;
import co.prisator.common.ui.screens.player.PlayerFragment;
import co.prisator.common.ui.screens.recorder.RecorderFragment;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.recorder.RecordingSession;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.Status;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordAndSendFragment extends
                                   BaseFragmentWithListener<RecordAndSendFragment.OnRecordAndSendInteractionListener>
                                   implements
                                   PlayerFragment.OnPlayerTransitionsListener,
                                   RecorderFragment.OnRecorderTransitionsListener {

    /**
     * Receives the recorder's message when Send is pressed; the fragment itself does not send it.
     */
    public interface OnRecordAndSendInteractionListener {
        void onSend(Message message);
    }

    /**
     * Screen states observed through the configuration property. NONE holds only until onShown
     * sets PREVIEW, and most recorder and player callbacks change the state only while the
     * fragment is neither hidden nor paused.
     */
    public enum Configuration {
        PREVIEW,
        PRERECORD,
        RECORDING,
        POSTRECORD,
        PLAYING,
        SEND,
        NONE
    }

    static final Logger Log = LoggerFactory.getLogger(RecordAndSendFragment.class);

    MPCommonRecorderFragment _recorder;
    MPCommonPlayerFragment _player;

    private RecordAndSendFragmentView _view;

    /**
     * Single source of truth for the current screen state; every transition happens on the main
     * thread.
     */
    final Property<Configuration> configuration = new Property<Configuration>(Configuration.NONE);

    /**
     * True when the unread query returns at least one row; reset to false when the loader is
     * reset.
     */
    final Property<Boolean> unreadConversations = new Property<Boolean>(false);
    private PreparedQueryLoader<Message> _unreadLoader;

    OnboardingManager _onboardingManager;

    /**
     * Set before the send listener runs, so that hiding the screen as a result of sending does not
     * delete the message; cleared when a new recording stops.
     */
    boolean _sent;

    /**
     * Doodle and caption flags captured when recording starts, reported next to the flags at stop
     * so analytics can tell whether they were enabled beforehand.
     */
    private boolean _preDoodleUsed;
    private boolean _preTextUsed;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        _recorder = new MPCommonRecorderFragment();
        _player = new MPCommonPlayerFragment();

        _view = new RecordAndSendFragmentView(getActivity(), this, _recorder, _player);
        _onboardingManager = new OnboardingManager(getActivity(), _view);

        _recorder.setOutputFormat(RecordingSession.OutputFormat.MP4);

        setManagedChildFragments(_player, _recorder);

        _view.getRecordButton().setListener(new RecordButtonView.Listener() {
            @Override
            public boolean onStartLongPress(View view) {
                // Holding the button only shows the release hint; recording starts on release
                // through onStart.
                _onboardingManager.show(OnboardingManager.Location.ABOVE_RECORD, R.string.release_to_record);

                return true;
            }

            @Override
            public boolean onStart() {
                _onboardingManager.hide();

                // Guards against starting a second session; a repeated onStart while recording is
                // ignored.
                if(!_recorder.isRecording()) {
                    startRecording();
                }

                return false;
            }

            @Override
            public boolean onStop() {
                if (_recorder.isRecording()) {
                    stopRecording();
                }
                return false;
            }
        });

        _view.getHomeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.trace("Home button pressed");
                getActivity().onBackPressed();
            }
        });

        // Unlike Home, which goes straight to the activity's back handling, Close goes through
        // this fragment's onBackPressed, so in PLAYING or SEND it acts as retake.
        _view.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.trace("Close button pressed");
                onBackPressed();
            }
        });

        _view.getRetakeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.trace("Retake button pressed");
                handleRetake();
            }
        });

        _view.getSendButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Marked before the listener call, because the listener may hide this fragment and
                // onHidden checks the flag.
                _sent = true;
                Log.trace("Send button pressed");
                if(_listener != null) _listener.onSend(_recorder.getMessage());
            }
        });

        _view.getReplayButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.trace("Replay button pressed");
                // PLAYING is set before playback so that onPlaybackStopped later moves the screen
                // to SEND.
                configuration.set(Configuration.PLAYING);
                _player.playFromBeginning();
            }
        });

        Dao<Message, String> dao = CommonDaoManager.getInstance().getMessageDao();
        _unreadLoader = new PreparedQueryLoader<Message>(getActivity(), dao) {
            @Override
            public void onLoadFinished(final Cursor cursor, final PreparedQuery<Message> query) {
                // moveToFirst is true only for a non-empty result, so any single unviewed message
                // sets the flag.
                if(cursor.moveToFirst()) {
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

        return _view;
    }

    @Override
    public void onShown() {
        super.onShown();

        ActivityUtils.setKeepScreenOn(true);

        configuration.set(Configuration.PREVIEW);

        // Setting the query starts the unread watch; onHidden clears it with null.
        _unreadLoader.setQuery(Conversation.getAllUnviewedMessagesPreparedQuery());
    }

    @Override
    public void onHidden() {
        ActivityUtils.setKeepScreenOn(false);

        // A message still being recorded is kept here; onRecordingStopped deletes it instead,
        // because the fragment is then hidden.
        if(configuration.get() != Configuration.RECORDING && !_sent) {
            cleanupMessage();
        }

        _unreadLoader.setQuery(null);

        super.onHidden();
    }

    @Override
    public void onPlaybackStarted(final Video video) {
        DevUtils.AssertMainThread();
        // Stamps the wall-clock start time on the video and persists it at once.
        video.setUserPlayStartAtMs(System.currentTimeMillis());
        video.update();
    }

    @Override
    public void onPlaybackBuffered(final Video video) {

    }

    @Override
    public void onPlaybackStopped(final Video video) {
        DevUtils.AssertMainThread();
        if(!isHiddenOrPaused()) {
            // Only PLAYING advances to SEND; handleRetake sets PREVIEW before stopping the player,
            // so a stop caused by retake never shows the send state.
            if(configuration.get() == Configuration.PLAYING) {
                configuration.set(Configuration.SEND);
            }
        }
    }

    @Override
    public void onPlaybackFailed(final Video video, final Status status) {
        DevUtils.AssertMainThread();
        if(!isHiddenOrPaused()) {
            configuration.set(Configuration.PREVIEW);
        }
    }

    @Override
    public void onRecordingStarted(final Video video) {
        DevUtils.AssertMainThread();
        MPCommonAnalytics.getInstance().recordStart(_recorder.getMessage(), true, false, false, false);

        Preferences.getInstance().increment("RATING_VIDEO_COUNT");

        if(!isHiddenOrPaused()) {
            configuration.set(Configuration.RECORDING);
        }
    }

    @Override
    public void onRecordingUpdateTime(final Video video, final long recordingDuration, final long maxAudioLevel) {

    }

    @Override
    public void onRecordingStopped(final Video video) {
        DevUtils.AssertMainThread();

        boolean hasDoodle = _recorder.isDoodleEnabled();
        boolean hasText = _recorder.isCaptionEnabled();
        AudioEffect audioEffect = _recorder.getAudioEffect();
        String filterEnglishName = _recorder.getCurrentFilterEnglishName();
        Analytics.getInstance().recordDone(video,
                                           _recorder.getMessage(),
                                           hasDoodle,
                                           _preDoodleUsed,
                                           hasText,
                                           _preTextUsed,
                                           filterEnglishName,
                                           audioEffect,
                                           true);

        // A recording that ends while hidden or paused is discarded, since the review flow cannot
        // continue.
        if(isHiddenOrPaused()) {
            cleanupMessage();
        } else {
            // A new message is pending, reset _sent.
            _sent = false;
        }
    }

    @Override
    public void onRecordingFailed(final Video video) {
        DevUtils.AssertMainThread();
        if(!isHiddenOrPaused()) {
            configuration.set(Configuration.PREVIEW);
        }
    }

    public boolean onBackPressed() {
        DevUtils.AssertMainThread();
        final Configuration currentConfiguration = configuration.get();

        // In review states back acts as retake and returns false; PREVIEW, POSTRECORD and NONE
        // return true, so back is refused only during PRERECORD and RECORDING.
        if(currentConfiguration == Configuration.PLAYING || currentConfiguration == Configuration.SEND) {
            handleRetake();
            return false;
        } else if(currentConfiguration != Configuration.PRERECORD && currentConfiguration != Configuration.RECORDING) {
            return true;
        } else {
            // Back is consumed while recording.
            return false;
        }
    }

    public void releaseRecorder() {
        DevUtils.AssertMainThread();
        if(_recorder != null) {
            _recorder.release();
        }
    }

    final void startRecording() {
        DevUtils.AssertMainThread();
        // Read before start so they reflect what the user chose before recording.
        _preDoodleUsed = _recorder.isDoodleEnabled();
        _preTextUsed = _recorder.isCaptionEnabled();

        configuration.set(Configuration.PRERECORD);

        // The recording is made without a conversation; the recorder creates the message that
        // getMessage later returns.
        _recorder.start((Conversation) null, 0L);
    }

    final void stopRecording() {
        DevUtils.AssertMainThread();

        // POSTRECORD is set before the delayed task is scheduled and before the recorder is
        // stopped, so the task can test whether anything changed the state in between.
        configuration.set(Configuration.POSTRECORD);

        final long fUIDelay = 1000L;

        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isHiddenOrPaused()) {
                    // Playback starts only if the state is still POSTRECORD; a retake, failure or
                    // hide during the wait leaves the state elsewhere and skips it.
                    if(configuration.get() == Configuration.POSTRECORD) {
                        configuration.set(Configuration.PLAYING);
                        Message message = _recorder.getMessage();
                        if(message != null) {
                            _player.play(message);
                        }
                    }
                }
            }
        }, fUIDelay);
        _recorder.stop();
    }

    final void handleRetake() {
        DevUtils.AssertMainThread();
        // PREVIEW is set before the player stops so its stop callback cannot move the screen to
        // SEND, and the recorded message is then deleted.
        configuration.set(Configuration.PREVIEW);
        _player.stop();

        cleanupMessage();
    }

    private void cleanupMessage() {
        DevUtils.AssertMainThread();
        if(_recorder != null) {
            Message message = _recorder.getMessage();
            if(message != null) {
                // Deletes the recorder's current message, if there is one; a null recorder or null
                // message makes this do nothing.
                message.delete(true);
            }
        }
    }
}
