/*
 * Plays an onboarding video full screen and lets the user play, pause, replay, skip or continue,
 * then sends them either to the home screen or back to the caller with a result. onCreate wires
 * every control to a few methods that drive the PlayerFragment and write the shared configuration
 * property, which back presses and the player callbacks also read and write. On first run the
 * video is copied from a raw resource, registered as a local Video and its id cached in
 * preferences, so later launches only look it up by that id and preload it. Whether the video is
 * running is tracked separately in _playing, which togglePlayback flips.
 */
package co.prisator.common.marcopolo.ui.screens.onboardingPlayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;

import co.prisator.common.CommonApplication;
import co.prisator.common.Property;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPAppseeAnalytics;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Video;
import co.prisator.common.ui.AnimationAdapter;
import co.prisator.common.ui.screens.base.BaseActivityLoadIntent;
import co.prisator.common.ui.screens.player.PlayerFragment;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.io.File;

import rx.functions.Action1;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnboardingPlayerActivity extends BaseNotificationActionBarActivity implements PlayerFragment.OnPlayerTransitionsListener {
    private static final Logger Log = LoggerFactory.getLogger(OnboardingPlayerActivity.class);
    /**
     * Raw resource that loadOnboardingVideo copies to mechanics101.mp4 in the app files directory
     * before registering it as a Video.
     */
    private static final int VIDEO_RESOURCE = R.raw.mechanics101;
    /**
     * -1 when the start intent carried no conversation; goHome forwards the id only when it is not
     * -1.
     */
    private int _conversationID;
    private Location _location;
    /**
     * Set by playInitial, flipped by togglePlayback, cleared when playback stops or fails;
     * togglePlayback chooses pause or resume from it.
     */
    private boolean _playing;
    /**
     * Null until the lookup in playOnboardingVideo completes on the main thread; playInitial
     * returns early while it is null.
     */
    Video _video;

    OnboardingPlayerActivityView _view;
    PlayerFragment _player;

    /**
     * Starts at NONE, a state in which onBackPressed does nothing.
     */
    final Property<Configuration> configuration = new Property<>(Configuration.NONE);

    /**
     * True only when the EXISTING_USER preference is false and the mechanics101Video feature flag
     * is on.
     */
    public static boolean experienceEnabled() {
        return !Preferences.getInstance().getBoolean("EXISTING_USER") && FeatureManager.mechanics101Video.get();
    }

    /**
     * The location is stored by its enum name, not its toString label, because onCreate reads it
     * back with valueOf; the conversation may be null.
     */
    public static Intent buildStartIntent(final Activity starter, final Conversation conversation, final Location location) {
        Intent intent = new BaseActivityLoadIntent(starter, OnboardingPlayerActivity.class);
        intent.putExtra("LOCATION_EXTRA", location.name());
        if (conversation != null) {
            intent.putExtra("CONVERSATION_ID_EXTRA", conversation.getID());
        }
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String locationStr = getIntent().getStringExtra("LOCATION_EXTRA");
        // valueOf throws if the extra is absent or not a constant name, so the activity expects to
        // be started through buildStartIntent.
        _location = Location.valueOf(locationStr);
        _conversationID = getIntent().getIntExtra("CONVERSATION_ID_EXTRA", -1);

        // Reports the enum name, for example "LOGIN", not the "Signup" label from toString.
        MPCommonAnalytics.getInstance().obVideoShown(_location.name());
        MPAppseeAnalytics.track("OB VIDEO SHOWN");

        ActivityUtils.setActionBarVisible(this, false);

        _player = new PlayerFragment();
        _view = new OnboardingPlayerActivityView(this, this, _player);
        setContentView(_view);

        View.OnClickListener skipListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSkip();
            }
        };
        _view.getPrePlaybackSkip().setOnClickListener(skipListener);
        _view.getPlaybackSkip().setOnClickListener(skipListener);

        View.OnClickListener playListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MPCommonAnalytics.getInstance().obVideoStart();
                // Playback starts only when the pulse animation ends, so the button visibly reacts
                // before the player takes over.
                _view.pulseButton(_view.getPrePlaybackPlay(), new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        playInitial();
                    }
                });
            }
        };
        _view.getPrePlaybackControlOverlay().setOnClickListener(playListener);
        _view.getPrePlaybackPlay().setOnClickListener(playListener);

        // Unlike the pause and paused-play buttons, the overlay toggles at once with no pulse
        // animation.
        _view.getPlaybackControlOverlay().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        View.OnClickListener pauseListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _view.pulseButton(view, new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        togglePlayback();
                    }
                });
            }
        };
        _view.getPlaybackPause().setOnClickListener(pauseListener);
        _view.getPausedPlay().setOnClickListener(pauseListener);

        View.OnClickListener replayListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MPCommonAnalytics.getInstance().obVideoReplay();
                _view.pulseButton(_view.getPostPlaybackReplay(), new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        playInitial();
                    }
                });
            }
        };
        _view.getPostPlaybackReplay().setOnClickListener(replayListener);
        _view.getPostPlaybackControlOverlay().setOnClickListener(replayListener);

        // A tap during plain playback only reveals the controls; it does not pause.
        _view.getPlayingOverlay().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                configuration.set(Configuration.PLAYBACK_WITH_CONTROLS);
            }
        });

        _view.getPostPlaybackContinue().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MPCommonAnalytics.getInstance().obVideoComplete();
                MPAppseeAnalytics.track("OB VIDEO COMPLETE");
                goHome();
            }
        });

        // Each new pair of last play position and recorded duration updates the progress display,
        // with the position first and the duration second.
        _view.getViewObservable().bind(_player.lastPlayLocation.combine(_player.lastRecordedDuration), new Action1<Pair<Float, Float>>() {
            @Override
            public void call(final Pair<Float, Float> floats) {
                float position = floats.first;
                float duration = floats.second;
                OnboardingPlayerActivity.this._view.setPlaybackProgress(position, duration);
            }
        });

        // Null on first run, which triggers the copy-and-register path; otherwise the cached id is
        // looked up directly.
        String videoId = Preferences.getInstance().getString("MECHANICS_ONBOARDING_VIDEO_ID");
        if (videoId == null) {
            loadOnboardingVideo();
        } else {
            playOnboardingVideo(videoId);
        }

        // This is set after the load starts but before it finishes. So a play tap can come before
        // _video is assigned, and playInitial then does nothing.
        configuration.set(Configuration.PRE_PLAYBACK);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Applied in onResume so fullscreen is set again each time the activity returns to the
        // foreground.
        _view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen through handleSkip from the pre-playback, controls, paused and
        // post-playback states; during plain PLAYBACK it only shows the controls, and NONE and
        // INITIAL_PLAYBACK_WITH_PROGRESS ignore it.
        switch (configuration.get()) {
            case PRE_PLAYBACK:
            case PLAYBACK_WITH_CONTROLS:
            case PLAYBACK_PAUSED:
            case POST_PLAYBACK:
                handleSkip();
                break;
            case PLAYBACK:
                configuration.set(Configuration.PLAYBACK_WITH_CONTROLS);
                break;
            default:
                break;
        }
    }


    /**
     * Screen states written to the configuration property; playInitial moves to
     * INITIAL_PLAYBACK_WITH_PROGRESS, while a resume from pause goes to PLAYBACK.
     */
    enum Configuration {
        NONE,
        PRE_PLAYBACK,
        INITIAL_PLAYBACK_WITH_PROGRESS,
        PLAYBACK,
        PLAYBACK_WITH_CONTROLS,
        PLAYBACK_PAUSED,
        POST_PLAYBACK
    }

    @Override
    public void onPlaybackStarted(final Video video) {
    }

    @Override
    public void onPlaybackBuffered(final Video video) {
    }

    @Override
    public void onPlaybackStopped(final Video video) {
        _playing = false;
        // When goHome has already called finish, a stop caused by leaving does not switch the
        // finishing screen to POST_PLAYBACK.
        if (!isFinishing()) {
            configuration.set(Configuration.POST_PLAYBACK);
        }
    }

    @Override
    public void onPlaybackFailed(final Video video, final Status code) {
        // Failure goes to POST_PLAYBACK whether or not the activity is finishing, offering replay
        // and continue.
        configuration.set(Configuration.POST_PLAYBACK);
        _playing = false;
    }

    private void loadOnboardingVideo() {
        final File file = new File(CommonApplication.getEnvironment().getFilesDir(), "mechanics101.mp4");
        // The copy runs on the calling thread before the task is submitted; only the Video
        // creation runs in the background.
        FileUtils.copyRawResourceToFile(VIDEO_RESOURCE, file.getPath(), this);
        new Task<Video>() {
            @Override
            public Video access() {
                return Video.createLocalFromUrl(file.getPath(), null).get();
            }
        }.submit().completeOnMain(new TaskResult<Video>() {
            @Override
            public void onResult(final Video video) {
                // Caching the XID means later launches skip both the copy and the creation and go
                // straight to playOnboardingVideo.
                Preferences.getInstance().setString("MECHANICS_ONBOARDING_VIDEO_ID", video.getXID());
                playOnboardingVideo(video.getXID());
            }
        });
    }

    /**
     * The lookup by id runs in a background task; assigning _video and preloading happen on the
     * main thread once it completes.
     */
    final void playOnboardingVideo(final String videoId) {
        new Task<Video>() {
            @Override
            public Video access() {
                return Video.queryByXid(videoId).get();
            }
        }.submit().completeOnMain(new TaskResult<Video>() {
            @Override
            public void onResult(final Video video) {
                _video = video;

                _player.preload(new File(video.getMP4VideoURL()), video);
            }
        });
    }


    /**
     * Used for both the first play and replay, always restarting from the video file; a tap before
     * _video is loaded is silently ignored.
     */
    final void playInitial() {
        if (_video == null) {
            return;
        }
        _player.play(new File(_video.getMP4VideoURL()), _video);
        configuration.set(Configuration.INITIAL_PLAYBACK_WITH_PROGRESS);

        _playing = true;
    }

    final void togglePlayback() {
        if (_playing) {
            MPCommonAnalytics.getInstance().obVideoPause();
            _player.pause();
            configuration.set(Configuration.PLAYBACK_PAUSED);
        } else {
            // Resuming calls play with the same file and video rather than a separate resume call.
            _player.play(new File(_video.getMP4VideoURL()), _video);
            configuration.set(Configuration.PLAYBACK);
        }

        // Flipped after the branch so the branch sees the state from before the tap, for example
        // true leads to pause and then false.
        _playing = !_playing;
    }

    final void handleSkip() {
        // The position is read before goHome finishes the activity, so the logged skip point
        // reflects where playback was.
        MPCommonAnalytics.getInstance().obVideoSkip(_player.getPosition());
        MPAppseeAnalytics.track("OB VIDEO SKIP");
        goHome();
    }

    /**
     * From LOGIN a new home activity is started; from MENU or CONVERSATION the original intent is
     * returned with result code 1001, plus RESULT_OK_SHOW_CONVERSATION_ID when a conversation was
     * given. Either way the activity finishes.
     */
    final void goHome() {
        if (_location == Location.LOGIN) {
            startActivity(new Intent(this, getFlow().getHomeActivity()));
        } else {
            Intent intent = getIntent();
            if (_conversationID != -1) {
                intent.putExtra("RESULT_OK_SHOW_CONVERSATION_ID", this._conversationID);
            }
            setResult(1001, intent);
        }
        finish();
    }

    /**
     * toString returns a display label, for example LOGIN gives "Signup", while intents and
     * analytics in this activity use name().
     */
    public enum Location {
        LOGIN("Signup"),
        MENU("Menu"),
        CONVERSATION("Conversation");
        private final String _propertyValue;

        Location(final String propertyValue) {
            _propertyValue = propertyValue;
        }

        @Override
        public final String toString() {
            return _propertyValue;
        }
    }
}
