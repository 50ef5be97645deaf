/*
 * Builds the video profile screen from its layout and keeps it in step with the activity's state.
 * The constructor inflates the layout, gives the recorder and player fragments to the activity for
 * the two container ids, and forwards record button presses to listeners that can be set later.
 * Two bindings drive the display: the combined configuration and readiness pair goes into
 * applyConfiguration, and the record time goes into the countdown text. The activity's
 * configuration, recorderReady and recordTime are read in the constructor, so they must exist
 * before this view is built.
 */
package co.prisator.common.marcopolo.ui.screens.videoProfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.widgets.RecordButtonView;
import co.prisator.common.models.User;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ui.screens.player.PlayerFragment;
import co.prisator.common.ui.screens.recorder.RecorderFragment;

import java.util.Locale;

import rx.functions.Action1;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video profile screen: the recorder and player containers, the record button, the time left
 * while recording, and Next and replay while reviewing. Which of them show follows the activity's
 * configuration and recorderReady properties.
 */
public class VideoProfileActivityView extends FrameLayout {
    private static final Logger Log = LoggerFactory.getLogger(VideoProfileActivityView.class);

    /**
     * Told when the record button is pressed to start or to stop.
     */
    public interface OnRecordClickListener {
        /**
         * Called from the record button's onStart, and only while a listener is set.
         */
        void onRecordClicked();

        /**
         * Called from the record button's onStop, and only while a listener is set.
         */
        void onStopClicked();
    }

    /**
     * Owns the fragments and the title, and holds the observable state this view shows.
     */
    private final VideoProfileActivity _activity;
    private final View _recorder;
    private final View _player;
    private final RecordButtonView _recordButton;
    private final TextView _promptView;
    private final TextView _timeView;
    private final View _nextButton;
    private final View _replayButton;

    /**
     * Read at each press rather than captured when the button listener is made, so a listener set
     * after construction still gets presses. Null means presses reach no one.
     */
    OnRecordClickListener _recordClickListener;
    /**
     * While this is null, onStartLongPress returns false.
     */
    View.OnLongClickListener _recordLongClickListener;

    public VideoProfileActivityView(Context context, VideoProfileActivity activity, RecorderFragment recorderFragment, PlayerFragment playerFragment) {
        super(context);
        _activity = activity;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this view, so the lookups below and the onboarding prompt search the layout.
        inflater.inflate(R.layout.video_profile_activity_view, this, true);

        // These ids are also the fragment slots passed to addFragments below; this class only
        // changes their visibility.
        _recorder = findViewById(R.id.video_profile_stub_recorder);
        _player = findViewById(R.id.video_profile_stub_player);
        _recordButton = (RecordButtonView) findViewById(R.id.video_profile_record_button);
        _promptView = (TextView) findViewById(R.id.video_profile_prompt);
        _timeView = (TextView) findViewById(R.id.video_profile_time);
        _nextButton = findViewById(R.id.video_profile_next_button);
        _replayButton = findViewById(R.id.video_profile_replay_button);

        // Has to follow the inflate, because the container ids must exist before fragments are
        // added to them.
        _activity.addFragments(new Pair<>(R.id.video_profile_stub_recorder, recorderFragment),
                               new Pair<>(R.id.video_profile_stub_player, playerFragment));

        // setTitleOverride can replace this title later through the same activity call.
        _activity.updateTitle(context.getString(R.string.video_profile_title));

        _recordButton.setListener(new RecordButtonView.Listener() {
            @Override
            public boolean onStartLongPress(View view) {
                return _recordLongClickListener != null && _recordLongClickListener.onLongClick(view);
            }

            @Override
            public boolean onStart() {
                if (_recordClickListener != null) {
                    _recordClickListener.onRecordClicked();
                }
                // Returns true whether or not a listener is set.
                return true;
            }

            @Override
            public boolean onStop() {
                if (_recordClickListener != null) {
                    _recordClickListener.onStopClicked();
                }
                return true;
            }
        });

        ViewObservable viewObservable = new ViewObservable(this);
        // The start button is disabled while a start or stop is on its way to the recorder.
        viewObservable.bind(_activity.configuration.combine(_activity.recorderReady),
                            new Action1<Pair<VideoProfileActivity.Configuration, Boolean>>() {
            @Override
            public void call(Pair<VideoProfileActivity.Configuration, Boolean> configurationAndReady) {
                // first is the configuration and second is whether the recorder is ready, in the
                // order given to combine.
                applyConfiguration(configurationAndReady.first, configurationAndReady.second);
            }
        });
        viewObservable.bind(_activity.recordTime, new Action1<Pair<Long, Long>>() {
            @Override
            public void call(Pair<Long, Long> recordedAndLeft) {
                // Null means there is no recording time to show, so the text is cleared.
                if (recordedAndLeft == null) {
                    _timeView.setText("");
                } else {
                    // Microseconds left, shown as whole seconds, for example 6400000 as "0:06".
                    long secondsLeft = (recordedAndLeft.second + 999999L) / 1000000L;
                    // Rounding up means one microsecond left still shows "0:01", and zero shows
                    // "0:00". Minutes are not padded, so 125 seconds reads "2:05".
                    _timeView.setText(String.format(Locale.ENGLISH, "%d:%02d", secondsLeft / 60, secondsLeft % 60));
                }
            }
        });
    }

    /**
     * Each case sets every control, so the result does not depend on the previous configuration.
     */
    final void applyConfiguration(VideoProfileActivity.Configuration configuration, boolean recorderReady) {
        // NONE and PREVIEW share one layout: the recorder is visible, the prompt shows and the
        // record button can start.
        switch (configuration) {
            case NONE:
            case PREVIEW:
                _recorder.setVisibility(VISIBLE);
                _player.setVisibility(GONE);
                // Only these two cases read recorderReady; RECORDING and REVIEW set the button the
                // same way whatever its value.
                _recordButton.configuration.set(recorderReady ? RecordButtonView.Configuration.START : RecordButtonView.Configuration.START_DISABLED);
                _promptView.setVisibility(VISIBLE);
                _timeView.setVisibility(GONE);
                _nextButton.setVisibility(GONE);
                _replayButton.setVisibility(GONE);
                break;
            case RECORDING:
                _recorder.setVisibility(VISIBLE);
                _player.setVisibility(GONE);
                // While recording, the button stops, and the countdown replaces the prompt.
                _recordButton.configuration.set(RecordButtonView.Configuration.STOP);
                _promptView.setVisibility(GONE);
                _timeView.setVisibility(VISIBLE);
                _nextButton.setVisibility(GONE);
                _replayButton.setVisibility(GONE);
                break;
            case REVIEW:
                _recorder.setVisibility(GONE);
                _player.setVisibility(VISIBLE);
                // In review the player takes the recorder's place, the record button is gone, and
                // only Next and replay are offered.
                _recordButton.configuration.set(RecordButtonView.Configuration.GONE);
                _promptView.setVisibility(GONE);
                _timeView.setVisibility(GONE);
                _nextButton.setVisibility(VISIBLE);
                _replayButton.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Replaces the title set in the constructor.
     */
    void setTitleOverride(String title) {
        _activity.updateTitle(title);
    }

    /**
     * The profile is recorded as a message to one person, whose name goes into the prompt.
     */
    void setForSingleUserMessage(User user) {
        // A null user leaves the prompt text as the layout set it.
        if (user != null) {
            _promptView.setText(getContext().getString(R.string.video_profile_single_user_prompt, user.getShortName()));
        }
    }

    void setOnRecordClickListener(OnRecordClickListener listener) {
        _recordClickListener = listener;
    }

    void setRecordLongClickListener(View.OnLongClickListener listener) {
        _recordLongClickListener = listener;
    }

    /**
     * Set directly on the button, unlike the record listeners, which the button listener forwards.
     */
    void setOnNextClickListener(View.OnClickListener listener) {
        _nextButton.setOnClickListener(listener);
    }

    /**
     * The replay button's clicks go straight to this listener.
     */
    void setOnPlaybackClickListener(View.OnClickListener listener) {
        _replayButton.setOnClickListener(listener);
    }
}
