/*
 * Records a short profile video, lets the user review it, and returns the video's XID, or null if
 * the user skips. Recorder and player fragments are created in onCreate and handed, together with
 * this activity, to VideoProfileActivityView, whose listeners call back into the recording and
 * navigation methods. The configuration property moves from PREVIEW to RECORDING when the recorder
 * reports a start and to REVIEW when it reports a stop. A failure or a back press returns it to
 * PREVIEW. Each change is followed by invalidateOptionsMenu, so the menu and the back button
 * follow the state. Next saves the XID to preferences and finishes, and Skip deletes any recording
 * and finishes.
 */
package co.prisator.common.marcopolo.ui.screens.videoProfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.prisator.common.Property;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.marcopolo.ui.screens.base.OnboardingManager;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.ui.screens.player.PlayerFragment;
import co.prisator.common.ui.screens.recorder.RecorderFragment;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.filters.NaturalVideoFilterGraph;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoProfileActivity extends BaseNotificationActionBarActivity
        implements PlayerFragment.OnPlayerTransitionsListener,
                   RecorderFragment.OnRecorderTransitionsListener {
    static final Logger Log = LoggerFactory.getLogger(VideoProfileActivity.class);

    /**
     * Limits the recorder to a single natural filter graph, labelled with the two strings from
     * resources.
     */
    public static class VideoProfileRecorderFragment extends RecorderFragment {
        @Override
        protected VideoFilterGraph[] createFilterGraphs(final Context context) {
            return new VideoFilterGraph[]{
                new NaturalVideoFilterGraph(context.getString(R.string.camera_preview_filter_natural),
                                            context.getString(R.string.camera_preview_filter_natural_en))
            };
        }
    }

    /**
     * NONE holds only until the end of onCreate, which sets PREVIEW.
     */
    enum Configuration {
        NONE,
        PREVIEW, // Camera preview, nothing recorded yet.
        RECORDING, // The capture is in progress.
        REVIEW, // Capture is done; the recorded video can be played back.
    }

    /**
     * Read by onPrepareOptionsMenu and onBackPressed to choose the menu items and the back
     * behaviour.
     */
    final Property<Configuration> configuration = new Property<Configuration>(Configuration.NONE);
    /**
     * Set from the recorded and remaining microseconds on each onRecordingUpdateTime call.
     */
    final Property<Pair<Long, Long>> recordTime = new Property<Pair<Long, Long>>(null); // null until the recording first starts.
    /**
     * False from the moment a start or stop is requested until the recorder reports started,
     * failed or stopped.
     */
    final Property<Boolean> recorderReady = new Property<Boolean>(true);
    /**
     * Follows the player callbacks, and handleNext stops the player only while this is true.
     */
    final Property<Boolean> playing = new Property<Boolean>(false);

    OnboardingManager _onboardingManager;
    /**
     * The video being recorded or reviewed. It is set once Video.createEmpty completes and is
     * deleted and cleared by cleanupRecordedVideo.
     */
    Video _recorded;
    PlayerFragment _player;
    RecorderFragment _recorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MPCommonAnalytics.getInstance().videoProfileShow();
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        ActivityUtils.setBackVisible(this, false);

        _recorder = new VideoProfileRecorderFragment();
        // Flash and camera-flip controls are hidden on this screen.
        _recorder.shouldDisplayFlash(false);
        _recorder.shouldDisplayFlip(false);
        _recorder.setFilterToastEnabled(false);

        _player = new PlayerFragment();

        final VideoProfileActivityView view = new VideoProfileActivityView(this, this, _recorder, _player);
        setContentView(view);

        _onboardingManager = new OnboardingManager(this, view);

        if (getIntent().hasExtra("TITLE")) {
            view.setTitleOverride(getIntent().getStringExtra("TITLE"));
        }

        // The extra holds a user id, and -1 never reaches the query because hasExtra is checked
        // first. The lookup is asynchronous, and the view is updated on the main thread when it
        // completes.
        if (getIntent().hasExtra("INDIVIDUAL_USER")) {
            User.queryById(getIntent().getIntExtra("INDIVIDUAL_USER", -1))
                    .completeOnMain(new TaskResult<User>() {
                        @Override
                        public void onResult(User result) {
                            view.setForSingleUserMessage(result);
                        }
                    });
        }

        // The onboarding hint is hidden before any start or stop so it does not stay on screen
        // during capture.
        view.setOnRecordClickListener(new VideoProfileActivityView.OnRecordClickListener() {
            @Override
            public void onRecordClicked() {
                _onboardingManager.hide();
                startRecording();
            }

            @Override
            public void onStopClicked() {
                _onboardingManager.hide();
                stopRecording();
            }
        });

        // A long press on record shows a "release to record" hint above the button, and returning
        // true marks the long press as handled.
        view.setRecordLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                _onboardingManager.show(OnboardingManager.Location.ABOVE_RECORD,
                                        R.string.release_to_record);
                return true;
            }
        });

        view.setOnNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleNext();
            }
        });

        view.setOnPlaybackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                _player.playFromBeginning();
            }
        });

        // Set last, after every listener is wired, so the first state is entered with the view
        // fully set up.
        configuration.set(Configuration.PREVIEW);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragments are shown only between resume and pause.
        showFragments(_player, _recorder);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideFragments(_player, _recorder);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu is rebuilt from scratch on every call. For example, REVIEW shows Next and the
        // back button, RECORDING hides Next and Skip, and PREVIEW or NONE shows only Skip.
        menu.clear();
        getMenuInflater().inflate(R.menu.video_profile, menu);

        if (configuration.get() == Configuration.REVIEW) {
            menu.findItem(R.id.video_profile_menu_next).setVisible(true);
            menu.findItem(R.id.video_profile_menu_skip).setVisible(false);
            ActivityUtils.setBackVisible(this, true);
        } else if (configuration.get() == Configuration.RECORDING) {
            menu.findItem(R.id.video_profile_menu_next).setVisible(false);
            menu.findItem(R.id.video_profile_menu_skip).setVisible(false);
            ActivityUtils.setBackVisible(this, false);
        } else {
            menu.findItem(R.id.video_profile_menu_next).setVisible(false);
            menu.findItem(R.id.video_profile_menu_skip).setVisible(true);
            ActivityUtils.setBackVisible(this, false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.video_profile_menu_next) {
            handleNext();
        } else if (id == R.id.video_profile_menu_skip) {
            handleSkip();
        } else if (id == android.R.id.home) {
            if ((getSupportActionBar().getDisplayOptions() & 2)
                != 0) {
                onBackPressed();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // In PREVIEW, back acts as Skip and finishes with a null result. In RECORDING or REVIEW it
        // discards the video and returns to PREVIEW. NONE has no case, so back is ignored there.
        switch (configuration.get()) {
            case PREVIEW:
                handleSkip();
                break;
            case RECORDING:
                // If onRecordingStopped arrives after the PREVIEW state is set below, its
                // RECORDING check fails and no review begins.
                _recorder.stop();
                // Fall through, now that the recorder is stopped...
            case REVIEW:
                cleanupRecordedVideo();
                configuration.set(Configuration.PREVIEW);
                invalidateOptionsMenu();
                break;
        }
    }

    @Override
    public void onRecordingStarted(final Video video) {
        MPCommonAnalytics.getInstance().videoProfileRecordStart();
        configuration.set(Configuration.RECORDING);
        recorderReady.set(true);
        invalidateOptionsMenu();
    }

    /**
     * The partial video is deleted and the screen returns to preview so the user can record again.
     */
    @Override
    public void onRecordingFailed(final Video video) {
        MPCommonAnalytics.getInstance().videoProfileRecordError();
        cleanupRecordedVideo();
        recorderReady.set(true);
        configuration.set(Configuration.PREVIEW);
        invalidateOptionsMenu();
    }

    @Override
    public void onRecordingStopped(final Video recorded) {
        MPCommonAnalytics.getInstance().videoProfileRecordDone();
        recorderReady.set(true);
        // Only a stop during RECORDING moves to REVIEW. A stop after a back press finds PREVIEW
        // and only records analytics and restores recorderReady.
        if (configuration.get() == Configuration.RECORDING) {
            configuration.set(Configuration.REVIEW);
            // Message.createMessage is waited on with get(), so it runs in a background task. The
            // message wraps the recorded video with the current user as sender.
            new Task<Message>("setup player") {
                @Override
                public Message access() {
                    return Message.createMessage(
                            null,
                            User.currentUser(),
                            recorded,
                            Message.HiddenState.NOT_HIDDEN
                    ).get();
                }
            }.submit()
                    .completeOnMain(new TaskResult<Message>() {
                        @Override
                        public void onResult(Message result) {
                            // Configuration is already REVIEW here, so the rebuilt menu shows Next
                            // once the message exists for the player.
                            invalidateOptionsMenu();

                            _player.preload(result);
                        }
                    });
        }
    }

    @Override
    public void onPlaybackBuffered(final Video video) {

    }

    @Override
    public void onPlaybackStarted(final Video video) {
        MPCommonAnalytics.getInstance().videoProfilePlayback();
        playing.set(true);
    }

    @Override
    public void onPlaybackFailed(final Video video, Status status) {
        playing.set(false);
    }

    @Override
    public void onPlaybackStopped(final Video video) {
        playing.set(false);
    }

    void updateTitle(String aTitle) {
        getSupportActionBar().setTitle(aTitle);
    }

    /**
     * Needs a recorded video, since it reads _recorded without a check. Next is offered only in
     * REVIEW. The XID is saved under VIDEO_PROFILE_ID and also returned to the caller.
     */
    final void handleNext() {
        MPCommonAnalytics.getInstance().videoProfileSend();
        if (playing.get()) {
            _player.stop();
        }

        Preferences.getInstance().setString("VIDEO_PROFILE_ID", _recorded.getXID());

        finishAndReturn(_recorded.getXID());
    }

    /**
     * Deletes any recording before finishing, so a skipped profile leaves no video behind.
     */
    private void handleSkip() {
        MPCommonAnalytics.getInstance().videoProfileSkip();
        cleanupRecordedVideo();
        finishAndReturn(null);
    }

    /**
     * The player is always stopped. The video is deleted only if one exists, so calling this again
     * only stops the player.
     */
    private void cleanupRecordedVideo() {
        _player.stop();
        if (_recorded != null) {
            _recorded.delete();
            _recorded = null;
        }
    }


    /**
     * The empty video is created asynchronously. Once it exists, it is stored, marked with the
     * camera facing currently open, saved, and then handed to the recorder with a limit of 10000L.
     */
    final void startRecording() {
        recorderReady.set(false);
        Log.info("starting to record");

        Video.createEmpty().completeOnMain(new TaskResult<Video>() {
            @Override
            public void onResult(Video video) {
                Log.info("finished creating video");
                _recorded = video;
                video.setFrontCamera(CameraManager.getInstance().isFrontCameraOpen());
                video.update();

                _recorder.start(video, 10000L);
            }
        });
    }

    /**
     * The outcome arrives later through onRecordingStopped, which restores recorderReady.
     */
    final void stopRecording() {
        recorderReady.set(false);
        _recorder.stop();
    }

    @Override
    public void onRecordingUpdateTime(Video video, long timeRecordedUs, long timeLeftToRecordUs) {
        recordTime.set(new Pair<Long, Long>(timeRecordedUs, timeLeftToRecordUs));
    }

    /**
     * Reuses the launching intent as the result, with RECORDED_VIDEO set to the XID or null. The
     * result code is RESULT_OK even for a skip.
     */
    private void finishAndReturn(String value) {
        Intent intent = getIntent();
        intent.putExtra("RECORDED_VIDEO", value);
        setResult(RESULT_OK, intent);

        finish();
    }
}
