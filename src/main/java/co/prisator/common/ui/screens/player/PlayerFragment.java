/*
 * Plays video messages, local files and archived messages through a player created from a renderer
 * that draws onto a GL texture view. Each play or preload request becomes a PlaybackIntent. At
 * most one intent is current and one is pending. The current intent starts once the renderer
 * reports its first surface change. A newer request is parked as pending while stop() ends the
 * current one, and the player's finish callback then queues it. Player callbacks come in through
 * PlayerCallbacks, which update observable properties and the buffering overlay. The listener
 * hears of start, buffering, failure and stop.
 */
package co.prisator.common.ui.screens.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.prisator.common.Property;
import co.prisator.common.R;
import co.prisator.common.errors.VideoPlayError;
import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.logging.Analytics;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.Video;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ui.screens.base.BaseFragmentWithListener;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.ui.widgets.GLTextureView;
import co.prisator.common.ui.widgets.SmileyProgressView;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.video.player.PlayerRenderer;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.PlayerStallType;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.VideoPlaybackState;
import co.prisator.hbmx.VideoPlayerCallbackIntf;
import co.prisator.hbmx.VideoPlayerIntf;
import co.prisator.hbmx.VideoPlayerProgressIntf;
import co.prisator.hbmx.mp.ArchiveMessage;
import co.prisator.hbmx.mp.DownloadRequest;

import java.io.File;

import rx.functions.Action1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment whose listener receives playback transitions; the public Property fields let other code
 * observe the current message, play and stall state, position and duration.
 */
public class PlayerFragment extends BaseFragmentWithListener<PlayerFragment.OnPlayerTransitionsListener> {
    private static final Logger Log = LoggerFactory.getLogger(PlayerFragment.class);

    private View _bufferingLayout;
    private TextView _bufferingTextView;
    SmileyProgressView _bufferingSpinner;
    /**
     * Buffer progress as reported by the player; the binding in onCreateView scales it by 100 for
     * the spinner, so 0.25 shows as 25.
     */
    private Property<Double> _bufferPercentage = new Property<>(0.0);
    /**
     * Set when playback ends with CONTENT_UNAVAILABLE for a message that has a creator, and
     * cleared when the next intent starts; while set, stop() still reaches the player although
     * isPlaying is false.
     */
    private boolean _interrupted;
    public GLTextureView _textureView;
    private PlayerRenderer _renderer;
    private View _root;
    /**
     * Intent that is loaded or waiting for the surface; onPlaybackComplete clears it, and
     * queuePlaybackIntent only fills it while it is null.
     */
    private PlaybackIntent _currentPlaybackIntent;
    /**
     * Holds just one request: queuing twice while an intent is current keeps only the later one.
     */
    private PlaybackIntent _pendingPlaybackIntent;
    /**
     * Kept so it can be handed to the player built in onCreateView.
     */
    private VideoPlayerProgressIntf _progress;
    private ViewObservable _viewObservable;
    private AudioEffect _audioEffect = AudioEffect.NONE;

    public Video _video;
    VideoPlayerIntf _player;
    /**
     * Set once on the first surface change; from then on, newly queued intents start at once
     * instead of waiting for the renderer.
     */
    boolean _surfaceReady;

    /**
     * Message of the current intent; it becomes null for file and archive playback, whose intents
     * carry no message.
     */
    public final Property<Message> message = new Property<>(null);
    /**
     * Also set true after a preload, so a later play of the same message resumes the player
     * instead of queuing a new intent.
     */
    public final Property<Boolean> isPlaying = new Property<>(false);
    public final Property<Boolean> stalled = new Property<>(false);
    /**
     * Reset to 0 when each intent starts, and written back to the message when playback completes.
     */
    public final Property<Float> lastPlayLocation = new Property<>(0.0f);
    public final Property<Float> lastRecordedDuration = new Property<>(0.0f);

    /**
     * Playback transitions reported to the listener; the video passed can be null for archive
     * playback, whose intent sets no video.
     */
    public static interface OnPlayerTransitionsListener {
        public void onPlaybackStarted(Video video);

        public void onPlaybackFailed(Video video, Status status);

        public void onPlaybackStopped(Video video);

        public void onPlaybackBuffered(Video video);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation; onCreateView applies it to the newly created player.
        _audioEffect = AudioEffect.NONE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is reused when the view is created again, but the views, renderer and
        // player below are looked up or built anew each time.
        if (_root == null) {
            _root = inflater.inflate(R.layout.player_fragment, container, false);
        }

        _viewObservable = new ViewObservable(_root);
        _textureView = (GLTextureView)_root.findViewById(R.id.player_fragment_texture_view);

        _bufferingLayout = _root.findViewById(R.id.player_fragment_buffering_overlay);
        _bufferingSpinner = (SmileyProgressView) _root.findViewById(R.id.player_fragment_buffering_spinner);
        // The overlay is optional in the layout; when it exists, the spinner and text view inside
        // it are used without their own null checks.
        if (_bufferingLayout != null) {
            _bufferingSpinner.setSmileEnabled(false);
            _bufferingSpinner.setStartDelay(0);
            _bufferingSpinner.setIndeterminateStartDelay(3000);
            _bufferingSpinner.configure(_bufferingSpinner);
            _bufferingSpinner.setVisibility(View.GONE);
        }
        _bufferingTextView = (TextView)_root.findViewById(R.id.player_fragment_buffering_text_view);            

        // Renderer surface events may arrive off the UI thread, so the overrides post their work
        // to it before touching fragment state.
        _renderer = new PlayerRenderer(_textureView) {
            @Override
            public void onSurfaceCreated() {
            }

            @Override
            public void onSurfaceChanged() {
                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first surface change starts playback; later changes, such as a
                        // resize, leave the current playback alone.
                        if (!_surfaceReady) {
                            // Kick off playback as soon as we have the view and the renderer
                            _surfaceReady = true;
                            startNextPlaybackIntent();
                        }
                    }
                });
            }

            @Override
            public void onSurfaceDestroyed() {
                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the player when the surface goes away; a new surface does not
                        // restart playback, since _surfaceReady is already true.
                        if (_player != null) {
                            _player.stop();
                        }
                    }
                });
            }
        };

        // A new player is created for every view creation, bound to this renderer, and its events
        // are routed through PlayerCallbacks.
        _player = VideoPlayerIntf.create(_renderer, new PlayerCallbacks());

        _player.setAudioEffect(_audioEffect);

        _viewObservable.bind(_bufferPercentage, new Action1<Double>() {
            @Override
            public void call(Double percentage) {
                _bufferingSpinner.setProgress((int)(100.0 * percentage));
            }
        });

        // A progress listener set before the view existed is applied here; one set later takes
        // effect only at the next view creation.
        if (_progress != null) {
            _player.setProgressIntf(_progress);
        }

        return _root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later public calls check _player for null, so they do nothing once the fragment is
        // detached.
        _player = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_textureView != null) {
            _textureView.onResume();
        }

        // Redraws the last frame so the view is not blank after a resume.
        _renderer.renderLast();
    }

    @Override
    public void onPause() {
        if (_textureView != null) {
            _textureView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onHidden() {
        // Only an active playback is stopped; the overlay is hidden in every case.
        if (isPlaying.get()) {
            _player.stop();
        }

        if (_bufferingLayout != null) {
            _bufferingLayout.setVisibility(View.GONE);
            _bufferingSpinner.hide();
        }
        super.onHidden();
    }

    public void play(Message message) {
        DevUtils.AssertMainThread();

        // A null message is logged with a stack trace and otherwise ignored.
        if (message == null) {
            Log.error("Playback for null message", new Throwable("null message"));
        } else if (message == this.message.get() && isPlaying.get()) {
            _player.play();
        } else {
            queuePlaybackIntent(createPlaybackIntent(message, true));
        }
    }

    public void preload(Message message) {
        DevUtils.AssertMainThread();

        if (message == null) {
            Log.error("Preload for null message", new Throwable("null message"));
        } else {
            // Queues an intent that loads the message but does not start it.
            queuePlaybackIntent(createPlaybackIntent(message, false));
        }
    }

    public void preload(File file, Video video) {
        DevUtils.AssertMainThread();

        // The intent has a file name and no request or message, so startNextPlaybackIntent loads
        // it with setFile and the message property becomes null.
        PlaybackIntent intent = new PlaybackIntent();
        intent.video = video;
        intent.fileName = file.getAbsolutePath();
        intent.startPlayback = false;
        queuePlaybackIntent(intent);
    }
    public void play(File file, Video video) {
        DevUtils.AssertMainThread();

        // Resumes only when the very same Video object is current and active; otherwise the file
        // is queued to play.
        if (video == _video && isPlaying.get()) {
            _player.play();
        } else {
            PlaybackIntent intent = new PlaybackIntent();
            intent.video = video;
            intent.fileName = file.getAbsolutePath();
            intent.startPlayback = true;
            queuePlaybackIntent(intent);
        }
    }

    public void play(ArchiveMessage message) {
        DevUtils.AssertMainThread();

        String videoId = message.getVideoID();
        String filePath = FileUtils.getPathForArchivedMessage(videoId);
        // Streams the archived video into its archive path; with no message or video on the
        // intent, the listener later receives a null video.
        DownloadRequest request = new DownloadRequest(videoId, null, filePath, message.getVideoUrl(), false);
        PlaybackIntent intent = new PlaybackIntent();
        intent.request = request;
        intent.needsDownload = true;
        intent.startPlayback = true;
        queuePlaybackIntent(intent);
    }

    /**
     * Restarts the loaded item and reports a start to the listener, even if playback was paused.
     */
    public void playFromBeginning() {
        DevUtils.AssertMainThread();

        if (null != _player) {
            _player.playFromBeginning();
            isPlaying.set(true);
            if (_listener != null) {
                _listener.onPlaybackStarted(_video);
            }
        }
    }

    public void pause() {
        DevUtils.AssertMainThread();

        if (null != _player && isPlaying.get()) {
            _player.pause();
        }
    }

    public void stop() {
        DevUtils.AssertMainThread();

        // Also stops when interrupted, because an interrupted playback has already set isPlaying
        // to false.
        if (null != _player && (isPlaying.get() || _interrupted)) {
            _player.stop();
        }
    }

    public void fastForward(boolean doit) {
        DevUtils.AssertMainThread();

        if (null != _player) {
            _player.fastForward(doit);
        }
    }

    public void skipForward() {
        DevUtils.AssertMainThread();

        // Jump 10 seconds ahead, capped at the duration
        if ( _player != null ) {
            // For example, at position 55 in a 60-second video the target 65 is capped to 60.
            double skip = _player.getPosition() + 10.0;
            double duration = _player.getDuration();
            skip = Math.min(skip, duration);
            _player.setPosition(skip);
        }
    }

    public void rewind() {
        DevUtils.AssertMainThread();

        // Jump 5 seconds back, not before the start
        if ( _player != null ) {
            // For example, at position 3 the target -2 is raised to 0.
            double skip = _player.getPosition() - 5.0;
            skip = Math.max(skip, 0.0);
            _player.setPosition(skip);
        }
    }

    public double getPosition() {
        return _player.getPosition();
    }

    /**
     * Stored only; see onCreateView for when it reaches the player.
     */
    public void setProgressListener(VideoPlayerProgressIntf intf) {
        _progress = intf;
    }

    //
    // Playback Events
    //

    protected void onPlayStateChanged(VideoPlaybackState state) {
        // Unused, but subclasses can bind onto it
    }

    /**
     * Maps the player's stall state onto the overlay: hidden for NONE, a spinner without text for
     * BUFFERING, and a spinner with a still-uploading message for WAITING_FOR_CONTENT.
     */
    protected void onStallStateChanged(PlayerStallType stallType) {
        DevUtils.AssertMainThread();

        Log.info("onStallStateChanged " + stallType + " " + getVideoXID());
        stalled.set(stallType != PlayerStallType.NONE);

        switch ( stallType ) {
            case NONE:
                if ( _bufferingLayout != null ) {
                    _bufferingLayout.setVisibility(View.GONE);
                    _bufferingSpinner.hide();
                }
                break;

            case BUFFERING:
                if ( _bufferingLayout != null ) {
                    // INVISIBLE hides the text but keeps its space in the layout.
                    _bufferingTextView.setVisibility(View.INVISIBLE);
                    _bufferingSpinner.show();
                    _bufferingLayout.setVisibility(View.VISIBLE);
                }
                break;

            case WAITING_FOR_CONTENT:
                if (_bufferingLayout != null) {
                    Message message = this.message.get();
                    // The creator's short name is used when known; otherwise a text without a name
                    // is shown.
                    if (message != null && message.getCreator() != null) {
                        String name = message.getCreator().getShortName();
                        _bufferingTextView.setText(getString(R.string.player_fragment_still_uploading_with_name, name));
                    } else {
                        _bufferingTextView.setText(R.string.player_fragment_still_uploading_no_name);
                    }
                    _bufferingTextView.setVisibility(View.VISIBLE);
                    _bufferingSpinner.show();
                    _bufferingLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Called for each position update from the player; the value is narrowed from double to float.
     */
    protected void onPositionUpdated(float backing) {
        lastPlayLocation.set(backing);
    }

    protected void onDurationUpdated(float duration) {
        lastRecordedDuration.set(duration);
    }

    protected void onFastForwardStateChanged(boolean state) {
        // Unused, but subclasses can bind onto it
    }

    /**
     * Player finish callback. It clears the current intent and saves the last position to the
     * message. It then either reports the failure (dropping any pending intent), runs the pending
     * intent, or reports the stop, in that order of priority.
     */
    protected void onPlaybackComplete(Status status, boolean forceClearInterrupted) {
        DevUtils.AssertMainThread();
        Log.info("onPlaybackComplete " + getVideoXID() + " " + (status != null ? status.getMessage() : ""));

        if ( _video != null ) {
            _video.setPlayingFromFile(false);
        }
        isPlaying.set(false);
        // Kept so that showErrorDialog can read the failed intent's request or file path below.
        PlaybackIntent finishedIntent = _currentPlaybackIntent;
        _currentPlaybackIntent = null;

        Message message = this.message.get();

        if (message != null) {
            // Saves where playback stopped on the message before deciding how to report the end.
            message.setLastPlayLocation(lastPlayLocation.get());
            message.update();

            // The early return leaves the interrupted text on screen, does not notify the
            // listener, and leaves any pending intent queued.
            if (message.getCreator() != null && status != null &&
                status.getCode() == ErrorCode.CONTENT_UNAVAILABLE) {
                // show interrupted state
                _interrupted = true;
                message.setInterrupted(true);
                message.update();

                if (null != _bufferingLayout) {
                    String name = message.getCreator().getShortName();
                    _bufferingTextView.setText(getString(R.string.player_fragment_interrupted_with_name, name));
                    _bufferingSpinner.hide();
                    _bufferingLayout.setVisibility(View.VISIBLE);
                }
                return;
            }
            // The player asks for the interrupted flag to be cleared, for example when content
            // became available again.
            if (forceClearInterrupted) {
                message.setInterrupted(false);
                message.update();
            }
        }

        if ( _bufferingLayout != null ) {
            _bufferingLayout.setVisibility(View.GONE);
            _bufferingSpinner.hide();
        }

        // If we have a pending playback intent, do it instead of telling the delegate about the stop
        if (status != null) {
            // Restored briefly because showErrorDialog reads the path from _currentPlaybackIntent.
            _currentPlaybackIntent = finishedIntent;
            showErrorDialog(new Exception(status.getMessage()));
            _currentPlaybackIntent = null;
            // The listener ends the playback screen on a failure, so a queued request is dropped
            // rather than left to start after some later playback.
            _pendingPlaybackIntent = null;

            if (_listener != null) {
                _listener.onPlaybackFailed(_video, status);
            }
        } else if (_pendingPlaybackIntent != null) {
            // _currentPlaybackIntent is null here, so the pending intent becomes current and
            // starts at once if the surface is ready.
            queuePlaybackIntent(_pendingPlaybackIntent);
            _pendingPlaybackIntent = null;
        } else {
            if (_listener != null) {
                _listener.onPlaybackStopped(_video);
            }
        }
    }

    //
    // Implementation
    //

    private PlaybackIntent createPlaybackIntent(Message message, boolean startPlayback) {
        DevUtils.AssertMainThread();

        // Any download state other than COMPLETE, partial ones included, makes the player fetch
        // the video while playing.
        boolean needsDownload = message.getVideo().getVideoDownloadState() != Video.VideoDownloadState.COMPLETE;
        PlaybackIntent intent = new PlaybackIntent();
        intent.request = message.createMP4DownloadRequest();
        intent.message = message;
        intent.video = message.getVideo();
        intent.needsDownload = needsDownload;
        intent.startPlayback = startPlayback;

        return intent;
    }

    private void queuePlaybackIntent(PlaybackIntent intent) {
        DevUtils.AssertMainThread();

        // With nothing current, the intent takes over directly; otherwise it waits as pending
        // until the finish callback of the current one.
        if (_currentPlaybackIntent == null) {
            _currentPlaybackIntent = intent;
            // Will start playback once the surface exists and view loads
            if (_surfaceReady) {
                startNextPlaybackIntent();
            }
        } else {
            _pendingPlaybackIntent = intent;
            // Will clear the current playback intent and call startNextPlaybackIntent after stop
            stop();
        }
    }

    protected void startNextPlaybackIntent() {
        DevUtils.AssertMainThread();

        // Without a player or an intent this does nothing, and the intent stays current until a
        // later call.
        if (_player != null && _currentPlaybackIntent != null) {

            // Set the current playing message and video
            message.set(_currentPlaybackIntent.message);
            _video = _currentPlaybackIntent.video;
            // Position starts from zero for each intent, so a stale value from the previous item
            // is not saved onto the new message.
            lastPlayLocation.set(0f);

            _interrupted = false;

            // Get the data to display
            DownloadRequest request = _currentPlaybackIntent.request;
            String filename = _currentPlaybackIntent.fileName;

            // Play the item
            if (request != null) {
                if (_video != null) {
                    _video.setPlayingFromFile(true);
                }
                Message message = _currentPlaybackIntent.message;
                if (message != null) {
                    Conversation conversation = message.getConversation();
                    // The player gets no message when the message has no conversation or belongs
                    // to a test-bot conversation.
                    if (conversation == null || conversation.isTestBot()) {
                        message = null;
                    }
                }
                _player.setTransmission(request, message, _currentPlaybackIntent.needsDownload);
            } else if (filename != null) {
                _player.setFile(filename);
            } else {
                // Returning here leaves the intent current and isPlaying false.
                Log.warn("Player starting with no filename or request");
                return;
            }

            // Only a starting playback is reported to the listener; a preload loads the item and
            // hides the overlay without notifying it.
            if (_currentPlaybackIntent.startPlayback) {
                _player.play();
                isPlaying.set(true);
                if (_listener != null) {
                    _listener.onPlaybackStarted(_video);
                }
            } else {
                if ( _bufferingLayout != null ) {
                    _bufferingLayout.setVisibility(View.GONE);
                    _bufferingSpinner.hide();
                }
                _player.preload();
                isPlaying.set(true);
            }
        }
    }

    private void showErrorDialog(Throwable t) {
        DevUtils.AssertMainThread();

        // The analytics event and the log entry below are recorded even when no dialog can be
        // shown.
        Analytics.getInstance().videoPlayError(t.getMessage());

        DownloadRequest request = null;
        String filename = null;
        if (_currentPlaybackIntent != null) {
            request = _currentPlaybackIntent.request;
            filename = _currentPlaybackIntent.fileName;
        }
        String url = request != null ? request.getUrl() : null;
        // For file playback the path is the file name and the URL stays null.
        String path = request != null ? request.getPath() : filename;

        // Report error
        String debugDetail = "\ninternet " + ConnectionManager.hasInternetConnection() +
                             "\nrunning: " + ActivityUtils.listRunningApps() +
                             "\npath: " +  path +
                             "\nurl: " + url;
        Log.error(getVideoXID() + ": failed to play " + debugDetail, t);

        // Without an activity, or while hidden, the error is only logged.
        if (getActivity() == null || isHidden()) {
            return;
        }

        // Tell the user
        String error = getString(R.string.player_fragment_play_error_msg);
        DialogBuilder.showReportErrorAlert(new VideoPlayError(getVideoXID() + " - " + error, t),
                getString(R.string.player_fragment_playback_error_title),
                error,
                null,
                null,
                null);
    }

    /**
     * Empty string when no video is set, so log lines stay readable.
     */
    private String getVideoXID() {
        return _video != null ? _video.getXID() : "";
    }

    //
    // VideoPlayer Callbacks
    //

    protected void videoPlayerBuffered() {
        // Runs when the player reports that buffering is complete.
        DevUtils.AssertMainThread();

        Log.info("onBufferingComplete " + getVideoXID());

        if (_listener != null) {
            _listener.onPlaybackBuffered(_video);
        }
    }

    /**
     * Forwards player events to the fragment's protected hooks without switching threads; several
     * hooks assert the main thread, so the player has to call these there.
     */
    private class PlayerCallbacks implements VideoPlayerCallbackIntf {
        @Override
        public void playerBufferingComplete() {
            videoPlayerBuffered();
        }

        @Override
        public void playerDidUpdateRecordedDuration(double duration) {
            onDurationUpdated((float)duration);
        }

        @Override
        public void playerDidUpdateBufferingProgress(double percentage) {
            // Setting the property updates the spinner through the binding made in onCreateView.
            _bufferPercentage.set(percentage);
        }

        @Override
        public void playerDidUpdatePosition(double backing) {
            onPositionUpdated((float)backing);
        }

        @Override
        public void playerPlayStateChanged(VideoPlaybackState playState) {
            onPlayStateChanged(playState);
        }

        @Override
        public void playerStallStateChanged(PlayerStallType stallType) {
            onStallStateChanged(stallType);
        }

        @Override
        public void playerFastForwardStateChanged(boolean fastForwarding) {
            onFastForwardStateChanged(fastForwarding);
        }

        @Override
        public void playerDidFinish(Status status, boolean forceClearInterrupted) {
            // Passes both the status (null on a normal end) and the clear flag on to
            // onPlaybackComplete.
            onPlaybackComplete(status, forceClearInterrupted);
        }
    }

    /**
     * One playback request: if request is set it takes precedence over fileName, and startPlayback
     * chooses between play and preload.
     */
    private static class PlaybackIntent {
        public boolean needsDownload;
        public boolean startPlayback;
        public Message message;
        public Video video;
        public DownloadRequest request;
        public String fileName;
    }
}
