/*
 * Builds the onboarding video screen: it inflates its layout, places the player fragment in a stub
 * container, and shows one of three control overlays (before, during or after playback) according
 * to the activity's configuration value. Each configuration value delivered through the observer
 * binding first cancels any pending auto-hide task, then fades or toggles the overlays and the
 * buttons inside the playback overlay. Two states that show playback controls schedule a timer
 * task that sets the configuration to PLAYBACK after a delay, and the PLAYBACK case fades the
 * controls out. Accessors expose the buttons and overlays so the activity can attach listeners,
 * while setPlaybackProgress, pulseButton and the fade helpers update views as playback and taps
 * happen.
 */
package co.prisator.common.marcopolo.ui.screens.onboardingPlayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ui.AnimationAdapter;
import co.prisator.common.ui.screens.player.PlayerFragment;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import rx.functions.Action1;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnboardingPlayerActivityView extends RelativeLayout{
    private final static Logger Log = LoggerFactory.getLogger(OnboardingPlayerActivityView.class);

    /**
     * Created in the constructor and holds the configuration binding made there; callers reach it
     * through getViewObservable.
     */
    private ViewObservable _observer;
    private final View _playbackStub;
    private final View _prePlaybackSkip;
    private final View _prePlaybackPlay;
    final View _playbackProgress;
    /**
     * Left and right spacers in a LinearLayout; setPlaybackProgress sets their weights to the
     * played and remaining fractions, so together they draw the bar.
     */
    private final View _playbackProgressLeftWeight;
    private final View _playbackProgressRightWeight;
    private final TextView _playbackProgressRemaining;
    private final TextView _playbackProgressCurrent;
    final View _playbackPause;
    final View _playbackSkip;
    final View _pausedPlay;
    private final View _postPlaybackReplay;
    private final View _postPlaybackContinue;

    final View _prePlaybackControlOverlay;
    final View _playbackControlOverlay;
    final View _postPlaybackControlOverlay;

    OnboardingPlayerActivity _activity;
    /**
     * The pending task that switches to PLAYBACK, kept so the next configuration change can cancel
     * it before it fires.
     */
    TimerTask _fadeControlsOut;
    /**
     * A Timer runs all its tasks on one background thread, so every auto-hide task runs off the UI
     * thread.
     */
    final Timer _fadeControlsTimer;

    public OnboardingPlayerActivityView(Context context, OnboardingPlayerActivity activity, PlayerFragment playerFrag) {
        super(context);
        _activity = activity;

        final LayoutInflater layoutInflater =
                ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        layoutInflater.inflate( R.layout.onboarding_player_activity_view, this, true );

        _observer = new ViewObservable(this);

        // Pairs the stub container's id with the player fragment so the activity can place it
        // there; the stub view itself is returned later as the playing overlay.
        _activity.addFragments(new Pair<>(R.id.onboarding_player_activity_player_stub, playerFrag));
        _activity.showFragment(playerFrag);
        _playbackStub = findViewById(R.id.onboarding_player_activity_player_stub);

        _prePlaybackControlOverlay = findViewById(R.id.onboarding_player_activity_pre_playback_control_overlay);
        _prePlaybackSkip = findViewById(R.id.onboarding_player_activity_pre_playback_skip);
        _prePlaybackPlay = findViewById(R.id.onboarding_player_activity_pre_playback_play);

        _playbackControlOverlay = findViewById(R.id.onboarding_player_activity_playback_control_overlay);
        _playbackPause = findViewById(R.id.onboarding_player_activity_playback_pause);
        _playbackSkip = findViewById(R.id.onboarding_player_activity_playback_skip);
        _playbackProgress = findViewById(R.id.onboarding_player_activity_playback_progress);
        _playbackProgressLeftWeight = findViewById(R.id.onboarding_player_activity_playback_progress_bar_left_weight);
        _playbackProgressRightWeight = findViewById(R.id.onboarding_player_activity_playback_progress_bar_right_weight);
        _playbackProgressRemaining = (TextView) findViewById(R.id.onboarding_player_activity_playback_progress_remaining);
        _playbackProgressCurrent = (TextView) findViewById(R.id.onboarding_player_activity_playback_progress_current);
        _pausedPlay = findViewById(R.id.onboarding_player_activity_paused_play);

        _postPlaybackControlOverlay = findViewById(R.id.onboarding_player_activity_post_playback_control_overlay);
        _postPlaybackReplay = findViewById(R.id.onboarding_player_activity_post_playback_replay);
        _postPlaybackContinue = findViewById(R.id.onboarding_player_activity_post_playback_continue);


        // CONTROLS:::::
        _fadeControlsTimer = new Timer("Fade controls out");
        _observer.bind(_activity.configuration, new Action1<OnboardingPlayerActivity.Configuration>() {
            @Override
            public void call(OnboardingPlayerActivity.Configuration configuration) {
                // Stops any running fade on the playback overlay and cancels the pending
                // auto-hide, so a timer from an earlier state cannot force PLAYBACK after the
                // state has moved on, for example after a pause.
                _playbackControlOverlay.clearAnimation();
                if (_fadeControlsOut != null) {
                    _fadeControlsOut.cancel();
                }
                switch (configuration) {
                    case PRE_PLAYBACK:
                        // Progress 0 of 0 sets the labels to 0:00 and -0:00 and leaves the bar
                        // weights as they were, because duration 0 skips the weight update.
                        setPlaybackProgress(0, 0);
                        _prePlaybackControlOverlay.setVisibility(VISIBLE);
                        _playbackControlOverlay.setVisibility(GONE);
                        _postPlaybackControlOverlay.setVisibility(GONE);
                        break;
                    // Shows only the progress row, with no buttons, and hides the controls again
                    // after 1.7 seconds.
                    case INITIAL_PLAYBACK_WITH_PROGRESS:
                        fadeOut(_prePlaybackControlOverlay);
                        fadeIn(_playbackControlOverlay);
                        _playbackProgress.setVisibility(VISIBLE);
                        _playbackPause.setVisibility(GONE);
                        _playbackSkip.setVisibility(GONE);
                        _pausedPlay.setVisibility(GONE);
                        fadeOut(_postPlaybackControlOverlay);

                        // Runs on the timer thread; it asks for PLAYBACK, whose case below fades
                        // the playback overlay out.
                        _fadeControlsOut = new TimerTask() {
                            @Override
                            public void run() {
                                _activity.configuration.set(OnboardingPlayerActivity.Configuration.PLAYBACK);
                            }
                        };

                        _fadeControlsTimer.schedule(_fadeControlsOut, 1700);
                        break;
                    // fadeOut ignores overlays that are already hidden, so reaching PLAYBACK again
                    // changes nothing visible.
                    case PLAYBACK:
                        fadeOut(_prePlaybackControlOverlay);
                        fadeOut(_playbackControlOverlay);
                        _postPlaybackControlOverlay.setVisibility(GONE);
                        break;
                    // Full controls stay for 3 seconds unless a new configuration arrives first
                    // and cancels this task at the top of the callback.
                    case PLAYBACK_WITH_CONTROLS:
                        _prePlaybackControlOverlay.setVisibility(GONE);
                        _postPlaybackControlOverlay.setVisibility(GONE);

                        fadeIn(_playbackControlOverlay);

                        _fadeControlsOut = new TimerTask() {
                            @Override
                            public void run() {
                                _activity.configuration.set(OnboardingPlayerActivity.Configuration.PLAYBACK);
                            }
                        };

                        _fadeControlsTimer.schedule(_fadeControlsOut, 3000);

                        _playbackProgress.setVisibility(VISIBLE);
                        _playbackPause.setVisibility(VISIBLE);
                        _playbackSkip.setVisibility(VISIBLE);
                        _pausedPlay.setVisibility(GONE);
                        break;
                    // Shows play and skip without the progress row and schedules no auto-hide, so
                    // these controls stay until the configuration changes.
                    case PLAYBACK_PAUSED:
                        _prePlaybackControlOverlay.setVisibility(GONE);
                        _postPlaybackControlOverlay.setVisibility(GONE);
                        _playbackControlOverlay.setVisibility(VISIBLE);

                        _playbackProgress.setVisibility(GONE);
                        _playbackSkip.setVisibility(VISIBLE);
                        _pausedPlay.setVisibility(VISIBLE);
                        _playbackPause.setVisibility(GONE);
                        break;
                    case POST_PLAYBACK:
                        setPlaybackProgress(0, 0);
                        _prePlaybackControlOverlay.setVisibility(GONE);
                        _playbackControlOverlay.setVisibility(GONE);
                        fadeIn(_postPlaybackControlOverlay);
                        break;
                }
            }
        });
        // END::::: CONTROLS
    }

    public ViewObservable getViewObservable() {
        return _observer;
    }

    public View getPrePlaybackControlOverlay() { return _prePlaybackControlOverlay; }

    public View getPlaybackControlOverlay() { return _playbackControlOverlay; }

    public View getPostPlaybackControlOverlay() { return _postPlaybackControlOverlay; }

    /**
     * Returns the stub container that holds the player fragment.
     */
    public View getPlayingOverlay() { return _playbackStub; }

    public View getPrePlaybackSkip() {
        return _prePlaybackSkip;
    }

    public View getPrePlaybackPlay() {
        return _prePlaybackPlay;
    }

    public View getPlaybackPause() {
        return _playbackPause;
    }

    public View getPlaybackSkip() {
        return _playbackSkip;
    }

    public View getPausedPlay() {
        return _pausedPlay;
    }

    public View getPostPlaybackReplay() {
        return _postPlaybackReplay;
    }

    public View getPostPlaybackContinue() {
        return _postPlaybackContinue;
    }


    /**
     * Example: progress 75 and duration 300 give "1:15" and "-3:45", with weights 0.25 and 0.75.
     * When duration is 0 the labels are still written, but the weights are skipped so nothing
     * divides by zero.
     */
    public void setPlaybackProgress(double progress, double duration) {
        _playbackProgressCurrent.setText(asMinSec(progress));
        _playbackProgressRemaining.setText("-" + asMinSec(duration - progress));

        if (duration != 0) {
            setWeight(_playbackProgressLeftWeight, (float) (progress / duration));
            setWeight(_playbackProgressRightWeight, (float) (1 - (progress / duration)));
        }
    }

    public void pulseButton(final View view, AnimationAdapter handler) {
        // Passing false lets each scale keep its own interpolator, so the shrink decelerates and
        // the regrowth accelerates.
        AnimationSet pulse = new AnimationSet(false);
        // Scales to 80% around the view's centre; pulseIn below, applied on top of it, brings the view back to full size.
        ScaleAnimation pulseOut = new ScaleAnimation(1, .8f, 1, .8f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        pulseOut.setInterpolator(new DecelerateInterpolator());
        pulseOut.setDuration(150);
        pulseOut.setFillAfter(true);
        pulse.addAnimation(pulseOut);

        // Growing by 1/0.8 = 1.25 undoes the shrink, because 0.8 × 1.25 = 1; the handler receives
        // the events of the whole 300 ms set.
        ScaleAnimation pulseIn = new ScaleAnimation(1, 1 / .8f, 1, 1 / .8f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        pulseIn.setInterpolator(new AccelerateInterpolator());
        pulseIn.setDuration(150);
        // Starts as pulseOut ends, so the two scales run one after the other instead of at once.
        pulseIn.setStartOffset(150);
        pulseOut.setFillAfter(true);
        pulse.addAnimation(pulseIn);

        pulse.setAnimationListener(handler);

        view.startAnimation(pulse);
    }

    /**
     * The view's parent must be a LinearLayout or the cast fails; setting the params again makes
     * the layout recompute the split.
     */
    private void setWeight(View view, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    /**
     * Truncates to whole seconds, e.g. 125.9 becomes 125 and is shown as "2:05"; Locale.ENGLISH
     * keeps ASCII digits whatever the device locale.
     */
    private String asMinSec(double val) {
        int min = ((int) val) / 60;
        int sec = ((int) val) % 60;

        return String.format(Locale.ENGLISH, "%d:%02d", min, sec);
    }

    /**
     * isShown also checks ancestors, so a view that is visible under a hidden parent is still set
     * VISIBLE and animated; it is set VISIBLE before the animation so the fade can be drawn.
     */
    final void fadeIn(final View view) {
        if(!view.isShown()) {
            view.setVisibility(VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
            fadeIn.setDuration(200);
            view.startAnimation(fadeIn);
        }
    }

    /**
     * An AlphaAnimation only changes how the view is drawn, so the listener sets GONE when it
     * ends; without that the view would come back at full alpha, and views not shown are left
     * untouched.
     */
    final void fadeOut(final View view) {
        if (view.isShown()) {
            final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(200);
            fadeOut.setAnimationListener(new AnimationAdapter() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(GONE);
                }
            });
            view.startAnimation(fadeOut);
        }
    }
}
